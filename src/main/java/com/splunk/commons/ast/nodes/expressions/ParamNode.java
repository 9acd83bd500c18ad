/*
 * Holds one name=value processing parameter. It stores the value without surrounding double quotes
 * and renders it back in param.name="value" form.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * Parameters for processing, e.g. "param.timestamp=time".
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class ParamNode extends Node {
	@NotNull
	private final String paramName;

	@NotNull
	private final String paramValue;

	public ParamNode(@NotNull String name, @NotNull String value) {
		MorePreconditions.checkNotEmpty(name);
		MorePreconditions.checkNotEmpty(value);
		this.paramName = name;
		// The regex removes at most one leading and one trailing quote. It runs after the
		// emptiness checks, so a value of just two quotes is stored as empty.
		this.paramValue = value.replaceAll("^\"|\"$", "");
	}

	@NotNull
	public String getParamName() {
		return paramName;
	}

	@NotNull
	public String getParamValue() {
		return paramValue;
	}

	@NotNull
	@Override
	public String toString() {
		// Quotes are re-added here, so name timestamp with value time, given quoted or unquoted,
		// prints as param.timestamp="time".
		return "param." + paramName + "=\"" + paramValue + '"';
	}

	@Override
	public <T> T accept(@NotNull NodeVisitor<T> visitor) {
		return visitor.visit(this);
	}
}
