/*
 * Represents a disjunction as a logical function named "OR" over node arguments. It dispatches to
 * a visitor and rebuilds itself when a rewrite changes its argument list.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * Boolean OR node.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public final class OrNode extends LogicalBooleanFunctionNode {
	/**
	 * Predicates pass through flatten with OrNode.class before reaching the private constructor,
	 * which takes no resolved function info.
	 */
	public OrNode(@NotNull Iterable<IWherePredicate> arguments) {
		this(flatten(arguments, OrNode.class));
	}

	public OrNode(List<TypeNode> args, FunctionInfo resolvedFunctionInfo) {
		super("OR", args, resolvedFunctionInfo);
	}

	private OrNode(List<TypeNode> args) {
		super("OR", args);
	}

	@Override
	public <T> T accept(@NotNull NodeVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	@NotNull
	protected OrNode update(List<TypeNode> newArguments) {
		return newArguments == getArguments() ? this : new OrNode(newArguments, getFunctionInfo());
	}
}
