/*
 * Rewrites a parsed query tree into a canonical form, so that trees differing only in operand or
 * argument order come out the same. Each visit rebuilds its node bottom-up. Command visits first
 * normalize their source chain and predicate. Comparisons are flipped when the comparable-string
 * visitor asks for it. Search and where AND, OR and XOR nodes have their visited children sorted
 * by comparable string. Node kinds without a visit of their own pass through unchanged, and one
 * comparable-string visitor serves both the flipping and the sorting.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Normalize trees to eliminate equivalent subtrees
 */
public class NormalizingVisitor extends NodeVisitor<Node> {
  /**
   * Supplies the string keys that decide both the operand order of comparisons and the sort order
   * of boolean arguments.
   */
  private final ComparableStringVisitor comparableStringVisitor;

  public NormalizingVisitor() {
    comparableStringVisitor = new ComparableStringVisitor();
  }

  /**
   * Fallback for node kinds with no normalization of their own: the node is returned as is, and
   * its children are not visited.
   */
  @Override
  public Node visit(Node node) {
    return node;
  }

  @NotNull
  @Override
  public Node visit(ComparisonNode comparisonNode) {
    // Swapping the operands alone would change the meaning of an ordered comparison, so the
    // operator is reversed together with them.
    if (comparableStringVisitor.reorderRequired(comparisonNode.getLhs(), comparisonNode.getRhs())) {
      return new ComparisonNode(comparisonNode.getOperator().reverse(), comparisonNode.getRhs(), comparisonNode.getLhs());
    } else {
      return comparisonNode;
    }
  }


  /**
   * Each source is normalized in turn, and the command is given back either one source or the full
   * list, depending on how many there were. A command with no sources is returned untouched.
   */
  @Nullable
  @Override
  public CommandNode visit(CommandNode commandNode) {
    List<CommandNode> visitedSources = new ArrayList<>();
    for (CommandNode source : commandNode.getSources()) {
      visitedSources.add((CommandNode) source.accept(this));
    }

    if (visitedSources.isEmpty()) {
      return commandNode;
    } else if (visitedSources.size() == 1) {
      return commandNode.setSource(visitedSources.get(0));
    } else {
      return commandNode.setSources(visitedSources);
    }
  }

  @NotNull
  @Override
  public Node visit(InputlookupCommand inputlookupCommand) {
    ISearchPredicate predicate = inputlookupCommand.getWhere();
    // A generating command without a predicate has nothing to normalize
    if (inputlookupCommand.isGenerating() && predicate == null) {
      return inputlookupCommand;
    }

    // Only the predicate's node is normalized, and the cast expects the visit of a search
    // predicate to yield another search predicate.
    if (predicate != null) {
      predicate = (ISearchPredicate) predicate.getNode().accept(this);
    }

    // Generating lookups are rebuilt without a source. Otherwise the source chain is normalized
    // too, so the whole upstream pipeline ends up in canonical form.
    if (inputlookupCommand.isGenerating()) {
      return new InputlookupCommand(inputlookupCommand.getLookupName(), predicate, inputlookupCommand.getStart(),
          inputlookupCommand.getMax());
    } else {
      return new InputlookupCommand((CommandNode) inputlookupCommand.getSource().accept(this),
          inputlookupCommand.getLookupName(), predicate, inputlookupCommand.getStart(), inputlookupCommand.getMax());
    }
  }

  @NotNull
  @Override
  public Node visit(TStatsCommand tstatsCommand) {
    ISearchPredicate predicate = (ISearchPredicate) tstatsCommand.getPredicate();
    // A generating command without a predicate has nothing to normalize
    if (tstatsCommand.isGenerating() && predicate == null) {
      return tstatsCommand;
    }

    if (predicate != null) {
      predicate = (ISearchPredicate) predicate.getNode().accept(this);
    }

    // This is the same split as for inputlookup, but only the generating form passes the dataset
    // infos to the new command.
    if (tstatsCommand.isGenerating()) {
      return new TStatsCommand(tstatsCommand.getAggregates(), tstatsCommand.getByFields(), predicate,
          tstatsCommand.getNamespace(), tstatsCommand.getOptions(), tstatsCommand.getDatasetInfos());
    } else {
      return new TStatsCommand((CommandNode) tstatsCommand.getSource().accept(this),
          tstatsCommand.getAggregates(), tstatsCommand.getByFields(), predicate, tstatsCommand.getNamespace(),
          tstatsCommand.getOptions());
    }
  }

