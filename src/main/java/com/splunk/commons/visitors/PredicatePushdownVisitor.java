package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandSourceKind;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AppendCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//CHECKSTYLE:OFF

public class PredicatePushdownVisitor extends CommandRebuilder {

  @Override
  public CommandNode visit(EvalCommand node) {
    CommandNode source = node.getSource();
    switch (source.getCommandName()) {
      case "eval": {
        EvalCommand sourceEval = (EvalCommand) source;
        //smash the two together
        int sourceLength = sourceEval.getAssignments().size();
        int currentLength = node.getAssignments().size();
        List<AssignmentNode> allAssignments = new ArrayList<>();
        for (int i = 0; i < sourceLength; i++) {
          allAssignments.add(sourceEval.getAssignments().get(i));
        }
        for (int i = 0; i < currentLength; i++) {
          allAssignments.add(node.getAssignments().get(i));
        }
        // Consecutive evals become one, with the source's assignments first so later assignments
        // still see earlier results. The merged eval is visited again in case its source is also
        // an eval.
        return new EvalCommand(sourceEval.getSource(), allAssignments).accept(this);
      }
      default:
        return node.setSource(source.accept(this));
    }
  }

  @Nullable
  @Override
  public CommandNode visit(WhereCommand node) {
    CommandNode source = node.getSource();
    switch (source.getCommandName()) {
      case "append":
        return handleAppendFilter((AppendCommand) source, node);
      case "from":
        return handleFromWhere((FromCommand) source, node);
      case "rename":
        return handleRenameFilter((RenameCommand) source, node);
      case "search":
        return handleSearchWhere((SearchCommand) source, node);
      case "union":
        return handleUnionFilter((UnionCommand) source, node);
      case "where":
        return handleWhereWhere((WhereCommand) source, node);

      // A where over a join is not split by alias. The join is treated like any other command.
      case "join":
      case "bin":
      case "datamodel":
      case "eval":
      case "fields":
      case "head":
      case "inputlookup":
      case "iplocation":
      case "lookup":
      case "mstats":
      case "sort":
      case "stats":
      case "table":
      case "tstats":
      default:
        return handleCommandFilter(source, node);
    }
  }

  @Nullable
  @Override
  public CommandNode visit(SearchCommand node) {
    // A search with no sources has nothing below it to push into.
    if (node.getSources().isEmpty()) {
      return node;
    }
    CommandNode source = node.getSource();
    switch (source.getCommandName()) {
      case "append":
        return handleAppendFilter((AppendCommand) source, node);
      case "join":
        return handleJoinSearch((JoinCommand) source, node);
      case "rename":
        return handleRenameFilter((RenameCommand) source, node);
      case "search":
        // Two adjacent searches are merged, and the result is visited again so the merged filter
        // can keep descending.
        return handleSearchSearch((SearchCommand) source, node).accept(this);
      case "union":
        return handleUnionFilter((UnionCommand) source, node);
      case "where":
        return handleWhereSearch((WhereCommand) source, node);

      case "bin":
      case "datamodel":
      case "eval":
      case "fields":
      case "head":
      case "inputlookup":
      case "iplocation":
      case "lookup":
      case "mstats":
      case "sort":
      case "stats":
      case "table":
      case "tstats":
      default:
        return handleCommandFilter(source, node);
    }
  }

  @NotNull
  private CommandNode handleAppendFilter(@NotNull AppendCommand append,
                                         @Nullable IFilteringCommand filter) {
    if (filter == null) {
      throw new IllegalStateException("Expected either a Where or Search command.");
    }
    // The same filter is applied to both append inputs, and each copy is visited on its own.
    CommandNode left = filter.getCommand().setSource(append.getLeftSource()).accept(this);
    CommandNode right = filter.getCommand().setSource(append.getRightSource()).accept(this);
    return new AppendCommand(left, right);
  }

