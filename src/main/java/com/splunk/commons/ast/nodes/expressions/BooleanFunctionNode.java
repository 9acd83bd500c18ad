/*
 * Function call node that can also stand where a where-predicate is expected. Its constructors
 * forward to FunctionNode, and update rebuilds the node with new arguments while keeping the
 * function name and resolved function info.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class BooleanFunctionNode extends FunctionNode implements IWherePredicate {
    public BooleanFunctionNode(String functionName) {
        super(functionName);
    }
    public BooleanFunctionNode(String functionName, FunctionInfo resolvedFunctionInfo) {
        super(functionName, null, resolvedFunctionInfo);
    }
    public BooleanFunctionNode(String functionName, TypeNode... args) {
        super(functionName, args);
    }
    public BooleanFunctionNode(String functionName, List<TypeNode> args) {
        super(functionName, args);
    }
    public BooleanFunctionNode(String functionName, List<TypeNode> args, FunctionInfo resolvedFunctionInfo) {
        super(functionName, args, resolvedFunctionInfo);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Returns this same node when the argument list is the identical instance, so a rewrite that
     * changes nothing keeps node identity; otherwise a new node carries the resolved function info
     * over.
     */
    @Override
    protected BooleanFunctionNode update(List<TypeNode> newArguments) {
        return newArguments == getArguments() ? this :
                new BooleanFunctionNode(getFunctionName(), newArguments, getFunctionInfo());
    }
}