  @NotNull
  @Override
  public Node visit(SearchCommand searchCommand) {
    // The predicate is read without a null check, so every search command that reaches here must
    // carry one.
    ISearchPredicate visited = (ISearchPredicate) searchCommand.getPredicate().getNode().accept(this);

    if (searchCommand.isGenerating()) {
      return new SearchCommand(visited);
    } else {
      return new SearchCommand((CommandNode) searchCommand.getSource().accept(this), visited);
    }
  }

  /**
   * A where command is always rebuilt with a normalized source, since it has no generating branch.
   */
  @NotNull
  @Override
  public Node visit(WhereCommand node) {
    return new WhereCommand((CommandNode) node.getSource().accept(this), (IPredicate) node.getPredicate().getNode().accept(this));
  }

  /**
   * Children are normalized before sorting, so nested differences are settled before the ordering
   * keys are computed.
   */
  @NotNull
  @Override
  public Node visit(SearchOrNode searchOrNode) {
    return new SearchOrNode(asSearchPredicates(reorder(visitAll(searchOrNode.getArguments()))));
  }

  @NotNull
  @Override
  public Node visit(SearchAndNode searchAndNode) {
    return new SearchAndNode(asSearchPredicates(reorder(visitAll(searchAndNode.getArguments()))));
  }

  @NotNull
  @Override
  public Node visit(AndNode andNode) {
    return new AndNode(asPredicates(reorder(visitAll(andNode.getArguments()))));
  }

  @NotNull
  @Override
  public Node visit(OrNode orNode) {
    return new OrNode(asPredicates(reorder(visitAll(orNode.getArguments()))));
  }

  @NotNull
  @Override
  public Node visit(XorNode xorNode) {
    return new XorNode(asPredicates(reorder(visitAll(xorNode.getArguments()))));
  }

  @NotNull
  private Node[] visitAll(final Node[] nodes) {
    return visitAll(Arrays.asList(nodes));
  }

  /**
   * Visits each node with this visitor and keeps each result at its input position. An empty input
   * gives an empty array.
   */
  @NotNull
  private <T extends Node> Node[] visitAll(@NotNull final List<T> nodes) {
    final Node[] translated = new Node[nodes.size()];
    for (int i = 0; i < translated.length; i++) {
      translated[i] = nodes.get(i).accept(this);
    }
    return translated;
  }

  /**
   * Sorts the arguments by their comparable strings in ascending String order. For example, keys
   * "b=1" and "a=2" come out as the "a=2" argument, then the "b=1" one. The result always has the
   * same length as the input.
   */
  @NotNull
  private Node[] reorder(@NotNull Node[] args) {
    final Map<String, Node> map = new HashMap<>();
    final String[] compares = new String[args.length];
    for (int i = 0; i < compares.length; i++) {
      final Node arg = args[i];
      final String compareString = arg.accept(comparableStringVisitor);
      compares[i] = compareString;
      // Arguments with equal keys share one map entry, so every sorted slot with that key receives
      // the last such argument.
      map.put(compareString, arg);
    }
    Arrays.sort(compares);
    final Node[] newArgs = new Node[compares.length];
    for (int i = 0; i < newArgs.length; i++) {
      newArgs[i] = map.get(compares[i]);
    }
    return newArgs;
  }

  /**
   * Each argument is cast to a where predicate, so an argument of any other kind raises
   * ClassCastException.
   */
  private static List<IWherePredicate> asPredicates(@NotNull Node[] args) {
    final List<IWherePredicate> predicates = new ArrayList<>();
    for (Node arg : args) {
      predicates.add((IWherePredicate) arg);
    }
    return predicates;
  }

  /**
   * Array form of the cast, as taken by the search AND and OR constructors.
   */
  private static ISearchPredicate[] asSearchPredicates(@NotNull Node[] args) {
    final ISearchPredicate[] predicates = new ISearchPredicate[args.length];
    for (int i = 0; i < predicates.length; i++) {
      predicates[i] = (ISearchPredicate) args[i];
    }
    return predicates;
  }
}
