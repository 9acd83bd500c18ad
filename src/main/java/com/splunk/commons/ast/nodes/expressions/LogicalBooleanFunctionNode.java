/*
 * Shared base for boolean functions whose arguments are other predicates, with helpers to flatten
 * nested calls of the same kind and to rewrite arguments. Subclasses supply update to build a node
 * of their own type from a new argument list.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@Data
public abstract class LogicalBooleanFunctionNode extends BooleanFunctionNode {
    LogicalBooleanFunctionNode(String functionName, List<TypeNode> args) {
        super(functionName, args);
    }

    LogicalBooleanFunctionNode(String functionName, List<TypeNode> args, FunctionInfo resolvedFunctionInfo) {
        super(functionName, args, resolvedFunctionInfo);
    }

    @NotNull
    static <T extends LogicalBooleanFunctionNode> List<TypeNode> flatten(@NotNull Iterable<IWherePredicate> args,
                                                                         Class<T> flattenableClass) {
        // Arguments whose class is exactly flattenableClass have their own arguments spliced in,
        // one level deep, and subclasses do not match; flattening X(a, X(b, c), d) with X as the
        // class gives [a, b, c, d].
        List<TypeNode> flattened = new ArrayList<>();
        for (IWherePredicate arg : args) {
            if (arg.getClass() == flattenableClass) {
                LogicalBooleanFunctionNode function = (LogicalBooleanFunctionNode)arg;
                flattened.addAll(function.getArguments());
            } else {
                flattened.add(arg.getTypeNode());
            }
        }
        return flattened;
    }

    @Override
    @Nullable
    public Node rewrite(@NotNull TreeRewriter treeRewriter) {
        List<TypeNode> newArguments = treeRewriter.rewriteNodes(getArguments());
        // The same list instance means nothing changed, so this node is kept.
        if (newArguments == getArguments()) return this;
        // With every argument rewritten away, the whole function is dropped by returning null.
        if (newArguments.isEmpty()) return null;
        return update(newArguments);

    }

    @NotNull
    protected abstract LogicalBooleanFunctionNode update(List<TypeNode> arguments);
}
