/*
 * Collapses a from command whose dataset is a transient dataset wrapping another command, so that
 * a subsearch is replaced by its source or merged into the nested from command. visit first lets
 * the base rewriter produce the new command. It then tries, in order, shorthand replacement,
 * taking the nested dataset directly, and pushing the outer where clause into the nested command
 * as a where or having filter.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.datasets.TransientDataset;

import java.util.List;

/** Optimize a sequence of subsearch commands into a single command.
 *
 * Eliminate subsearch clauses wherever possible.
 *
 * */
public class FromCommandOptimizer extends TreeRewriter {
  @Override
  public Node visit(FromCommand fromCommand) {
    // The base rewriter may return a node that is not a FromCommand, so the result is type-checked
    // before any merging.
    CommandNode newCommand = (CommandNode)super.visit(fromCommand);

    if (newCommand instanceof FromCommand) {
      FromCommand newFromCommand = (FromCommand) newCommand;
      if (newFromCommand.getDataset() instanceof TransientDataset) {
        TransientDataset transientDataset = (TransientDataset) (newFromCommand.getDataset());

        if (newFromCommand.supportsShorthand()) {
          return transientDataset.getSource();
        }

        if (transientDataset.getSource() instanceof FromCommand) {
          FromCommand nestedFromCommand = (FromCommand) transientDataset.getSource();
          if (nestedFromCommand.supportsShorthand()) {
            // The nested command adds nothing beyond its dataset, so the outer clauses are kept
            // and pointed straight at that dataset.
            return newFromCommand.with(nestedFromCommand.getDataset());
          }

          // Merging is only attempted when the outer command has nothing but a where clause and
          // the nested one has no limit or offset. Filtering after a limit keeps different rows
          // than filtering before it.
          if (newFromCommand.getWhere() == null ||
              !newFromCommand.getJoins().isEmpty() ||
              !newFromCommand.getSelect().isEmpty() ||
              !newFromCommand.getGroupBy().isEmpty() ||
              newFromCommand.getHaving() != null ||
              !newFromCommand.getOrderBy().isEmpty() ||
              newFromCommand.getLimit() != 0 ||
              newFromCommand.getOffset() != 0 ||
              newFromCommand.getDistinct() ||
              nestedFromCommand.getLimit() != 0 ||
              nestedFromCommand.getOffset() != 0) {
            return newCommand;
          }

          if (!nestedFromCommand.hasExplicitSelections()) {
            return nestedFromCommand.andWhere(newFromCommand.getWhere());
          }

          if (nestedFromCommand.getSelect().stream().allMatch(s -> s instanceof FieldNode)) {
            TreeSearch search = new TreeSearch(n -> n instanceof FieldNode);
            List<Node> outerWhereFieldReferences = search.findAll(newFromCommand.getWhere().getTypeNode());
            List<ISelection> nestedSelectFields = nestedFromCommand.getSelect();

            // Example: the nested command selects a and b. An outer where on a references only
            // selected fields and joins the nested where, while a where on c is added as a having.
            return outerWhereFieldReferences.stream().allMatch(p -> nestedSelectFields.stream().anyMatch(p::equals)) ?
                nestedFromCommand.andWhere(newFromCommand.getWhere()) :
                nestedFromCommand.andHaving(newFromCommand.getWhere());
          }

          return nestedFromCommand.andHaving(newFromCommand.getWhere());
        }
      }
    }

    return newCommand;
  }
}
