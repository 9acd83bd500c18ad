/*
 * Builds the command AST for an SPL query by walking the ANTLR parse tree and turning each
 * pipeline stage into a command node. An instance holds the node built so far in currentCommand.
 * Each overridden visit method hands that node to a command-specific visitor and stores the node
 * it returns, so stages visited left to right are chained onto their predecessors. The build
 * methods are the entry points: each runs the visit, then returns the accumulated node or
 * statement list. Statement lists are handed whole to StatementsVisitor, which in turn uses this
 * class for each command chain.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.spl.parser.SplunkCommandParser;
import com.splunk.spl.parser.SplunkCommandParserBaseVisitor;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplQueryParserVisitor extends SplunkCommandParserBaseVisitor<Void> {
    /**
     * Passed unchanged to every command visitor created here, so one level governs the whole
     * query.
     */
    private final CompatibilityLevel compatibilityLevel;
    /**
     * Tail of the chain built so far: null until the first command is visited, then replaced on
     * each visit. Because it lives on the instance, reusing a visitor for a second build continues
     * from the previous result.
     */
    @Nullable private CommandNode currentCommand;
    /**
     * Set only by visitStatementList; the command handlers never touch it.
     */
    @Nullable private StatementList currentStatementList;

    public SplQueryParserVisitor(CompatibilityLevel compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

    public CommandNode buildQuery(@NotNull SplunkCommandParser.QueryContext ctx) {
        // Rules without an override here fall through to the base visitor, which visits their
        // children, so the command handlers fire in tree order.
        ctx.accept(this);

        // If no handler produced a node, the query is rejected with its first token quoted; for
        // example, a query whose first token is foo fails with "Unexpected generating command:
        // 'foo'".
        if (currentCommand == null) {
            throw new ParseCancellationException("Unexpected generating command: '" + ctx.getStart().getText() + '\'');
        }

        return currentCommand;
    }

    public StatementList buildStatementList(@NotNull SplunkCommandParser.StatementListContext ctx) {
        ctx.accept(this);
        // Holds whatever visitStatementList stored during this visit.
        return currentStatementList;
    }

    public CommandNode buildCommandChain(@NotNull SplunkCommandParser.CommandChainContext ctx) {
        ctx.accept(this);
        return currentCommand;
    }

    public CommandNode buildTerminatingCommandChain(@NotNull SplunkCommandParser.TerminatingCommandChainContext ctx) {
        ctx.accept(this);
        // Returns the accumulated tail as is; StatementsVisitor passes it straight into a
        // statement.
        return currentCommand;
    }

    public CommandNode buildBranchedSubsearch(SplunkCommandParser.BranchedSubsearchParseContext ctx) {
        // a subsearch has no generating command of its own, so the chain starts from NullCommand
        currentCommand = NullCommand.INSTANCE;
        // Calls visitBranchedCommandChain directly instead of ctx.accept, so only the chain's
        // stages are visited and appended after NullCommand.
        visitBranchedCommandChain(ctx.branchedCommandChain());

        // A command visitor can still return null, in which case the subsearch is rejected with
        // its first token quoted.
        if (currentCommand == null) {
            throw new ParseCancellationException("Unexpected command: '" + ctx.getStart().getText() + '\'');
        }

        return currentCommand;
    }

    @Override
    public Void visitApplyParse(SplunkCommandParser.ApplyParseContext ctx) {
        // Pattern shared by the handlers below: the dedicated visitor reads this stage's arguments
        // and receives the preceding node as its input, and the node it returns becomes the new
        // tail. For a chain A | B | C, B's visitor receives A's node and C's visitor receives B's
        // node.
        currentCommand = new CommandApplyVisitor(currentCommand, compatibilityLevel).visitApplyParse(ctx);
        return null;
    }

    @Override
    public Void visitBinParse(SplunkCommandParser.BinParseContext ctx) {
        currentCommand = new CommandBinVisitor(currentCommand, compatibilityLevel).visitBinParse(ctx);
        return null;
    }

    @Override
    public Void visitComposedFromParse(SplunkCommandParser.ComposedFromParseContext ctx) {
        // This composed form of from keeps the preceding node, unlike visitFromParse.
        currentCommand = new CommandFromVisitor(currentCommand, compatibilityLevel).visitComposedFromParse(ctx);
        return null;
    }

    @Override
    public Void visitDedupParse(SplunkCommandParser.DedupParseContext ctx) {
        currentCommand = new CommandDedupVisitor(currentCommand, compatibilityLevel).visitDedupParse(ctx);
        return null;
    }

    @Override
    public Void visitEvalParse(SplunkCommandParser.EvalParseContext ctx) {
        currentCommand = new CommandEvalVisitor(currentCommand, compatibilityLevel).visitEvalParse(ctx);
        return null;
    }

    @Override
    public Void visitEventstatsParse(SplunkCommandParser.EventstatsParseContext ctx) {
        currentCommand = new CommandEventStatsVisitor(currentCommand, compatibilityLevel).visitEventstatsParse(ctx);
        return null;
    }

    @Override
    public Void visitFitParse(SplunkCommandParser.FitParseContext ctx) {
        currentCommand = new CommandFitVisitor(currentCommand, compatibilityLevel).visitFitParse(ctx);
        return null;
    }

    @Override
    public Void visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx) {
        SplParserVisitor visitor;

        // Dispatch compares the exact identifier text with equals, so it is case-sensitive. For
        // example, mvexpand picks CommandMvexpandVisitor, while MVEXPAND or any unlisted name
        // falls to CommandGenericVisitor.
        switch (ctx.IDENTIFIER().getText()) {
            case "fields":
                visitor = new CommandFieldsVisitor(currentCommand, compatibilityLevel);
                break;
            case "mvexpand":
                visitor = new CommandMvexpandVisitor(currentCommand, compatibilityLevel);
                break;
            case "expand":
                visitor = new CommandExpandVisitor(currentCommand, compatibilityLevel);
                break;
            case "flatten":
                visitor = new CommandFlattenVisitor(currentCommand, compatibilityLevel);
                break;
            default:
                visitor = new CommandGenericVisitor(currentCommand, compatibilityLevel);
                break;
        }

        // The context is dispatched through accept so the chosen visitor's own handling of this
        // rule runs; its untyped result is cast back to a command node.
        currentCommand = (CommandNode) ctx.accept(visitor);
        return null;
    }

    @Override
    public Void visitFromParse(SplunkCommandParser.FromParseContext ctx) {
        // The visitor is built without the current node, so a standalone from starts a new chain
        // and replaces any earlier tail.
        currentCommand = new CommandFromVisitor(compatibilityLevel).visitFromParse(ctx);
        return null;
    }

    @Override
    public Void visitHeadParse(SplunkCommandParser.HeadParseContext ctx) {
        currentCommand = new CommandHeadVisitor(currentCommand, compatibilityLevel).visitHeadParse(ctx);
        return null;
    }

    @Override
    public Void visitHistpercParse(SplunkCommandParser.HistpercParseContext ctx) {
        currentCommand = new CommandHistpercVisitor(currentCommand, compatibilityLevel).visitHistpercParse(ctx);
        return null;
    }

    @Override
    public Void visitJoinParse(SplunkCommandParser.JoinParseContext ctx) {
        currentCommand = new CommandJoinVisitor(currentCommand, compatibilityLevel).visitJoinParse(ctx);
        return null;
    }

    @Override
    public Void visitIntoParse(SplunkCommandParser.IntoParseContext ctx) {
        currentCommand = new CommandIntoVisitor(currentCommand, compatibilityLevel).visitIntoParse(ctx);
        return null;
    }

    @Override
    public Void visitLookupParse(SplunkCommandParser.LookupParseContext ctx) {
        currentCommand = new CommandLookupVisitor(currentCommand, compatibilityLevel).visitLookupParse(ctx);
        return null;
    }

    @Override
    public Void visitRenameParse(SplunkCommandParser.RenameParseContext ctx) {
        currentCommand = new CommandRenameVisitor(currentCommand, compatibilityLevel).visitRenameParse(ctx);
        return null;
    }

    @Override
    public Void visitReverseParse(SplunkCommandParser.ReverseParseContext ctx) {
        // Reverse reads no arguments from the context, so the node is built directly around the
        // current tail without a dedicated visitor.
        currentCommand = new ReverseCommand(currentCommand);
        return null;
    }

    @Override
    public Void visitRexParse(SplunkCommandParser.RexParseContext ctx) {
        currentCommand = new CommandRexVisitor(currentCommand, compatibilityLevel).visitRexParse(ctx);
        return null;
    }

    @Override
    public Void visitSearchParse(SplunkCommandParser.SearchParseContext ctx) {
        currentCommand = new CommandSearchVisitor(currentCommand, compatibilityLevel).visitSearchParse(ctx);
        return null;
    }

    @Override
    public Void visitSortParse(SplunkCommandParser.SortParseContext ctx) {
        currentCommand = new CommandSortVisitor(currentCommand, compatibilityLevel).visitSortParse(ctx);
        return null;
    }

    @Override
    public Void visitStatsParse(SplunkCommandParser.StatsParseContext ctx) {
        currentCommand = new CommandStatsVisitor(currentCommand, compatibilityLevel).visitStatsParse(ctx);
        return null;
    }

    @Override
    public Void visitStreamstatsParse(SplunkCommandParser.StreamstatsParseContext ctx) {
        currentCommand = new CommandStreamStatsVisitor(currentCommand, compatibilityLevel).visitStreamstatsParse(ctx);
        return null;
    }

    @Override
    public Void visitTimechartParse(SplunkCommandParser.TimechartParseContext ctx) {
        currentCommand = new CommandTimechartVisitor(currentCommand, compatibilityLevel).visitTimechartParse(ctx);
        return null;
    }

    @Override
    public Void visitTimewrapParse(SplunkCommandParser.TimewrapParseContext ctx) {
        currentCommand = new CommandTimewrapVisitor(currentCommand, compatibilityLevel).visitTimewrapParse(ctx);
        return null;
    }

    @Override
    public Void visitThruParse(SplunkCommandParser.ThruParseContext ctx) {
        currentCommand = new CommandThruVisitor(currentCommand, compatibilityLevel).visitThruParse(ctx);
        return null;
    }

    @Override
    public Void visitUnionParse(SplunkCommandParser.UnionParseContext ctx) {
        currentCommand = new CommandUnionVisitor(currentCommand, compatibilityLevel).visitUnionParse(ctx);
        return null;
    }

    @Override
    public Void visitBranchParse(SplunkCommandParser.BranchParseContext ctx) {
        // CommandBranchVisitor's result needs a cast here, unlike the other handlers.
        currentCommand = (CommandNode) new CommandBranchVisitor(currentCommand, compatibilityLevel).visitBranchParse(ctx);
        return null;
    }

    @Override
    public Void visitStatementList(SplunkCommandParser.StatementListContext ctx) {
        // A fresh StatementsVisitor per list, so its ordinals restart at zero; currentCommand is
        // left as it was.
        currentStatementList = new StatementsVisitor(compatibilityLevel).visitStatementList(ctx);
        return null;
    }
}
