/*
 * Describes one joined dataset: the aliased dataset, its join conditions and the join type. The
 * constructor normalizes each condition against the dataset's alias and stores the results as a
 * read-only list. rewrite and traverse both visit the dataset first, then the conditions.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.datasets.AliasedDataset;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class JoinClause extends Node {
    private final AliasedDataset dataset;
    private final List<JoinCondition> conditions;
    private final JoinType joinType;

    public JoinClause(@NotNull AliasedDataset dataset, @NotNull Collection<JoinCondition> conditions, JoinType joinType) {
        // Only dataset is checked for null, because its alias is needed to normalize the
        // conditions below.
        Preconditions.checkNotNull(dataset);
        this.dataset = dataset;
        // The conditions are copied into a new list, so the stored list does not reflect later
        // changes to the caller's collection.
        this.conditions = Collections.unmodifiableList(conditions.stream()
                .map(jc -> jc.normalize(dataset.getAlias()))
                .collect(Collectors.toList()));
        this.joinType = joinType;
    }

    public AliasedDataset getDataset() {
        return dataset;
    }

    public List<JoinCondition> getConditions() {
        return conditions;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @Nullable Node rewrite(TreeRewriter treeRewriter) {
        AliasedDataset newDataset = (AliasedDataset)dataset.accept(treeRewriter);
        List<JoinCondition> newConditions = treeRewriter.rewriteNodes(conditions);
        // These reference checks rely on the rewriter returning the same objects when nothing
        // changed. If either differs, the new conditions are normalized again against the new
        // dataset's alias.
        if (newDataset == dataset && newConditions == conditions) {
            return this;
        } else {
            return new JoinClause(newDataset, newConditions, joinType);
        }
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        dataset.accept(treeTraverser);
        treeTraverser.traverse(conditions);
    }
}
