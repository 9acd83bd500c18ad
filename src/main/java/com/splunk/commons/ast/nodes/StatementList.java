/*
 * Holds an ordered list of statements as one node, sends visitors to visit(StatementList), walks
 * the statements after the base node during traversal, and builds a new list node only when
 * rewriting changes something.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list of statements.
 */
@EqualsAndHashCode(callSuper=true)
@ToString
public class StatementList extends Node {

    private final List<Statement> statements;

    public StatementList(List<Statement> statements) {
        this.statements = statements;
    }

    public StatementList(Statement... statements) {
        // Arrays.asList wraps the varargs array in a fixed-size list backed by that array, so add
        // or remove on the list from getStatements throws UnsupportedOperationException.
        this(Arrays.asList(statements));
    }

    @NotNull
    public List<Statement> getStatements() {
        return statements;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @Nullable
    public StatementList rewrite(TreeRewriter treeRewriter) {
        List<Statement> newStatements = treeRewriter.rewriteNodes(statements);
        // Reference comparison: getting the very same list object back from rewriteNodes is taken
        // as no change, so this node is reused.
        if (statements != newStatements) {
            return new StatementList(newStatements);
        } else {
            return this;
        }
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        treeTraverser.traverse(statements);
    }

}
