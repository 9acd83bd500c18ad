package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.AppendCommand;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DatamodelCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.commands.ExpandCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.commands.FlattenCommand;
import com.splunk.commons.ast.nodes.commands.ForeachCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GenericCommand;
import com.splunk.commons.ast.nodes.commands.GroupByCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.IplocationCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinClause;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.MakeResultsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MetadataCommand;
import com.splunk.commons.ast.nodes.commands.MultiReportCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RegexCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReplacementNode;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.commands.SPathCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SelfJoinCommand;
import com.splunk.commons.ast.nodes.commands.SendalertCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AutoSpanNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.CaseNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ErrorCaseNode;
import com.splunk.commons.ast.nodes.expressions.ExistsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.LogSpanNode;
import com.splunk.commons.ast.nodes.expressions.LogicalBooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterDataNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterFunctionNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.MeasureNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NegationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.ParamNode;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RegexNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.SearchLiteralNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.StringTemplateNode;
import com.splunk.commons.ast.nodes.expressions.TableColumnOptionsNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchLeafNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;
import com.splunk.commons.datasets.AliasedDataset;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.VariableDataset;
import com.splunk.commons.datasets.ViewDatasetReference;

import org.jetbrains.annotations.Nullable;

/**
 * The visitor implements a visitor pattern. The default behavior of each typed visit method is to delegate to the
 * visit method of the node's parent type, ending at {@link #visit(Node)}.
 *
 * @param <T> The return type of the visitor
 */
@SuppressWarnings({"SameReturnValue", "EmptyMethod", "unused"})
public abstract class NodeVisitor<T> {
    // This is the one method every subclass must supply, and every default chain below ends here.
    // Java picks an overload from the static type of the argument, so a caller holding a plain
    // Node reference reaches only this method, never a typed one. The typed methods run only when
    // called with the specific type. This result may be null, and every default passes it back
    // unchanged, so any typed method that is not overridden can return null as well.
    @Nullable
    public abstract T visit(Node node);

    /**
     * Accept a Dataset node
     *
     * @param node A Dataset node
     */
    public T visit(final Dataset node) {
        // Dataset goes through the DatasetReference handler instead of straight to Node. An
        // override of visit(DatasetReference) therefore also receives Dataset nodes, unless
        // visit(Dataset) is overridden too. The path is Dataset, then DatasetReference, then Node.
        return visit((DatasetReference) node);
    }

    /**
     * Accept a DatasetReference node
     *
     * @param node A DatasetReference node
     */
    public T visit(final DatasetReference node) {
        // The cast is what picks the parent overload. Without it, the call would resolve to this
        // same method and recurse until StackOverflowError. The same holds for every delegating
        // method in this class. None of the defaults walk into child nodes, so any traversal has
        // to be written in an override.
        return visit((Node) node);
    }

    /**
     * Accept a TransientDataset node
     *
     * @param node A TransientDataset node
     */
    public T visit(final TransientDataset node) {
        // TransientDataset skips DatasetReference and goes straight to Node, so an override of
        // visit(DatasetReference) does not see it.
        return visit((Node) node);
    }

    /**
     * Accept a ViewDatasetReference node
     *
     * @param node A ViewDatasetReference node
     */
    public T visit(final ViewDatasetReference node) {
        // ViewDatasetReference goes to DatasetReference and then to Node. It shares the reference
        // handler with Dataset.
        return visit((DatasetReference) node);
    }

    /**
     * Accept a AliasedDataset node
     *
     * @param node A AliasedDataset node
     */
    public T visit(final AliasedDataset node) {
        // AliasedDataset, MemoryDataset, FunctionDataset and VariableDataset each go directly to
        // Node. No shared dataset handler catches all of them.
        return visit((Node) node);
    }

    /**
     * Accept a MemoryDataset node
     *
     * @param node A MemoryDataset node
     */
    public T visit(final MemoryDataset node) {
        return visit((Node) node);
    }

