/*
 * Replaces query parameter references in a parsed tree with values. A value comes from an
 * assignment statement visited earlier in the same walk, or otherwise from a supplied resolver.
 * Assignment values are recorded as their statements are visited, so a parameter only picks up
 * assignments visited before it. Unassigned parameters go to a nested rewriter that asks the
 * resolver and fails when it has no value. The map is never cleared, so reusing one instance
 * across trees carries its assignments over.
 */
package com.splunk.commons.visitors;

import com.google.common.base.Preconditions;
import com.splunk.commons.QueryParameterResolver;
import com.splunk.commons.SplQueryParameter;
import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.datasets.VariableDataset;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Binds values to the query parameters of an already parsed tree, using statement assignments first and the
 * supplied resolver otherwise.
 */
public class ParameterBindingVisitor extends TreeRewriter {
  /**
   * Maps a parameter name to its already bound assigned value, and is filled only by the
   * assignment statement visit.
   */
  private Map<String, Node> statementAssignments = new HashMap<>();
  private final QueryParameterBinder queryParameterBinder;

  public ParameterBindingVisitor(@NotNull final QueryParameterResolver queryParameterResolver) {
    Preconditions.checkNotNull(queryParameterResolver);
    queryParameterBinder = new QueryParameterBinder(queryParameterResolver);
  }

  @NotNull
  @Override
  public Node visit(final ParameterNode parameterNode) {
    final String name = parameterNode.getName();
    // An assigned parameter stays a ParameterNode that carries the value. A resolved one is
    // replaced outright by the node its resolved parameter produces.
    return statementAssignments.containsKey(name) ? new ParameterNode(name, statementAssignments.get(name)) :
        parameterNode.accept(queryParameterBinder);
  }

  /**
   * Any dataset-valued parameter stops the whole rewrite with an IllegalStateException that names
   * the parameter.
   */
  @NotNull
  @Override
  public Node visit(final VariableDataset variableDataset) {
    throw new IllegalStateException(String.format("Binding parameter '$%s' as a dataset is currently unsupported.",
        variableDataset.getParameter().getName()));
  }

  @Override
  public Node visit(AssignmentStatement assignmentStatement) {
    // The value is bound first, so it may use parameters assigned by earlier statements or
    // supplied by the resolver.
    final Node newAssignmentValue = assignmentStatement.getValue().accept(this);
    final ParameterNode newAssignmentName =
        new ParameterNode(assignmentStatement.getParameter().getName(), newAssignmentValue);
    final String assignmentName = assignmentStatement.getParameter().getName();
    // A second assignment to the same name fails instead of overwriting the first, and the check
    // runs after the value has been bound.
    if (statementAssignments.containsKey(assignmentName)) {
      throw new IllegalStateException("Statement assignments cannot be reassigned: " + assignmentStatement);
    }
    statementAssignments.put(assignmentName, newAssignmentValue);
    return new AssignmentStatement(
        assignmentStatement.getOriginalOrdinal(),
        assignmentStatement.getOriginalStatement(),
        newAssignmentName,
        newAssignmentValue);
  }

  /**
   * Handles only parameters that no assignment statement covers.
   */
  private static class QueryParameterBinder extends TreeRewriter {
    @NotNull
    private final QueryParameterResolver queryParameterResolver;

    QueryParameterBinder(@NotNull final QueryParameterResolver queryParameterResolver) {
      Preconditions.checkNotNull(queryParameterResolver);
      this.queryParameterResolver = queryParameterResolver;
    }

    /**
     * Throws IllegalStateException naming the parameter when the resolver returns an empty result.
     */
    @NotNull
    @Override
    public Node visit(final ParameterNode parameterNode) {
      final String name = parameterNode.getName();
      SplQueryParameter splQueryParameter = queryParameterResolver
          .resolve(name)
          .orElseThrow(() -> new IllegalStateException("Unable to bind query parameter '$" + name +
              "'. The parameter was not supplied."));
      return splQueryParameter.toNode();
    }
  }
}
