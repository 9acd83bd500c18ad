/*
 * Rewrites a left join that uses aliases and whose right side is a FROM over a lookup-kind dataset
 * into rename, lookup and rename commands on the join's first source. Any other join goes through
 * the base rewriter's normal traversal. The rewritten chain first prefixes the left fields with
 * the left alias and runs the lookup against them. It then prefixes every field with the right
 * alias, and finally strips that extra prefix back off the left-aliased fields.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.datasets.DatasetReference;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoinToLookupConverter extends TreeRewriter {
    @Override
    @Nullable
    public Node visit(JoinCommand joinCommand) {
        // All three tests and the lookup-kind test below must pass; any failure falls through to
        // the default visit.
        if (joinCommand.usesAliasing()
                && joinCommand.getJoinType() == JoinType.LEFT
                && joinCommand.getRhs() instanceof FromCommand) {
            FromCommand from = (FromCommand) joinCommand.getRhs();
            if (from.getDataset() instanceof DatasetReference) {
                DatasetReference reference = (DatasetReference) from.getDataset();
                if (reference.getKind().equals("lookup")) {
                    return convertToLookup(joinCommand, (DatasetReference) from.getDataset());
                }
            }
        }
        return super.visit(joinCommand);
    }

    @NotNull
    private Node convertToLookup(@NotNull JoinCommand node, DatasetReference dataset) {
        // The source is rewritten with this converter first, so joins nested inside it are
        // converted too; the cast requires that result to be a command.
        CommandNode source = (CommandNode) node.getSources().get(0).accept(this);

        // Example with left alias "a": field x becomes a.x, which lets the lookup's reversed
        // conditions match on a.x.
        source = source.rename(Collections.singletonList(new RenameNode("*", node.getLhsAlias() + ".*")));
        source = source.lookup(dataset, reverse(node.getConditions(), node.getLhsAlias()), LookupCommand.LookupMode.ALL, Collections.emptyList());
        // After this step, a.x becomes b.a.x and a lookup output y becomes b.y (right alias "b");
        // the next rename turns b.a.x back into a.x.
        source = source.rename(Collections.singletonList(new RenameNode("*", node.getRhsAlias() + ".*")));
        return source.rename(Collections.singletonList(new RenameNode(node.getRhsAlias() + '.' + node.getLhsAlias() + ".*", node.getLhsAlias() + ".*")));
    }

    /**
     * Builds lookup keys with the lookup field first and the alias-prefixed event field second.
     * Example: condition a.host == b.name with left alias "a" yields JoinNode("name", "a.host").
     */
    private static List<JoinNode> reverse(@NotNull Collection<JoinCondition> conditions, String lhsAlias) {
        return conditions.stream() // Reverse joinConditions (rhs==lhs)
                .map(j -> new JoinNode(j.getRhs().getFieldName(), lhsAlias + '.' + j.getLhs().getFieldName()))
                .collect(Collectors.toList());
    }
}