    /**
     * Accept a MemoryDataset.Event node
     *
     * @param node A MemoryDataset.Event node
     */
    public T visit(final MemoryDataset.Event node) {
        // Event and its nested Field each fall back to Node on their own. Overriding
        // visit(MemoryDataset) alone does not reach them.
        return visit((Node) node);
    }

    /**
     * Accept a MemoryDataset.Event.Field node
     *
     * @param node A MemoryDataset.Event.Field node
     */
    public T visit(final MemoryDataset.Event.Field node) {
        return visit((Node) node);
    }

    /**
     * Accept a FunctionDataset node
     *
     * @param node A FunctionDataset node
     */
    public T visit(final FunctionDataset node) {
        return visit((Node) node);
    }

    /**
     * Accept a VariableDataset node
     *
     * @param node A VariableDataset node
     */
    public T visit(final VariableDataset node) {
        return visit((Node) node);
    }

    /**
     * Accept an ExistsNode node
     *
     * @param node An ExistsNode node
     */
    public T visit(final ExistsNode node) {
        // ExistsNode goes to TypeNode, not to a function or boolean handler.
        return visit((TypeNode) node);
    }

    /**
     * Accept a command Option node
     *
     * @param node A command Option node
     */
    public T visit(final CommandOption node) {
        return visit((Node) node);
    }

    /**
     * Accept a JoinNode node
     *
     * @param node A JoinNode node
     */
    public T visit(final JoinNode node) {
        // JoinNode goes directly to Node. It does not share a path with JoinCommand, JoinClause or
        // JoinCondition.
        return visit((Node) node);
    }

    /**
     * Accept a ReplacementNode node
     *
     * @param node A ReplacementNode node
     */
    public T visit(final ReplacementNode node) {
        return visit((Node) node);
    }

    /**
     * Accept a CaseNode node
     *
     * @param node A CaseNode node
     */
    public T visit(final CaseNode node) {
        return visit((Node) node);
    }

    /**
     * Accept a ErrorCaseNode node
     *
     * @param node A ErrorCaseNode node
     */
    public T visit(final ErrorCaseNode node) {
        // ErrorCaseNode goes to CaseNode and then to Node, so an override of visit(CaseNode)
        // covers both.
        return visit((CaseNode) node);
    }

    /**
     * Accept a CommandNode node
     *
     * @param node A CommandNode node
     */
    public T visit(final CommandNode node) {
        // CommandNode is the common fallback for every command handler below. Override it to treat
        // all commands alike without listing each one. It then goes to Node.
        return visit((Node) node);
    }

    /**
     * Accept a StatementList node
     *
     * @param node A StatementList node
     */
    public T visit(final StatementList node) {
        return visit((Node) node);
    }

    /**
     * Accept a AssignmentStatement node
     *
     * @param node A AssignmentStatement node
     */
    public T visit(final AssignmentStatement node) {
        return visit((Node) node);
    }

    /**
     * Accept a ExecuteStatement node
     *
     * @param node A ExecuteStatement node
     */
    public T visit(final ExecuteStatement node) {
        return visit((Node) node);
    }

