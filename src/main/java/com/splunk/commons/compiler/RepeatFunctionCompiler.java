/*
 * Replaces each repeat(value, count) call with an array holding count copies of value, and turns a
 * FROM over such a call into an in-memory dataset. The count must be a literal integer from 0 to
 * 500.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rewrites the {@code repeat(value, count)} function to produce a MemoryDataset (AST ArrayNode).
 *
 * e.g. rewrite the function:
 *
 *   FROM table(repeat(2,4))
 *
 * to the representation:
 *
 *   FROM table([{value: 2},{value: 2},{value: 2},{value: 2}])
 */
public class RepeatFunctionCompiler extends TreeRewriter {

    /**
     * If the rewritten function became an array it is wrapped as a MemoryDataset; an unchanged
     * function returns the original dataset instance.
     */
    @Override
    public Node visit(FunctionDataset functionDataset) {
        Node newNode = functionDataset.getFunction().accept(this);
        if (newNode instanceof ArrayNode) {
            return new MemoryDataset((ArrayNode) newNode);
        }
        return newNode == functionDataset.getFunction() ? functionDataset :
            new FunctionDataset((FunctionNode) newNode);
    }

    @Override
    public Node visit(FunctionNode functionNode) {
        // Children are rewritten first, so a repeat nested in the arguments is expanded before
        // this call is checked.
        functionNode = (FunctionNode) super.visit(functionNode);

        if (!functionNode.getFunctionName().equals("repeat")) {
            return functionNode;
        }

        // The assert runs only when assertions are enabled; otherwise fewer than two arguments
        // fail at get with IndexOutOfBoundsException.
        assert functionNode.getArguments().size() == 2;
        TypeNode template = functionNode.getArguments().get(0);
        TypeNode countNode = functionNode.getArguments().get(1);
        if (!(countNode instanceof NumberNode)) {
            throw new IllegalStateException("The 'count' argument provided to function 'repeat' must be an integer.");
        }

        // The number's value must be an Integer, or the cast throws ClassCastException.
        int count = ((Integer) ((ValueNode) countNode).getValue());
        // A count of 0 is allowed and yields an empty array.
        if (count < 0 || count > 500) {
            throw new IllegalStateException(
                "The 'count' argument provided to function 'repeat' must be >= 0 and <= 500.");
        }

        // The same template node instance fills every slot; the nodes are not copied.
        return new ArrayNode(Stream.generate(() -> template).limit(count).collect(Collectors.toList()));
    }

}