  /**
   * Allows filters to be pushed across a Union command.
   *
   * @param union  the union command encountered
   * @param filter the filter command (either where or search)
   * @return the result of applying predicate pushdown to the union
   */
  @NotNull
  private CommandNode handleUnionFilter(@NotNull UnionCommand union,
                                        @Nullable IFilteringCommand filter) {
    if (filter == null) {
      throw new IllegalStateException("Expected either a Where or Search command.");
    }
    List<CommandNode> sources = new ArrayList<>();
    for (CommandNode source : union.getSources()) {
      // Each union input gets its own copy of the filter, which is pushed further down from there.
      sources.add(filter.getCommand().setSource(source).accept(this));
    }
    return new UnionCommand(sources);
  }


  @NotNull
  private CommandNode handleJoinSearch(@NotNull JoinCommand join, @NotNull SearchCommand search) {
    if (join.usesAliasing()) {
      return handleV2JoinCommand(join, search);
    }

    // normal join command
    return search.setSource(join.setSources(Arrays.asList(join.getLhs().accept(this),
            join.getRhs().accept(this))));
  }

  @NotNull
  private CommandNode handleV2JoinCommand(@NotNull JoinCommand join,
                                          @NotNull IFilteringCommand search) {
    /*
    Iterate over the conjunctions grouping by subject: lhs, rhs, above
    Rename the fields of the lhs and rhs group to not contain alias
    Create search/where commands around each group and apply then
     */
    List<SearchNode> lhsPredicates = new ArrayList<>();
    List<SearchNode> rhsPredicates = new ArrayList<>();
    List<SearchNode> afterPredicates = new ArrayList<>();

    // A search root that is not an AND or OR function is treated as a one-argument AND, and the
    // arguments are sorted one by one.
    Node root = search.getPredicate().getNode();
    SearchFunctionNode original = (root instanceof SearchAndNode || root instanceof SearchOrNode)
            ? (SearchFunctionNode) root : new SearchAndNode((ISearchPredicate) root);

    //Create a new predicate for lhs and rhs and a current one for above
    for (SearchNode predicate: original.getArguments()) {
      Set<String> referenced = referencedBy(predicate);
      // Find out which sides of the join the predicate references
      boolean hasLeft = false;
      boolean hasRight = false;

      for (String field : referenced) {
        if (field.startsWith(join.getLhsAlias() + ".")) {
          hasLeft = true;
        } else if (field.startsWith(join.getRhsAlias() + ".")) {
          hasRight = true;
        } else {
          // A field without an alias prefix keeps the predicate above the join
          hasLeft = true;
          hasRight = true;
        }
      }
      // A predicate goes to one side only when every field it references carries that side's alias
      // prefix. The renamer maps "alias.*" back to "*", so the pushed predicate uses that side's
      // own field names. Predicates that reference both aliases, or neither, stay above the join.
      if (hasLeft && !hasRight) {
        // HACK: tell reverse renamer to rename uses with this prefix in a dumb
        // way
        ReverseRenameVisitor renamer =
                new ReverseRenameVisitor(Collections.singletonList(new RenameNode("*",
                                                                                  join.getLhsAlias() + ".*")));
        lhsPredicates.add((SearchNode) predicate.accept(renamer));
      } else if (hasRight && !hasLeft) {
        // HACK: tell reverse renamer to rename uses with this prefix in a dumb
        // way
        ReverseRenameVisitor renamer =
                new ReverseRenameVisitor(Collections.singletonList(new RenameNode("*",
                                                                                  join.getRhsAlias() + ".*")));
        rhsPredicates.add((SearchNode) predicate.accept(renamer));
      } else {
        afterPredicates.add(predicate);
      }
    }
    // Each group is rebuilt with the original connective, so an AND root yields AND groups and an
    // OR root yields OR groups.
    boolean isAnd = original.getFunction().equals("AND");
    ISearchPredicate lhsPredicate = merge(lhsPredicates, isAnd);
    ISearchPredicate rhsPredicate = merge(rhsPredicates, isAnd);
    ISearchPredicate afterPredicate = merge(afterPredicates, isAnd);

    // In an OR, moving one disjunct below the join would drop rows that match only another
    // disjunct, so the whole original stays above the join unless every disjunct references just
    // one and the same side. Example: a.x=1 OR b.y=2 stays above, while a.x=1 OR a.z=2 moves
    // entirely to the lhs.
    if (!isAnd && (afterPredicate != null || (lhsPredicate != null && rhsPredicate != null))) {
      lhsPredicate = null;
      rhsPredicate = null;
      afterPredicate = original;
    }
    return rebuildJoin(join, lhsPredicate, rhsPredicate, afterPredicate);
  }

