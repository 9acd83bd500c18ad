/*
 * Represents a join of two command pipelines as an immutable AST node: the left and right inputs
 * are its two sources, alongside the join conditions, join type, flags, a non-negative max and the
 * two side aliases. All six constructors chain into the twelve-argument one. That constructor
 * passes the sources and join properties to CommandNode, checks its arguments, reorders each
 * condition against the right alias, and then validates conditions when aliasing is in use.
 * setSources, setSource and rewrite never mutate; they build a new instance through that same
 * constructor, so the checks and reordering run again on every copy.
 */
package com.splunk.commons.ast.nodes.commands;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.Arrays.asList;
import static java.util.Collections.unmodifiableList;

import com.google.common.collect.MoreCollectors;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class JoinCommand extends CommandNode {
  public static final boolean DEFAULT_USETIME = true;
  public static final boolean DEFAULT_EARLIER = true;
  public static final boolean DEFAULT_OVERWRITE = true;
  public static final boolean DEFAULT_QUALIFY_INTERNAL_FIELDS = false;
  public static final int DEFAULT_MAX_JOIN_CARDINALITY = 1;
  public static final String DEFAULT_ALIAS = "";
  public static final JoinType DEFAULT_JOIN_TYPE = JoinType.INNER;

  private final String lhsAlias;
  private final String rhsAlias;
  private final JoinType joinType;

  /**
   * Holds the conditions after reordering against rhsAlias, wrapped read-only; getConditions hands
   * out this same list.
   */
  private final List<JoinCondition> conditions;
  private final boolean usetime;
  private final boolean earlier;
  private final boolean overwrite;
  private final boolean qualifyLhsInternalFields;
  /**
   * Kept apart from the left flag, although the eleven-argument constructor fills both from one
   * value.
   */
  private final boolean qualifyRhsInternalFields;
  private final int max;

  public JoinCommand(
      @NotNull CommandNode left, @NotNull CommandNode right, @NotNull Collection<String> joinFields) {
    // Each field name becomes a condition that compares one FieldNode with itself, and both
    // aliases take DEFAULT_ALIAS, so usesAliasing is false and validateConditions returns at once.
    this(left, right, joinFields, DEFAULT_JOIN_TYPE, DEFAULT_USETIME, DEFAULT_EARLIER, DEFAULT_OVERWRITE, DEFAULT_MAX_JOIN_CARDINALITY);
  }

  // alias constructor
  public JoinCommand(
      @NotNull CommandNode left,
      @NotNull CommandNode right,
      @NotNull Collection<String> joinFields,
      JoinType joinType,
      @NotNull String lhsAlias,
      @NotNull String rhsAlias) {
    this(left, right, convertToJoinCondition(joinFields), joinType, DEFAULT_USETIME, DEFAULT_EARLIER, DEFAULT_OVERWRITE, false, DEFAULT_MAX_JOIN_CARDINALITY, lhsAlias, rhsAlias);
  }

  public JoinCommand(
      @NotNull CommandNode left,
      @NotNull CommandNode right,
      @NotNull Collection<String> joinFields,
      JoinType joinType,
      boolean usetime,
      boolean earlier,
      boolean overwrite,
      int max) {
    this(left, right, convertToJoinCondition(joinFields), joinType, usetime, earlier, overwrite,  DEFAULT_QUALIFY_INTERNAL_FIELDS, max, DEFAULT_ALIAS, DEFAULT_ALIAS);
  }

  // alias constructor
  public JoinCommand(
      @NotNull CommandNode left,
      @NotNull CommandNode right,
      @NotNull List<JoinCondition> conditions,
      @NotNull String lhsAlias,
      @NotNull String rhsAlias) {
    this(left, right, conditions, DEFAULT_JOIN_TYPE, DEFAULT_USETIME, DEFAULT_EARLIER, DEFAULT_OVERWRITE, DEFAULT_QUALIFY_INTERNAL_FIELDS, DEFAULT_MAX_JOIN_CARDINALITY, lhsAlias, rhsAlias);
  }

  public JoinCommand(
      @NotNull CommandNode left,
      @NotNull CommandNode right,
      @NotNull List<JoinCondition> conditions,
      JoinType joinType, 
      boolean usetime, 
      boolean earlier, 
      boolean overwrite,
      boolean qualifyInternalFields,
      int max,
      String lhsAlias, 
      String rhsAlias) {
    // Passes the single qualifyInternalFields value as both the left and the right flag.
    this(left, right, conditions, joinType, usetime, earlier, overwrite, qualifyInternalFields, qualifyInternalFields, max, lhsAlias, rhsAlias);
  }

  public JoinCommand(
      @NotNull CommandNode left,
      @NotNull CommandNode right,
      @NotNull List<JoinCondition> conditions,
      JoinType joinType, 
      boolean usetime, 
      boolean earlier, 
      boolean overwrite,
      boolean qualifyLhsInternalFields,
      boolean qualifyRhsInternalFields,
      int max,
      String lhsAlias, 
      String rhsAlias) {
    // The sources list is built in the order left, right, because getLhs and getRhs later read
    // indexes 0 and 1.
    super(
        asList(left, right),
        "join",
        CommandType.SP_STATEFUL,
        new FieldsAndProperties()
            .join(joinType, conditions, overwrite, lhsAlias, rhsAlias)
            .toList());

    checkNotNull(left);
    checkNotNull(right);
    MorePreconditions.checkCollectionItemsNotNull(conditions);
    checkNotNull(lhsAlias);
    checkNotNull(rhsAlias);
    // A max of 0 passes, while -1 makes Guava's checkArgument throw IllegalArgumentException with
    // this message.
    checkArgument(max >= 0, "Max must be non-negative.");

    this.joinType = joinType;
    // With rhsAlias "r", a condition l.id = r.id stays as it is, and r.id = l.id is swapped to
    // l.id = r.id by normalize. When rhsAlias is empty, the list is kept without that step.
    this.conditions = unmodifiableList(rhsAlias.isEmpty()
        ? conditions
        : conditions.stream().map(jc -> jc.normalize(rhsAlias)).collect(Collectors.toList()));
    this.usetime = usetime;
    this.earlier = earlier;
    this.overwrite = overwrite;
    this.max = max;
    this.lhsAlias = lhsAlias;
    this.rhsAlias = rhsAlias;
    this.qualifyLhsInternalFields = qualifyLhsInternalFields;
    this.qualifyRhsInternalFields = qualifyRhsInternalFields;

    // Must run last, because it reads the conditions and aliases assigned above.
    validateConditions();
  }

  /**
   * Only checks when aliasing is in use. Take aliases "l" and "r": l.id = r.id passes, l.id = l.id
   * throws for a duplicated alias, and x.id = r.id throws because x is not an alias. Unqualified
   * or multi-step fields also throw.
   */
  private void validateConditions() {
    if (!usesAliasing()) return;

    List<String> aliases = asList(lhsAlias, rhsAlias);

    conditions.forEach(jc -> {
      FieldNode lhs = jc.getLhs();
      FieldNode rhs = jc.getRhs();
      validateFieldPath(lhs);
      validateFieldPath(rhs);

      String conditionLhsAlias = getJoinAlias(lhs);
      String conditionRhsAlias = getJoinAlias(rhs);
      if (conditionLhsAlias.equals(conditionRhsAlias)) {
        throw new IllegalStateException(
            String.format("Duplicated alias '%s' in join condition.", conditionLhsAlias));
      }

      validateConditionAlias(aliases, conditionLhsAlias);
      validateConditionAlias(aliases, conditionRhsAlias);
    });
  }

  private static void validateFieldPath(FieldNode fieldNode) {
    // A field must have exactly one navigation step. The message renders the offending field with
    // SplV2Formatter.
    if (fieldNode.getNavigationPath().size() != 1) {
      throw new IllegalStateException(
          String.format("Join condition field '%s' is invalid.", fieldNode.accept(new SplV2Formatter())));
    }
  }

  private static void validateConditionAlias(Collection<String> aliases, String conditionAlias) {
    // If either join alias equals DEFAULT_ALIAS, the alias list contains it and any condition
    // alias is accepted.
    if (!aliases.contains(conditionAlias) && !aliases.contains(DEFAULT_ALIAS)) {
      throw new IllegalStateException(String.format("Join condition alias '%s' not found.", conditionAlias));
    }
  }

  private static String getJoinAlias(FieldNode fieldNode) {
    // A field with no source cannot be tied to a side, so it is reported as ambiguous.
    if (fieldNode.getSource() == null) {
      throw new IllegalStateException(
          String.format("Join condition field '%s' is ambiguous.", fieldNode.getFieldName()));
    }
    // Guava's onlyElement throws if the source path is empty or has more than one element, so a
    // valid alias is a one-segment path.
    return fieldNode.getSource().getPath().stream().collect(MoreCollectors.onlyElement());
  }

  public static boolean usesAliasing(@NotNull JoinCommand join) {
    checkNotNull(join);

    return usesAliasing(join.conditions, join.lhsAlias, join.rhsAlias);
  }

  /**
   * Returns true as soon as one condition compares two unequal fields. Otherwise it returns true
   * only when the two aliases differ. For example, conditions host = host with aliases "" and ""
   * give false.
   */
  public static boolean usesAliasing(@NotNull Iterable<JoinCondition> conditions, @NotNull String lhsAlias, String rhsAlias) {
    for (JoinCondition joinCondition : conditions) {
      if (!joinCondition.getLhs().equals(joinCondition.getRhs())) {
        // at least one condition uses distinct fields
        return true;
      }
    }

    return !lhsAlias.equals(rhsAlias);
  }

  public boolean usesAliasing() {
    return usesAliasing(this);
  }

  private static List<JoinCondition> convertToJoinCondition(Collection<String> fields) {
    return fields.stream()
        .map(f -> {
          FieldNode fieldNode = new FieldNode(f);
          return new JoinCondition(fieldNode, fieldNode);
        })
        .collect(Collectors.toList());
  }

  public CommandNode getLhs() {
    // Index 0 is the left input, matching the order given to super in the constructor.
    return getSources().get(0);
  }

  public CommandNode getRhs() {
    return getSources().get(1);
  }

  public JoinType getJoinType() {
    return joinType;
  }

  @NotNull
  public List<JoinCondition> getConditions() {
    return conditions;
  }

  public boolean isUsetime() {
    return usetime;
  }

  public boolean isEarlier() {
    return earlier;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  public boolean qualifyLhsInternalFields() {
    return qualifyLhsInternalFields;
  }

  public boolean qualifyRhsInternalFields() {
    return qualifyRhsInternalFields;
  }

  public int getMax() {
    return max;
  }

  @NotNull
  public String getLhsAlias() {
    return lhsAlias;
  }

  @NotNull
  public String getRhsAlias() {
    return rhsAlias;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode setSources(List<CommandNode> sources) {
    // A join needs exactly two sources; any other count throws IllegalArgumentException.
    checkArgument(sources.size() == 2);

    return new JoinCommand(sources.get(0), sources.get(1), conditions, joinType, usetime, earlier, overwrite, qualifyLhsInternalFields, qualifyRhsInternalFields, max, lhsAlias, rhsAlias);
  }

  @Override
  @NotNull
  public CommandNode setSource(@NotNull CommandNode source) {
    // Replaces only the left input and keeps the current right source.
    return new JoinCommand(source, getSources().get(1), conditions, joinType, usetime, earlier, overwrite, qualifyLhsInternalFields, qualifyRhsInternalFields, max, lhsAlias, rhsAlias);
  }

  @Override
  public void setRequiredFields(Set<String> requiredFields) {
    // Adds the name of each referenced field property to the caller's set and never removes
    // entries, so the set accumulates across calls.
    for (FieldProperties fp : getFieldProperties()) {
      if (fp.getReferenced()) {
        requiredFields.add(fp.getName());
      }
    }
  }

  @Override
  @NotNull
  public CommandNode rewrite(TreeRewriter treeRewriter) {

    // rewrite left and right
    List<CommandNode> sources = getSources();
    CommandNode left = sources.get(0);
    CommandNode right = sources.get(1);
    // Both inputs are rewritten before the conditions, and the results are cast back to
    // CommandNode.
    CommandNode newLeft = (CommandNode) left.accept(treeRewriter);
    CommandNode newRight = (CommandNode) right.accept(treeRewriter);

    // rewrite join conditions
    List<JoinCondition> newConditions = treeRewriter.rewriteNodes(conditions);

    // return new node if anything changed otherwise return this
    if (newLeft == left && newRight == right && newConditions == conditions) return this;
    return new JoinCommand(
        newLeft, newRight, newConditions, joinType, usetime, earlier, overwrite, qualifyLhsInternalFields, qualifyRhsInternalFields, max, lhsAlias, rhsAlias);
  }
}
