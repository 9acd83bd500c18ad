/*
 * Builds a JoinCommand from a parsed join command. Options are bound first, then the dataset is
 * visited. Each condition in the join predicate is visited and cast to JoinCondition, in source
 * order.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * This transforms parser trees into the appropriate type of Node class.
 */
public class CommandJoinVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandJoinVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public JoinCommand visitJoinParse(SplunkCommandParser.JoinParseContext ctx) {
        // The casts below depend on this order: 0 is type (default JoinCommand.DEFAULT_JOIN_TYPE),
        // 1 is max (default 1), and 2 and 3 are the required left and right values.
        Object[] options = bindCommandOptions("join",
                ctx.commandOption(),
                b -> new Object[] {
                        b.bindEnum( "type", JoinType.class, JoinCommand.DEFAULT_JOIN_TYPE),
                        b.bindScalar( "max", 1),
                        b.bindRequiredScalar("left"),
                        b.bindRequiredScalar("right")
                });

        AbstractDataset dataset = (AbstractDataset) ctx.dataset().accept(this);
        // The dataset's from() result is passed rather than the dataset itself. The four boolean
        // arguments are fixed to true, true, true, false for every join built here, and max is
        // unboxed with an int cast.
        return new JoinCommand(source,
                dataset.from(),
                ctx.joinWherePredicate().joinCondition().stream().map(jc -> (JoinCondition) jc.accept(this)).collect(Collectors.toList()),
                (JoinType)options[0],
                true,
                true,
                true,
                false,
                (int) options[1],
                (String)options[2],
                (String)options[3]);

    }
}
