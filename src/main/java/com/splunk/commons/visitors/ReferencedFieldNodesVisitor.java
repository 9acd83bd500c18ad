/*
 * Maps a node to the set of field nodes it reads. It recurses through function, comparison and
 * search-function arguments and unions the results, while leaf cases return one field or none.
 * Commands are not descended into; their fields come from the field properties they report. Node
 * kinds without their own case yield an empty set. Sets built here are returned unmodifiable or as
 * singletons.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This finds all referenced {@link FieldNode}s on  a node.
 */
public class ReferencedFieldNodesVisitor extends NodeVisitor<Set<FieldNode>> {
    @NotNull
    @Override
    public Set<FieldNode> visit(Node node) {
        return Collections.emptySet();
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(CommandNode node) {
        Set<FieldNode> ret = new HashSet<>();
        // Only properties flagged as referenced count. Each becomes a fresh field node carrying
        // the property's name and indexed flag, not a node taken from the command's own
        // expressions.
        for (FieldProperties prop : node.getFieldProperties()) {
            if (prop.getReferenced()) {
                ret.add(Expression.field(prop.getName(), prop.isIndexed()));
            }
        }

        return Collections.unmodifiableSet(ret);
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(FieldNode node) {
        return Collections.singleton(node);
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(FunctionNode node) {
        Set<FieldNode> ret = new HashSet<>();
        for (TypeNode arg : node.getArguments()) {
            // Null arguments are skipped so that a gap in the argument list adds no field and
            // causes no failed visit.
            if (arg == null) {
                continue;
            }

            ret.addAll(arg.accept(this));
        }

        return Collections.unmodifiableSet(ret);
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(BinNode node) {
        // A bin or sort node without a field contributes an empty set rather than a null member.
        return node.getField() == null ? Collections.emptySet() : Collections.singleton(node.getField());
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(ComparisonNode node) {
        Set<FieldNode> ret = new HashSet<>();
        // Both sides are visited and merged, so a comparison between two fields, a = b, yields
        // both a and b.
        ret.addAll(node.getLhs().accept(this));
        ret.addAll(node.getRhs().accept(this));
        return Collections.unmodifiableSet(ret);
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(SearchFunctionNode searchFunctionNode) {
        Set<FieldNode> ret = new HashSet<>();
        // Arguments of a logical search function are unioned, so an AND of x=1 and a free term
        // yields x and _raw.
        for (SearchNode arg : searchFunctionNode.getArguments()) {
            ret.addAll(arg.accept(this));
        }
        return Collections.unmodifiableSet(ret);
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(SearchSubSearchPredicateNode searchSubSearchPredicateNode) {
        // The subsearch is visited as a whole with this same visitor, so its fields count as
        // referenced by the predicate that embeds it.
        return Collections.unmodifiableSet(searchSubSearchPredicateNode.getSubsearch().accept(this));
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(SearchComparisonNode node) {
        // Only the left side is a field here; the right side is the value to match, so x=5 yields
        // just x.
        return Collections.singleton(node.getLhs());
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(SearchQuotableNode searchQuotableNode) {
        // A free term carries no field name, so it is attributed to the non-indexed _raw field.
        return Collections.singleton(Expression.field("_raw", false));
    }

    @NotNull
    @Override
    public Set<FieldNode> visit(SortNode node) {
        return node.getField() == null ? Collections.emptySet() : Collections.singleton(node.getField());
    }
}
