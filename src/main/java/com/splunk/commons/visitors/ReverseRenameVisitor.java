/*
 * Rewrites a predicate so that field names produced by rename commands are mapped back to the
 * names they had before the renames. FieldNode visits do the mapping, and compound nodes
 * (comparisons, functions, where and search AND/OR, search commands) are rebuilt as new nodes from
 * their visited children; any other node is returned unchanged. The rename list is held for the
 * visitor's lifetime and read in order on every field lookup.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandSourceKind;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ReverseRenameVisitor extends NodeVisitor<Node> {

    /**
     * Read in list order on each lookup; the first rename that matches a field decides its result.
     */
    private final List<RenameNode> renames;

    public ReverseRenameVisitor(List<RenameNode> renames) {
        this.renames = renames;
    }

    @Override
    public Node visit(Node node) {
        return node;
    }

    @Override
    public Node visit(FieldNode node) {
        for (RenameNode rename : this.renames) {
            // This is a strict string match. Given
            //  | rename A as B
            // and the predicate B=5, field `A` is returned.
            if (rename.getNewFieldName().equals(node.getFieldName())) {
                // Returns the rename's own source field node, so that node ends up in the
                // rewritten tree.
                return rename.getField();
            }

            // for a rename that looks like 'rename * as blah_*'
            // strip the 'blah_' prefix from the field name
            if(rename.getFieldName().equals("*") && rename.getNewFieldName().endsWith("*")) {
                // Every '*' is removed, so a rename of '* as blah_*' gives prefix 'blah_', and a
                // field named 'blah_host' becomes 'host'.
                String prefix =  rename.getNewFieldName().replace("*", "");
                if (node.getFieldName().startsWith(prefix)) {
                    return new FieldNode(node.getFieldName().substring(prefix.length()));
                }
            }
        }

        // A field that no rename matches is returned as the same instance.
        return node;
    }

    @Override
    public @NotNull Node visit(ComparisonNode node) {
       // Both sides are visited, so a field on either side is mapped back; each result must still
       // be a TypeNode for the casts to hold.
       return new ComparisonNode(node.getOperator(), (TypeNode) node.getLhs().accept(this),
                (TypeNode) node.getRhs().accept(this));
    }

    @Override
    public @NotNull Node visit(FunctionNode node) {
        TypeNode[] args = new TypeNode[node.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (TypeNode) node.getArguments().get(i).accept(this);
        }
        return new FunctionNode(node.getFunctionName(), args);
    }

    @Override
    public @NotNull Node visit(AndNode node) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode wherePredicate: node.getArguments()) {
            // Each rewritten argument is cast back to IWherePredicate and collected into a new
            // AndNode, leaving the input node untouched.
            newArguments.add((IWherePredicate) wherePredicate.accept(this));
        }
        return new AndNode(newArguments);
    }

    @Override
    public @NotNull Node visit(OrNode node) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode wherePredicate: node.getArguments()) {
            newArguments.add((IWherePredicate) wherePredicate.accept(this));
        }
        return new OrNode(newArguments);
    }

    @Override
    public @NotNull Node visit(SearchAndNode node) {
        ISearchPredicate[] args = new ISearchPredicate[node.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (ISearchPredicate) node.getArguments().get(i).accept(this);
        }
        return new SearchAndNode(args);
    }

    @Override
    public @NotNull Node visit(SearchComparisonNode node) {
        // Only the left field is mapped back, and it must come back as a FieldNode; the right
        // value and the negation, quoting, indexed and modifier flags are passed on unchanged.
        FieldNode rs = (FieldNode) node.getLhs().accept(this);
        return new SearchComparisonNode(node.getOperator(), rs, node.getRhs(),
                node.isNegated(), node.isLhsQuoted(), node.isRhsQuoted(), node.isIndexed(), node.getModifier());
    }

    @Override
    public @NotNull Node visit(SearchOrNode searchOrNode) {
        ISearchPredicate[] args = new ISearchPredicate[searchOrNode.getArguments().size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = (ISearchPredicate) searchOrNode.getArguments().get(i).accept(this);
        }
        return new SearchOrNode(args);
    }

    @Override
    public @NotNull Node visit(SearchCommand node) {
        if (node.getCommandSourceKind() == CommandSourceKind.GENERATING) {
            // A generating search has no source, so only its predicate node is rewritten.
            return new SearchCommand((IPredicate) node.getPredicate().getNode().accept(this));
        } else {
            // Otherwise the source is visited too; a source command with no overload here is
            // returned unchanged by the fallback.
            return new SearchCommand(
                    (CommandNode) node.getSource().accept(this),
                    (IPredicate) node.getPredicate().getNode().accept(this)
            );
        }
    }
}