    /**
     * Accept a ForeachCommand node
     *
     * @param node A ForeachCommand node
     */
    public T visit(final ForeachCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a AppendCommand node
     *
     * @param node A AppendCommand node
     */
    public T visit(final AppendCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a BinCommand node
     *
     * @param node A BinCommand node
     */
    public T visit(final BinCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a BranchCommand node
     *
     * @param node A BranchCommand node
     */
    public T visit(final BranchCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a generic command
     *
     * @param node A generic command
     */
    public T visit(final GenericCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a DatamodelCommand node
     *
     * @param node A DatamodelCommand node
     */
    public T visit(final DatamodelCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a DedupCommand node
     *
     * @param node A DedupCommand node
     */
    public T visit(final DedupCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a FlattenCommand node
     *
     * @param node A FlattenCommand node
     */
    public T visit(final FlattenCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a GroupByCommand node
     *
     * @param node A GroupByCommand node
     */
    public T visit(final GroupByCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a UnionCommand node
     *
     * @param node A UnionCommand node
     */
    public T visit(final UnionCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a UnknownCommand node
     *
     * @param node A UnknownCommand node
     */
    public T visit(final UnknownCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a EvalCommand node
     *
     * @param node A EvalCommand node
     */
    public T visit(final EvalCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a EventStatsCommand node
     *
     * @param node A EventStatsCommand node
     */
    public T visit(final EventStatsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a ExpandCommand node
     *
     * @param node A ExpandCommand node
     */
    public T visit(final ExpandCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a FieldsCommand node
     *
     * @param node A FieldsCommand node
     */
    public T visit(final FieldsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a FromCommand node
     *
     * @param node A FromCommand node
     */
    public T visit(final FromCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a HeadCommand node
     *
     * @param node A HeadCommand node
     */
    public T visit(final HeadCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a HistpercCommand node
     *
     * @param node A HistpercCommand node
     */
    public T visit(final HistpercCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a InputlookupCommand node
     *
     * @param node A InputlookupCommand node
     */
    public T visit(final InputlookupCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a ThruCommand node
     *
     * @param node A ThruCommand node
     */
    public T visit(final ThruCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a IntoCommand node
     *
     * @param node A IntoCommand node
     */
    public T visit(final IntoCommand node) {
        // IntoCommand goes to ThruCommand, then CommandNode, then Node. An override of
        // visit(ThruCommand) also receives IntoCommand nodes.
        return visit((ThruCommand) node);
    }

    /**
     * Accept a IplocationCommand node
     *
     * @param node A IplocationCommand node
     */
    public T visit(final IplocationCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a JoinCommand node
     *
     * @param node A JoinCommand node
     */
    public T visit(final JoinCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a LoadJobCommand node
     *
     * @param node A LoadJobCommand node
     */
    public T visit(final LoadJobCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a LookupCommand node
     *
     * @param node A LookupCommand node
     */
    public T visit(final LookupCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a MakeResultsCommand node
     *
     * @param node A MakeResultsCommand node
     */
    public T visit(final MakeResultsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a MetadataCommand node
     *
     * @param node a MetadataCommand node
     */
    public T visit(final MetadataCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a MStatsCommand node
     *
     * @param node A MStatsCommand node
     */
    public T visit(final MStatsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a NoOpCommand node
     *
     * @param node A NoOpCommand node
     */
    public T visit(final NoOpCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a OutputlookupCommand node
     *
     * @param node A OutputlookupCommand node
     */
    public T visit(final OutputlookupCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RegexCommand node
     *
     * @param node A RegexCommand node
     */
    public T visit(final RegexCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RenameCommand node
     *
     * @param node A RenameCommand node
     */
    public T visit(final RenameCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a ReverseCommand node
     *
     * @param node A ReverseCommand node
     */
    public T visit(final ReverseCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RestCommand node
     *
     * @param node A RestCommand node
     */
    public T visit(final RestCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RexCommand node
     *
     * @param node A RexCommand node
     */
    public T visit(final RexCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SavedsearchCommand node
     *
     * @param node A SavedsearchCommand node
     */
    public T visit(final SavedsearchCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SearchCommand node
     *
     * @param node A SearchCommand node
     */
    public T visit(final SearchCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SelfJoinCommand node
     *
     * @param node A SelfJoinCommand node
     */
    public T visit(final SelfJoinCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SendalertCommand node
     *
     * @param node A SendalertCommand node
     */
    public T visit(final SendalertCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a StreamStatsCommand node
     *
     * @param node A StreamStatsCommand node
     */
    public T visit(final StreamStatsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SPathCommand node
     *
     * @param node A SPathCommand node
     */
    public T visit(final SPathCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a ApplyCommand node
     *
     * @param node A ApplyCommand node
     */
    public T visit(final ApplyCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a FitCommand node
     *
     * @param node A FitCommand node
     */
    public T visit(final FitCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SortCommand node
     *
     * @param node A SortCommand node
     */
    public T visit(final SortCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a StatsCommand node
     *
     * @param node A StatsCommand node
     */
    public T visit(final StatsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a TableCommand node
     *
     * @param node A TableCommand node
     */
    public T visit(final TableCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a TStatsCommand node
     *
     * @param node A TStatsCommand node
     */
    public T visit(final TStatsCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a TimewrapCommand node
     *
     * @param node A TimewrapCommand node
     */
    public T visit(final TimewrapCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a WhereCommand node
     *
     * @param node A WhereCommand node
     */
    public T visit(final WhereCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a TypeNode node
     *
     * @param node A TypeNode node
     */
    public T visit(final TypeNode node) {
        // TypeNode is the shared fallback for most expression nodes and for all search nodes. It
        // then goes to Node.
        return visit((Node) node);
    }

    /**
     * Accept a SearchLiteralNode node
     *
     * @param node A SearchLiteralNode node
     */
    public T visit(final SearchLiteralNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a JoinClause node
     *
     * @param node A JoinClause node
     */
    public T visit(final JoinClause node) {
        // JoinClause and JoinCondition go to Node, not to JoinCommand. A JoinCommand override does
        // not receive them.
        return visit((Node) node);
    }

    /**
     * Accept a JoinCondition node
     *
     * @param node A JoinCondition node
     */
    public T visit(final JoinCondition node) {
        return visit((Node) node);
    }

    /**
     * Accept a ArrayNode node
     *
     * @param node A ArrayNode node
     */
    public T visit(final ArrayNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a MapNode node
     *
     * @param node A MapNode node
     */
    public T visit(final MapNode node) {
        return visit((TypeNode) node);
    }


    /**
     * Accept a MapNode.KeyValuePair node
     *
     * @param node A MapNode.KeyValuePair node
     */
    public T visit(final MapNode.KeyValuePair node) {
        // KeyValuePair goes to Node, not to MapNode or TypeNode. A MapNode override does not cover
        // its pairs.
        return visit((Node) node);
    }

    /**
     * Accept a ParameterNode node
     *
     * @param node A ParameterNode node
     */
    public T visit(final ParameterNode node) {
        // ParameterNode goes to TypeNode. ParamNode, by contrast, goes straight to Node.
        return visit((TypeNode) node);
    }

    /**
     * Accept a TailCommand node
     *
     * @param node A TailCommand node
     */
    public T visit(final TailCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a FieldNode node
     *
     * @param node A FieldNode node
     */
    public T visit(final FieldNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a FieldTemplateNode node
     *
     * @param node A FieldTemplateNode node
     */
    public T visit(final FieldTemplateNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a StringTemplateNode node
     *
     * @param node A StringTemplateNode node
     */
    public T visit(final StringTemplateNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a StarNode node
     *
     * @param node A StarNode node
     */
    public T visit(final StarNode node) {
        return visit((TypeNode) node);
    }


    /**
     * Accept a NavigationNode node
     *
     * @param node A NavigationNode node
     */
    public T visit(final NavigationNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a MeasureNode node
     *
     * @param node A MeasureNode node
     */
    public T visit(final MeasureNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a BinNode node
     *
     * @param node A BinNode node
     */
    public T visit(final BinNode node) {
        // BinNode goes to FunctionNode, then TypeNode, then Node. A FunctionNode override also
        // receives BinNode.
        return visit((FunctionNode) node);
    }

    /**
     * Accept a BinOptionsNode node
     *
     * @param node A BinOptionsNode node
     */
    public T visit(final BinOptionsNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a TableColumnOptionsNode node
     *
     * @param node A TableColumnOptionsNode node
     */
    public T visit(final TableColumnOptionsNode node) {
        // TableColumnOptionsNode goes to BinOptionsNode, then TypeNode, then Node. A
        // BinOptionsNode override also receives it.
        return visit((BinOptionsNode) node);
    }

    /**
     * Accept a BooleanNode node
     *
     * @param node A BooleanNode node
     */
    public T visit(final BooleanNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a NullNode node
     *
     * @param node A NullNode node
     */
    public T visit(final NullNode node) {
        // NullNode goes to TypeNode. NullCommand takes the separate CommandNode path.
        return visit((TypeNode) node);
    }

    /**
     * Accept a NumberNode node
     *
     * @param node A NumberNode node
     */
    public T visit(final NumberNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a ParamNode node
     *
     * @param node A ParamNode node
     */
    public T visit(final ParamNode node) {
        // ParamNode skips TypeNode and goes directly to Node, unlike ParameterNode.
        return visit((Node) node);
    }

    /**
     * Accept a RegexNode node
     *
     * @param node A RegexNode node
     */
    public T visit(final RegexNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a SortNode node
     *
     * @param node A SortNode node
     */
    public T visit(final SortNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a StringNode node
     *
     * @param node A StringNode node
     */
    public T visit(final StringNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a MVFilterDataNode node
     *
     * @param node A MVFilterDataNode node
     */
    public T visit(final MVFilterDataNode node) {
        // MVFilterDataNode goes to TypeNode. MVFilterFunctionNode goes through FunctionNode
        // instead.
        return visit((TypeNode) node);
    }

    /**
     * Accept a FunctionNode node
     *
     * @param node A FunctionNode node
     */
    public T visit(final FunctionNode node) {
        // The NegationNode, BinNode, MVFilterFunctionNode and BooleanFunctionNode chains all meet
        // here before reaching TypeNode.
        return visit((TypeNode) node);
    }

    /**
     * Accept a NegationNode node
     *
     * @param node A NegationNode node
     */
    public T visit(final NegationNode node) {
        // NegationNode goes to FunctionNode directly, not through BooleanFunctionNode.
        return visit((FunctionNode) node);
    }

    /**
     * Accept a BooleanFunctionNode node
     *
     * @param node A BooleanFunctionNode node
     */
    public T visit(final BooleanFunctionNode node) {
        // BooleanFunctionNode collects AndNode, OrNode, XorNode and NotNode before FunctionNode.
        return visit((FunctionNode) node);
    }

    /**
     * Accept a MVFilterFunctionNode node
     *
     * @param node A MVFilterFunctionNode node
     */
    public T visit(final MVFilterFunctionNode node) {
        return visit((FunctionNode) node);
    }

    /**
     * Accept a LogicalBooleanFunctionNode node
     *
     * @param node A LogicalBooleanFunctionNode node
     */
    public T visit(final LogicalBooleanFunctionNode node) {
        // LogicalBooleanFunctionNode goes to BooleanFunctionNode. It gathers AndNode, OrNode and
        // XorNode.
        return visit((BooleanFunctionNode) node);
    }

    /**
     * Accept a AndNode node
     *
     * @param node A AndNode node
     */
    public T visit(final AndNode node) {
        // The full default path is AndNode, LogicalBooleanFunctionNode, BooleanFunctionNode,
        // FunctionNode, TypeNode, Node. That is five hops before the abstract method.
        return visit((LogicalBooleanFunctionNode) node);
    }

    /**
     * Accept a XorNode node
     *
     * @param node A XorNode node
     */
    public T visit(final XorNode node) {
        return visit((LogicalBooleanFunctionNode) node);
    }

    /**
     * Accept a OrNode node
     *
     * @param node A OrNode node
     */
    public T visit(final OrNode node) {
        return visit((LogicalBooleanFunctionNode) node);
    }

    /**
     * Accept a NotNode node
     *
     * @param node A NotNode node
     */
    public T visit(final NotNode node) {
        // NotNode goes to BooleanFunctionNode and skips LogicalBooleanFunctionNode. An override of
        // visit(LogicalBooleanFunctionNode) sees And, Or and Xor, but not Not.
        return visit((BooleanFunctionNode) node);
    }

    /**
     * Accept a ComparisonNode node
     *
     * @param node A ComparisonNode node
     */
    public T visit(final ComparisonNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a AddInfoCommand node
     *
     * @param node A AddInfoCommand node
     */
    public T visit(final AddInfoCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RdInCommand node
     *
     * @param node A RdInCommand node
     */
    public T visit(final RdInCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RdOutCommand node
     *
     * @param node A RdOutCommand node
     */
    public T visit(final RdOutCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a RenameNode node
     *
     * @param node A RenameNode node
     */
    public T visit(final RenameNode node) {
        // RenameNode goes to Node, not to RenameCommand.
        return visit((Node) node);
    }

    /**
     * Accept a AssignmentNode node
     *
     * @param node A AssignmentNode node
     */
    public T visit(final AssignmentNode node) {
        // AssignmentNode goes to Node, not TypeNode. AssignmentStatement also goes to Node on its
        // own path.
        return visit((Node) node);
    }

    /**
     * Accept a AutoSpanNode node
     *
     * @param node A AutoSpanNode node
     */
    public T visit(final AutoSpanNode node) {
        // AutoSpanNode goes to SpanNode, then TypeNode, then Node. The order of methods in this
        // file has no effect on which overload is chosen.
        return visit((SpanNode) node);
    }

    /**
     * Accept a Branch node
     *
     * @param node A Branch node
     */
    public T visit(final Branch node) {
        // Branch goes to Node, not to BranchCommand. A BranchCommand override does not receive
        // Branch nodes.
        return visit((Node) node);
    }

    /**
     * Accept a SearchNode node
     *
     * @param node A SearchNode node
     */
    public T visit(final SearchNode node) {
        // SearchNode goes to TypeNode, so a TypeNode override also receives every search predicate
        // that is not handled lower down.
        return visit((TypeNode) node);
    }

    /**
     * Accept a SearchLeafNode node
     *
     * @param node A SearchLeafNode node
     */
    public T visit(final SearchLeafNode node) {
        // SearchLeafNode collects SearchInNode, SearchSubSearchPredicateNode, SearchComparisonNode
        // and the quotable nodes.
        return visit((SearchNode) node);
    }

    /**
     * Accept a SearchFunctionNode node
     *
     * @param node A SearchFunctionNode node
     */
    public T visit(final SearchFunctionNode node) {
        // SearchFunctionNode collects SearchAndNode, SearchNotNode and SearchOrNode. It is a
        // sibling of SearchLeafNode under SearchNode.
        return visit((SearchNode) node);
    }

    /**
     * Accept a SearchAndNode node
     *
     * @param node A SearchAndNode node
     */
    public T visit(final SearchAndNode node) {
        // SearchAndNode uses the search chain, not the AndNode chain. An AndNode override does not
        // see it.
        return visit((SearchFunctionNode) node);
    }

    /**
     * Accept a SearchNotNode node
     *
     * @param node A SearchNotNode node
     */
    public T visit(final SearchNotNode node) {
        // SearchNotNode goes to SearchFunctionNode. It is unrelated to NotNode and
        // BooleanFunctionNode.
        return visit((SearchFunctionNode) node);
    }

    /**
     * Accept a SearchOrNode node
     *
     * @param node A SearchOrNode node
     */
    public T visit(final SearchOrNode node) {
        return visit((SearchFunctionNode) node);
    }

    /**
     * Accept a SearchInNode node
     *
     * @param node A SearchInNode node
     */
    public T visit(final SearchInNode node) {
        // SearchInNode is a leaf, not a function. An override of visit(SearchFunctionNode) does
        // not receive it.
        return visit((SearchLeafNode) node);
    }

    /**
     * Accept a SearchSubSearchPredicateNode node
     *
     * @param node A SearchSubSearchPredicateNode node
     */
    public T visit(final SearchSubSearchPredicateNode node) {
        return visit((SearchLeafNode) node);
    }

    /**
     * Accept a SearchComparisonNode node
     *
     * @param node A SearchComparisonNode node
     */
    public T visit(final SearchComparisonNode node) {
        return visit((SearchLeafNode) node);
    }

    /**
     * Accept a SearchQuotableNode node
     *
     * @param node A SearchQuotableNode node
     */
    public T visit(final SearchQuotableNode node) {
        // SearchQuotableNode sits between SearchPhraseNode or SearchTermNode and SearchLeafNode.
        return visit((SearchLeafNode) node);
    }

    /**
     * Accept a SearchPhraseNode node
     *
     * @param node A SearchPhraseNode node
     */
    public T visit(final SearchPhraseNode node) {
        // The full default path is SearchPhraseNode, SearchQuotableNode, SearchLeafNode,
        // SearchNode, TypeNode, Node.
        return visit((SearchQuotableNode) node);
    }

    /**
     * Accept a SearchTermNode node
     *
     * @param node A SearchTermNode node
     */
    public T visit(final SearchTermNode node) {
        return visit((SearchQuotableNode) node);
    }

    /**
     * Accept a FieldProperties node
     *
     * @param node A FieldProperties node
     */
    public T visit(final FieldProperties node) {
        return visit((Node) node);
    }

    /**
     * Accept a JobPartitionerCommand node
     *
     * @param node A JobPartitionerCommand node
     */
    public T visit(final JobPartitionerCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a MultiValueNode node
     *
     * @param node A MultiValueNode node
     */
    public T visit(final MultiValueNode node) {
        return visit((TypeNode) node);
    }

    /**
     * Accept a SpanNode node
     *
     * @param node A SpanNode node
     */
    public T visit(final SpanNode node) {
        // SpanNode is the shared fallback for AutoSpanNode, TimeSpanNode and LogSpanNode before
        // TypeNode.
        return visit((TypeNode) node);
    }

    /**
     * Accept a TimeSpanNode
     *
     * @param node A TimeSpanNode
     */
    public T visit(final TimeSpanNode node) {
        return visit((SpanNode) node);
    }

    /**
     * Accept a RelativeTimeModifierNode
     *
     * @param node a RelativeTimeModifierNode
     */
    public T visit(final RelativeTimeModifierNode node) {
        // RelativeTimeModifierNode goes to TypeNode directly and is not treated as a span.
        return visit((TypeNode) node);
    }

    /**
     * Accept a LogSpanNode
     *
     * @param node A LogSpanNode
     */
    public T visit(final LogSpanNode node) {
        return visit((SpanNode) node);
    }

    /**
     * Accept a McatalogCommand node
     *
     * @param node A McatalogCommand node
     */
    public T visit(final McatalogCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a TimechartCommand node
     *
     * @param node A TimechartCommand node
     */
    public T visit(final TimechartCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a MvexpandCommand node
     *
     * @param node A MvexpandCommand node
     */
    public T visit(final MvexpandCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a SplV1Fragment node
     *
     * @param node A SplV1Fragment node
     */
    public T visit(final SplV1Fragment node) {
        // SplV1Fragment is routed as a command and reaches CommandNode like any other command.
        return visit((CommandNode) node);
    }

    /**
     * Accept a MultiReportCommand node
     *
     * @param node A MultiReportCommand node
     */
    public T visit(final MultiReportCommand node) {
        return visit((CommandNode) node);
    }

    /**
     * Accept a NullCommand node
     *
     * @param node A NullCommand node
     */
    public T visit(final NullCommand node) {
        // NullCommand goes to CommandNode. It is separate from NullNode, which goes to TypeNode.
        return visit((CommandNode) node);
    }

    /**
     * Accept an AliasNode
     *
     * @param node An AliasNode
     */
    public T visit(final AliasNode node) {
        // AliasNode goes to TypeNode. It shares no handler with AliasedDataset, which goes
        // straight to Node.
        return visit((TypeNode) node);
    }
}