  @Nullable
  private static SearchFunctionNode merge(@NotNull List<SearchNode> predicates, boolean asAnd) {
    if (predicates.isEmpty()) {
      return null;
    }
    ISearchPredicate[] args = new ISearchPredicate[predicates.size()];
    for (int i = 0; i < predicates.size(); i++) {
      args[i] = predicates.get(i);
    }
    if (asAnd) {
      return new SearchAndNode(args);
    }
    return new SearchOrNode(args);
  }

  @Nullable
  private static IWherePredicate merge(@Nullable IWherePredicate lhs, @Nullable IWherePredicate rhs) {
    IWherePredicate merged;
    if (lhs == null) {
      merged = rhs;
    } else if (rhs == null) {
      merged = lhs;
    } else {
      merged = lhs.and(rhs);
    }
    return merged;
  }

  @Nullable
  private static ISearchPredicate merge(@Nullable ISearchPredicate lhs,
                              @Nullable ISearchPredicate rhs) {
    ISearchPredicate merged;
    // An AND/OR with no arguments counts as absent, so no empty node is joined in. Example:
    // merge(AND(), x) gives x.
    if (lhs == null || (lhs instanceof SearchFunctionNode
            && ((SearchFunctionNode) lhs).getArguments().isEmpty())) {
      merged = rhs;
    } else if (rhs == null || (rhs instanceof SearchFunctionNode
            && ((SearchFunctionNode) rhs).getArguments().isEmpty())) {
      merged = lhs;
    } else {
      merged = (ISearchPredicate) lhs.and(rhs);
    } return merged;
  }

  @NotNull
  private CommandNode rebuildJoin(@NotNull JoinCommand join,
                                  @Nullable ISearchPredicate lhsPredicate,
                                  @Nullable ISearchPredicate rhsPredicate,
                                  @Nullable ISearchPredicate afterPredicate) {
    CommandNode lhs = join.getLhs();
    CommandNode rhs = join.getRhs();
    if (lhsPredicate != null) {
      lhs = new SearchCommand(lhs, lhsPredicate);
    }
    if (rhsPredicate != null) {
      rhs = new SearchCommand(rhs, rhsPredicate);
    }
    // The sides are visited after wrapping, so the pushed predicates can sink further into each
    // side.
    lhs = lhs.accept(this);
    rhs = rhs.accept(this);
    join = (JoinCommand) join.setSources(Arrays.asList(lhs, rhs));
    if (afterPredicate != null) {
      return new SearchCommand(join, afterPredicate);
    }
    return join;
  }

  @Nullable
  private CommandNode handleRenameFilter(@NotNull RenameCommand rename,
                                         @NotNull IFilteringCommand filtering) {
    // if it's doing selecting by wildcard then we have to jump through hoops
    if (!hasWildcardRenames(rename)) {
      IPredicate filterPredicate = filtering.getPredicate();
      IPredicate modifiedPredicate =
          (IPredicate) filterPredicate.getNode().accept(new ReverseRenameVisitor(rename.getRenames()));

      CommandNode renameSource;
      // The rewritten predicate's type decides whether a search or a where is rebuilt.
      if (modifiedPredicate instanceof ISearchPredicate) {
        renameSource = new SearchCommand(rename.getSource(), modifiedPredicate).accept(this);
      } else {
        renameSource = new WhereCommand(rename.getSource(), modifiedPredicate).accept(this);
      }
      return rename.setSource(renameSource);
    }
    return filtering.getCommand().setSource(rename.accept(this));
  }

  private static boolean hasWildcardRenames(@NotNull RenameCommand command) {
    for (RenameNode rename : command.getRenames()) {
      if (rename.getFieldName().contains("*")) {
        return true;
      }
    }
    return false;
  }

