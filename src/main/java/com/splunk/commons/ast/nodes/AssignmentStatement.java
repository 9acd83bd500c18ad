/*
 * Represents a statement that binds a parameter node to a value node, passing the original ordinal
 * and statement text to Statement. Visitors dispatch through accept. Both rewrite and traverse
 * descend into the parameter first and then the value. Rewrite returns the same instance when
 * neither child changes.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * An assignment statements is used to set the value of a
 * named parameter.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AssignmentStatement extends Statement
{
    private final ParameterNode parameter;
    private final Node value;

    public AssignmentStatement(int originalOrdinal, String originalStatement, String name, Node value)
    {
        // A bare name is wrapped in a new ParameterNode, so both constructors store the same
        // shape.
        this(originalOrdinal, originalStatement, new ParameterNode(name), value);
    }

    public AssignmentStatement(int originalOrdinal, String originalStatement, ParameterNode parameter, Node value)
    {
        super(originalOrdinal, originalStatement);
        this.parameter = parameter;
        this.value = value;
    }

    @NotNull
    public ParameterNode getParameter()
    {
        return parameter;
    }

    @NotNull
    public Node getValue()
    {
        return value;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public Node rewrite(TreeRewriter treeRewriter)
    {
        // The cast assumes the rewriter turns a ParameterNode into a ParameterNode; any other
        // result throws ClassCastException.
        final ParameterNode newParameter = (ParameterNode) parameter.accept(treeRewriter);
        final Node newValue = value.accept(treeRewriter);

        // Identity, not equality, is compared: when both children come back as the same objects,
        // this node is reused, so unchanged subtrees keep their identity.
        if (parameter == newParameter && value == newValue) {
            return this;
        }
        else {
            // The ordinal and original text carry over, so the rebuilt statement still refers to
            // the same source statement.
            return new AssignmentStatement(getOriginalOrdinal(), getOriginalStatement(), newParameter, newValue);
        }
    }

    @Override
    public void traverse(TreeTraverser treeTraverser)
    {
        // Statement's own traversal runs before the children are visited.
        super.traverse(treeTraverser);
        parameter.accept(treeTraverser);
        value.accept(treeTraverser);
    }

    @NotNull
    @Override
    public Node getExecutableCommand()
    {
        throw new IllegalStateException("Getting executable command from an assignment is not yet implemented.");
    }
}