  private static CommandNode handleWhereWhere(@NotNull WhereCommand source,
                                              @NotNull IFilteringCommand current) {
    IPredicate lhs = (IWherePredicate) source.getPredicate().getNode();
    IPredicate rhs = (IWherePredicate) current.getPredicate().getNode();
    // Two wheres become one AND over the lower where's source. The result is not visited again
    // here.
    IPredicate merged = lhs.and(rhs);
    return new WhereCommand(source.getSource(), merged);
  }

  @Nullable
  private CommandNode handleWhereSearch(@NotNull WhereCommand where,
                                        @NotNull SearchCommand search) {
    // After the swap the search sits below the where, and visiting the where lets it meet a search
    // source there.
    return swap(where, search).accept(this);
  }

  @Nullable
  private CommandNode handleSearchWhere(@NotNull SearchCommand search,
                                        @NotNull WhereCommand where) {
    WhereToSearchRewriter rewriter = new WhereToSearchRewriter();
    IPredicate original = where.getPredicate();
    IPredicate pushable = null;
    IPredicate nonPushable = null;
    if (original instanceof AndNode) {
      for (TypeNode arg : ((FunctionNode)original).getArguments()) {
        IPredicate origPredicate = (IPredicate) arg;
        IPredicate convPredicate = (IPredicate) arg.accept(rewriter);
        // The rewriter hands back the same instance when it cannot convert a conjunct. Such
        // conjuncts stay in a where above the search, and converted ones join the search
        // predicate.
        if (convPredicate == arg) {
          // If the node didn't change during the conversion push it to the whereFunction
          if (nonPushable == null) {
            nonPushable = new AndNode(Collections.emptyList());
          }
          nonPushable = nonPushable.and(origPredicate);
        } else {
          if (pushable == null) {
            pushable = new SearchAndNode();
          }
          pushable = pushable.and(convPredicate);
        }
      }
    } else {
      pushable = (IPredicate) original.getNode().accept(rewriter);
      // A non-AND predicate either converts whole, leaving nothing behind, or not at all, in which
      // case all of it stays in the where.
      nonPushable = (pushable == original) ? original : null;
    }

    // We couldn't optimize anything, set the source to the search command and call ourselves again
    if (pushable == null || pushable == original) {
      return where.setSource(search.accept(this));
    }

    IPredicate searchPredicate = search.getPredicate().and(pushable);
    // A generating search has no source to descend into. Otherwise the merged search is rebuilt on
    // the old source and visited again, so it can keep moving down.
    CommandNode cursor =  (search.isGenerating()) ?
        new SearchCommand(searchPredicate) : new SearchCommand(search.getSource(), searchPredicate).accept(this);

    // Build up a new source
    if (nonPushable != null) {
      cursor = new WhereCommand(cursor, nonPushable);
    }

    return cursor;
  }

  private static CommandNode handleSearchSearch(@NotNull SearchCommand source,
                                                @NotNull SearchCommand current) {
    ISearchPredicate merged = merge(source.getPredicate(), current.getPredicate());
    if (source.getCommandSourceKind() == CommandSourceKind.GENERATING) {
      return new SearchCommand(merged);
    }
    return new SearchCommand(source.getSource(), merged);
  }

  private static CommandNode handleFromWhere(@NotNull FromCommand from,
                                             @NotNull WhereCommand where) {
    // Make sure we don't have any non-pushable parts by checking for parts that would prevent
    // pushing down this predicate
    if (from.getGroupBy().isEmpty() && from.getSelect().isEmpty()) {
      IWherePredicate toPush = (IWherePredicate) where.getPredicate();
      IWherePredicate root = from.getWhere();

      // Merge the root where predicate
      IWherePredicate merged = merge(root, toPush);
      return new FromCommand(from.getDataset(), merged, null, null, from.getOrderBy());
    }
    return where;
  }

  @Nullable
  private CommandNode handleCommandFilter(@NotNull CommandNode source,
                                          @NotNull IFilteringCommand filter) {
    CommandNode current = filter.getCommand();
    boolean isSearch = filter instanceof SearchCommand;

    // This code allows us to move the filter before the source if the source is an SP stream
    // with a single source.
    if (source.getCommandType() == CommandType.SP_STREAM && source.isSingleSourced()) {
      Set<String> modified = modifiedBy(source);

      // Gather all the predicates into an ordered list
      IPredicate original = filter.getPredicate();
      Collection<IPredicate> predicates = new ArrayList<>();
      if (original instanceof AndNode) {
        for (TypeNode t : ((FunctionNode)original).getArguments()) {
          predicates.add((IPredicate)t);
        }
      } else if (original instanceof SearchAndNode) {
        predicates.addAll(((SearchFunctionNode) original).getArguments());
      } else {
        // An OR root is kept whole, because splitting its disjuncts would change its meaning. Any
        // other non-AND root is also kept whole as a single predicate.
        if (original != null) {
          predicates.add(original);
        } else {
          throw new IllegalStateException("Encountered an unexpected predicate type");
        }
      }

      IPredicate before = null;
      IPredicate after = null;
      // Place each predicate in either the before or after bucket based on whether they had
      // references in common with modified fields
      for (IPredicate predicate : predicates) {
        // A predicate moves before the source only when it shares no field with the source's
        // modified set. Example: if the source modifies {x}, y>3 moves before and x>3 stays after.
        if (canPush(modified, referencedBy(predicate.getNode()))) {
          before = before == null ? predicate : before.and(predicate);
        } else {
          after = after == null ? predicate : after.and(predicate);
        }
      }

      // TODO: come up with a better way to do this
      // A bunch of conditional logic to create, append, and update nodes.
      if (before == null) {
        // Nothing can be moved up. So just recur.
        return current.setSource(source.accept(this));
      } else if (after == null) {
       // Everything can be optimized, so we move the source after the filter and return the filter
        return swap(source, current).accept(this);
      } else {
        CommandNode cursor = null;
        if (isSearch) {
          // The movable predicates go under the source and the rest stay above it. The source is
          // visited again with its new input.
          cursor = new SearchCommand(source.getSource(), before);
          cursor = source.setSource(cursor).accept(this);
          cursor = new SearchCommand(cursor, after);
        } else {
          cursor = new WhereCommand(source.getSource(), before);
          cursor = source.setSource(cursor).accept(this);
          cursor = new WhereCommand(cursor, after);
        }
        return cursor;
      }
    }

    // We would like to optimize this, but now is not the time
    return current.setSource(source.accept(this));
  }

  private static boolean canPush(@NotNull Set<String> modifiedFields,
                          @NotNull Collection<String> referencedFields) {

    // A "*" in the modified set means the source may change any field. Any predicate that
    // references a field must stay after it, and only a predicate with no references can still
    // move.
    if (modifiedFields.contains("*") && !referencedFields.isEmpty()) {
      return false;
    }
    // Retaining on a copy leaves the source's own modified set untouched.
    Set<String> copy = clone(modifiedFields);
    // This keeps any element that is in both sets
    copy.retainAll(referencedFields);
    // so this part should have nothing if there is no intersection
    return copy.isEmpty();
  }

  @Nullable
  private static Set<String> referencedBy(@NotNull Node node) {
    return node.accept(new ReferencedFieldsVisitor());
  }

  private static Set<String> modifiedBy(@NotNull CommandNode node) {
    return node.getFieldsAndProperties().getModified();
  }

  // TODO: move to a real location
  private static Set<String> clone(@NotNull Set<String> original) {
    return new HashSet<>(original);
  }

  @Nullable
  private static CommandNode swap(@NotNull CommandNode first, @NotNull CommandNode second) {
    // assert that first and second are valid
    if (!(first.isSingleSourced() && second.isSingleSourced() && second.getSource() == first)) {
      throw new IllegalStateException("Can't swap commands. They both need the same number of sources"
              + " and first must be the source of second already.");
    }
    return first.setSource(second.setSource(first.getSource()));
  }

}
