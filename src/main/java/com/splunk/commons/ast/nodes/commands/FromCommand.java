package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.visitors.FromCommandAnalyzer;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeSearch;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
  Represents an initial dataset SplV2 expression
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class FromCommand extends CommandNode {
    /**
     * A limit of 0 is the default and means unlimited. Negative limits and offsets are rejected in
     * the constructor.
     */
    public static final int DEFAULT_LIMIT = 0;  // 0 means no limit
    public static final int DEFAULT_OFFSET = 0;
    public static final boolean DEFAULT_DISTINCT = false;
    @NotNull
    private final AbstractDataset dataset;
    @NotNull
    private final List<JoinClause> joins;
    @Nullable
    private final IWherePredicate where;
    @Nullable
    private final IWherePredicate having;
    @NotNull
    private final List<IGroupBy> groupBy;
    @NotNull
    private final List<ISelection> select;
    @NotNull
    private final List<IOrdering> orderBy;
    private final int limit;
    private final int offset;
    private final boolean distinct;

    public FromCommand(@NotNull AbstractDataset dataset) {
        this(dataset, null, null, null, null, null, null, 0, 0, DEFAULT_DISTINCT);
    }

    public FromCommand(@NotNull AbstractDataset dataset, IWherePredicate where) {
        this(dataset, null, where, null, null, null, null, 0, 0, DEFAULT_DISTINCT);
    }

    public FromCommand(@NotNull AbstractDataset dataset, List<ISelection> select) {
        this(dataset, null, null, null, select, null, null, 0, 0, DEFAULT_DISTINCT);
    }

    public FromCommand(@NotNull AbstractDataset dataset, List<IOrdering> orderby, int limit) {
        this(dataset, null, null, null, null, null, orderby, limit, 0, DEFAULT_DISTINCT);
    }

    public FromCommand(@NotNull AbstractDataset dataset, IWherePredicate where, List<ISelection> select) {
        this(dataset, null, where, null, select, null, null, 0, 0, DEFAULT_DISTINCT);
    }

    public FromCommand(@NotNull AbstractDataset dataset, IWherePredicate where, List<IGroupBy> groupBy, List<ISelection> select, List<IOrdering> orderings) {
        this(dataset, null, where, groupBy, select, null, orderings, 0, 0, DEFAULT_DISTINCT);
    }

    /**
     * @param dataset  the dataset to start the query from
     * @param joins    Optional. A list of join information that should be applied to the source dataset in order
     * @param where    Optional. A predicate that can be used to filter the source events from {@code dataset}
     * @param groupBy  Optional. A list of group by fields that should be applied to the event set
     * @param select   Optional. A list of fields to select (project) from the grouped data
     * @param having   Optional. A predicate that can be used to filter the grouped data from {@code groupBy}
     * @param orderBy  Optional. A list of OrderByFieldNodes that may be applied to the grouped data
     * @param limit    Optional. How many items to limit the output of this stage to
     */
    public FromCommand(@NotNull AbstractDataset dataset,
                       @Nullable List<JoinClause> joins,
                       @Nullable IWherePredicate where,
                       @Nullable List<IGroupBy> groupBy,
                       @Nullable List<ISelection> select,
                       @Nullable IWherePredicate having,
                       @Nullable List<IOrdering> orderBy,
                       int limit,
                       int offset,
                       boolean distinct) {
        // Only where, groupBy, select and orderBy feed the base class field and property list.
        // joins and having are not included. This call must come before the null and range checks
        // because Java requires super first.
        super("from",
                CommandType.SP_EVENTS,
                new FromCommandFieldsAndProperties()
                        .from(where, groupBy, select, orderBy)
                        .toList()
        );

        Preconditions.checkNotNull(dataset);

        Preconditions.checkArgument(limit >= 0, "The LIMIT must be 0 or more.");
        Preconditions.checkArgument(offset >= 0, "The OFFSET must be 0 or more.");

        this.dataset = dataset;
        this.where = where;
        this.having = having;
        // Null lists become empty lists, so the list getters never return null. The wrappers are
        // read-only views over the caller's lists, not copies.
        this.joins = (joins != null) ? Collections.unmodifiableList(joins) : Collections.emptyList();
        this.orderBy = (orderBy != null) ? Collections.unmodifiableList(orderBy) : Collections.emptyList();
        this.select = (select != null) ? Collections.unmodifiableList(select) : Collections.emptyList();
        this.groupBy = (groupBy != null) ? Collections.unmodifiableList(groupBy) : Collections.emptyList();
        this.limit = limit;
        this.offset = offset;
        this.distinct = distinct;

        // The analyzer is given this instance, so it is created only after every field has been
        // assigned. The checks below run in a fixed order, and the first failing one determines
        // which exception and message the caller sees.
        final FromCommandAnalyzer fromCommandAnalyzer = new FromCommandAnalyzer(this);
        validateDistinct();
        validateDatasetAliasUsage(fromCommandAnalyzer);
        validateJoins();
        validateHaving();
        validateProjection(fromCommandAnalyzer);
        validateOrderingsWhenGroupBy();
    }

    /**
     * When using a SELECT DISTINCT, at least one selection expression must be specified and the star expression cannot be used.
     */
    private void validateDistinct() {
        // DISTINCT needs at least one explicit selection and no '*'. An empty SELECT list is
        // rejected here because it means select-all.
        if (distinct && (select.isEmpty() || select.stream().anyMatch(s -> s instanceof StarNode))) {
            throw new IllegalArgumentException("When using SELECT DISTINCT, at least one selection expression must be specified and '*' cannot be used.");
        }
    }

    /**
     * Validates that code does not violate some dataset aliasing constraints. Specifically,
     * <ul>
     *     <li>Can't ORDER BY an aliased dataset field.</li>
     *     <li>Can't SELECT DISTINCT an aliased dataset field.</li>
     *     <li>Can't GROUP BY an aliased dataset field.</li>
     * </ul>
     */
    private void validateDatasetAliasUsage(FromCommandAnalyzer fromCommandAnalyzer) {
        // Can't SELECT DISTINCT an aliased dataset field
        if (distinct) {
            // Under DISTINCT, any complex (aliased dataset) field reported by the analyzer is
            // rejected. Only the first one is named in the message.
            final Optional<FieldNode> maybeComplexField = fromCommandAnalyzer.getReferencedComplexFields()
                    .stream()
                    .findFirst();
            if (maybeComplexField.isPresent()) {
                throw new IllegalStateException(String.format("Can't SELECT DISTINCT when selecting aliased dataset field '%s'.", maybeComplexField.get()));
            }
        }

        // Can't use aliased dataset field in WHERE predicate
        final List<String> scopes = getScopes();
        if (where != null) {
            final List<FieldNode> fields = TreeSearch.findAllOfType(where.getTypeNode(), FieldNode.class);
            for (FieldNode fieldNode : fields) {
                if (scopes.contains(fieldNode.getFieldName())) {
                    throw new IllegalStateException(String.format("Aliased dataset field '%s' is not valid in WHERE predicate.", fieldNode));
                }
            }
        }

        // Can't use aliased dataset field in HAVING predicate
        if (having != null) {
            final List<FieldNode> fields = TreeSearch.findAllOfType(having.getTypeNode(), FieldNode.class);
            for (FieldNode fieldNode : fields) {
                if (scopes.contains(fieldNode.getFieldName())) {
                    throw new IllegalStateException(String.format("Aliased dataset field '%s' is not valid in HAVING predicate.", fieldNode));
                }
            }
        }

        // Can't ORDER BY an aliased dataset field
        final Optional<IOrdering> badOrdering = orderBy
                .stream()
                .filter(o -> scopes.contains(o.getField().getFieldName()))
                .findFirst();
        if (badOrdering.isPresent()) {
            throw new IllegalStateException(String.format("Can't ORDER BY aliased dataset field '%s'.", badOrdering.get().getField()));
        }

        // Can't GROUP BY aliased dataset field
        final Optional<IGroupBy> badGroupBy = groupBy
                .stream()
                .filter(gb -> scopes.contains(gb.getByName()))
                .findFirst();
        if (badGroupBy.isPresent()) {
            throw new IllegalStateException(String.format("Can't GROUP BY aliased dataset field '%s'.", badGroupBy.get().getByName()));
        }
    }

    /**
     * - Each join condition must reference the target dataset binding, and another dataset binding
     * - Each dataset context can only be joined once
     * - Each referenced dataset must be already bound
     */
    private void validateJoins() {
        // The set starts with the main dataset alias. Each join adds its own alias before its
        // conditions are checked. A condition may therefore name the main alias, any earlier join
        // alias, or the alias being joined, but never a later join.
        Collection<String> aliases = new HashSet<>();
        if (dataset.getAlias() != null) {
            aliases.add(dataset.getAlias());
        }

        joins.forEach(j -> {
            final String datasetAlias = j.getDataset().getAlias();

            // Target alias has not been specified more than once
            if (!aliases.add(j.getDataset().getAlias())) {
                throw new IllegalStateException(String.format("Dataset alias '%s' specified more than once.", datasetAlias));
            }

            j.getConditions().forEach(jc -> {
                final String lhsAlias = getJoinAlias(jc.getLhs());
                final String rhsAlias = getJoinAlias(jc.getRhs());

                // One of the two sides of the join condition references the target binding alias
                if (!lhsAlias.equals(datasetAlias) && !rhsAlias.equals(datasetAlias)) {
                    throw new IllegalStateException(String.format("Target alias '%s' not found in join condition '%s'.",
                            datasetAlias, jc.accept(new SplV2Formatter())));
                }

                // Aliases on each field differ
                if (lhsAlias.equals(rhsAlias)) {
                    throw new IllegalStateException(String.format("Duplicated alias '%s' in join condition.", lhsAlias));
                }

                // Dataset aliases are already bound
                if (!aliases.contains(lhsAlias)) {
                    throw new IllegalStateException(String.format("Dataset with alias '%s' not found.", lhsAlias));
                }
                if (!aliases.contains(rhsAlias)) {
                    throw new IllegalStateException(String.format("Dataset with alias '%s' not found.", rhsAlias));
                }
            });
        });
    }

    /**
     * Extracts the alias of a field that is not a simple field (not a column).
     */
    private static String getJoinAlias(FieldNode fieldNode) {
        // A join field without a source has no dataset qualifier. Its dataset cannot be
        // determined, so it is reported as ambiguous.
        if (fieldNode.getSource() == null) {
            throw new IllegalStateException(String.format("Join condition field '%s' is ambiguous.", fieldNode.getFieldName()));
        }
        final List<String> path = fieldNode.getSource().getPath();
        // Only a single-segment source path is accepted. That one segment is taken as the dataset
        // alias.
        if (path.size() > 1) {
            throw new IllegalStateException(String.format("Join condition field '%s' is invalid.",
                    fieldNode.toSimpleField().getFieldName()));
        }
        return path.get(0);
    }

    private void validateHaving() {
        // HAVING filters selected output, so it is rejected when SELECT is empty.
        if (having != null && select.isEmpty()) {
            throw new IllegalArgumentException("When specifying a HAVING clause, you must also specify a SELECT clause.");
        }
    }

    /**
     * Validates that:
     * <ul>
     *     <li>Projection does not contain boolean type expressions.</li>
     *     <li>If there is no GROUP BY clause, aggregate function calls cannot be combined with plain field references.</li>
     *     <li>With a GROUP BY clause, the SELECT clause must contain at least one aggregate function call.</li>
     *     <li>All expressions used in the SELECT clause must appear in the GROUP BY clause (unless they appear within an aggregate function call).</li>
     * </ul>
     */
    private void validateProjection(FromCommandAnalyzer fromCommandAnalyzer) {
        // Invalid boolean projection expressions.
        select.forEach(s -> {
            // Boolean-typed selections such as a comparison are rejected whether or not GROUP BY
            // is present.
            if (s.getExpression().isBooleanType()) {
                throw new IllegalStateException(String.format("Unsupported boolean projection expression: '%s'.", s.getTypeNode().accept(new SplV2Formatter())));
            }
        });

        // Without GROUP BY, a SELECT may hold only plain fields or only aggregates. Mixing them
        // (an aggregate plus any simple field) is rejected.
        if (groupBy.isEmpty()) {
            if (!fromCommandAnalyzer.getAggregateFunctions().isEmpty()) {
                final Optional<FieldNode> maybeFieldNode = fromCommandAnalyzer.getReferencedSimpleFields()
                        .stream()
                        .findFirst();
                if (maybeFieldNode.isPresent()) {
                    throw new IllegalArgumentException(String.format("The expression '%s' must appear in the GROUP BY clause.", maybeFieldNode.get()));
                }
            }

            return;
        }

        // At least one aggregate function call in the SELECT clause
        if (isProjectionGroupingReady(select)) {
            throw new IllegalArgumentException("When specifying a GROUP BY clause, the SELECT clause must contain at least one aggregate function call.");
        }

        // All expressions used in the SELECT clause must appear in the GROUP BY clause
        if (!fromCommandAnalyzer.getAggregateFunctions().isEmpty()) {
            for (FieldNode fieldNode : fromCommandAnalyzer.getReferencedSimpleFields()) {
                // Allow referenced ByFields in a SELECT projection without aggregation
                if (groupBy.stream().noneMatch(gb -> {
                    if (gb.equals(fieldNode)) {
                        return true;
                    }

                    if (gb instanceof BinNode) {
                        final BinNode binNode = (BinNode) gb;
                        return binNode.getField().equals(fieldNode);
                    }

                    return false;
                })) {
                    throw new IllegalArgumentException(String.format("The expression '%s' must appear in the GROUP BY clause.", fieldNode.getExpression()));
                }
            }
        }

    }

    /**
     * When using a GROUP BY clause, order by clause can only use fields that exist in the select or by clauses.
     */
    private void validateOrderingsWhenGroupBy() {
        if (!groupBy.isEmpty()) {
            for (IOrdering ordering : orderBy) {
                // ORDER BY field must appear in SELECT or BY clause
                if (select.stream().noneMatch(s -> s.getOutputField().equals(ordering.getField()))
                        && groupBy.stream().noneMatch(gb -> gb.getByName().equals(ordering.getField().getFieldName()))) {
                    throw new IllegalArgumentException(String.format("The ORDER BY expression '%s' must appear in either the GROUP BY clause, or the SELECT clause.", ordering.getField()));
                }
            }
        }
    }

    @Override
    @NotNull
    public AbstractDataset getDataset() {
        return dataset;
    }

    @NotNull
    public List<JoinClause> getJoins() {
        return joins;
    }

    @Nullable
    public IWherePredicate getWhere() {
        return where;
    }

    @NotNull
    public List<IGroupBy> getGroupBy() {
        return groupBy;
    }

    @NotNull
    public List<ISelection> getSelect() {
        return select;
    }

    public boolean getDistinct() {
        return distinct;
    }

    @Nullable
    public IWherePredicate getHaving() {
        return having;
    }

    @NotNull
    public List<IOrdering> getOrderBy() {
        return orderBy;
    }

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The main alias comes first if present, then one entry per join in join order. These names
     * are the ones field references may not use.
     */
    public List<String> getScopes() {
        final List<String> scopes = new ArrayList<>();
        if (dataset.getAlias() != null) {
            scopes.add(dataset.getAlias());
        }
        joins.forEach(j -> scopes.add(j.getDataset().getAlias()));
        return scopes;
    }

    public boolean isValidSpl() {
        return isSupportedByV1() || isSupportedBySSC();
    }

    /**
     * Shorthand applies only when nothing beyond the dataset is set. limit and offset must be 0
     * and DISTINCT off.
     */
    public boolean supportsShorthand() {
        return where == null && joins.isEmpty()
                && select.isEmpty() && groupBy.isEmpty() && having == null && orderBy.isEmpty()
                && limit == 0 && offset == 0
                && !distinct;
    }

    /**
     * Util to check if projection expressions can be grouped or not. True if all selection fields do not contains function nodes.
     * @param projections SELECT selection fields
     * @return true if it is a grouping ready projection
     */
    public static boolean isProjectionGroupingReady(List<ISelection> projections) {
        // Empty input returns true, since noneMatch holds on an empty stream.
        return projections.stream().noneMatch(s -> s.getExpression() instanceof FunctionNode);
    }

    private boolean isSupportedByV1() {
        return dataset.isSupportedByV1()
                && supportsShorthand();
    }

    private boolean isSupportedBySSC() {
        return dataset.isSupportedBySSC();
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        dataset.accept(treeTraverser);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        AbstractDataset newDataset = ((AbstractDataset) dataset.accept(treeRewriter));
        List<JoinClause> newJoins = treeRewriter.rewriteNodes(joins);
        IWherePredicate newWhere = where == null ? null : ((IWherePredicate) where.getNode().accept(treeRewriter));
        IWherePredicate newHaving = having == null ? null : ((IWherePredicate) having.getNode().accept(treeRewriter));
        List<IGroupBy> newGroupBys = treeRewriter.rewriteExpressions(groupBy);
        List<ISelection> newSelections = treeRewriter.rewriteExpressions(select);
        List<IOrdering> newOrderings = treeRewriter.rewriteExpressions(orderBy);

        // Reference comparison relies on the rewriter handing back the same instance for unchanged
        // parts. If nothing changed, this node is reused and constructor validation is not rerun.
        // limit, offset and distinct are never rewritten.
        if (dataset == newDataset
                && joins == newJoins
                && where == newWhere
                && groupBy == newGroupBys
                && select == newSelections
                && having == newHaving
                && orderBy == newOrderings) {
            return this;
        }

        // Building a new node reruns every constructor check, so a rewrite that produces an
        // invalid combination throws here.
        return new FromCommand(newDataset, newJoins, newWhere, newGroupBys, newSelections, newHaving, newOrderings, limit, offset, distinct);
    }

    public FromCommand andWhere(IWherePredicate wherePredicate) {
        // A new predicate is ANDed after the existing one. With no existing WHERE, the argument
        // becomes the WHERE as given.
        if (where != null) {
            wherePredicate = Expression.and(where, wherePredicate);
        }

        return new FromCommand(dataset, joins, wherePredicate, groupBy, select, having, orderBy, limit, offset, distinct);
    }

    public FromCommand andHaving(IWherePredicate havingPredicate) {
        // Same combining rule as andWhere, applied to HAVING. All other parts are carried over
        // unchanged.
        if (having != null) {
            havingPredicate = Expression.and(having, havingPredicate);
        }

        return new FromCommand(dataset, joins, where, groupBy, select, havingPredicate, orderBy, limit, offset, distinct);
    }

    public boolean hasExplicitSelections() {
        // False for an empty SELECT or one made only of '*'. Either case selects everything.
        return !getSelect().isEmpty() && !getSelect().stream().allMatch(s -> s instanceof StarNode);
    }

    public FromCommand with(AbstractDataset abstractDataset) {
        return with(abstractDataset, where);
    }

    public FromCommand with(AbstractDataset abstractDataset, IWherePredicate wherePredicate) {
        return with(abstractDataset, wherePredicate, select);
    }

    public FromCommand with(AbstractDataset abstractDataset, IWherePredicate wherePredicate, List<ISelection> selections) {
        return with(abstractDataset, wherePredicate, groupBy, selections);
    }

    /**
     * joins, having, orderBy, limit, offset and distinct always come from this node. The shorter
     * overloads also fill the remaining parts from this node, and the result is revalidated.
     */
    public FromCommand with(AbstractDataset abstractDataset, IWherePredicate wherePredicate, List<IGroupBy> groupBys, List<ISelection> selections) {
        return new FromCommand(
                abstractDataset,
                this.joins,
                wherePredicate,
                groupBys,
                selections,
                this.having,
                this.orderBy,
                this.limit,
                this.offset,
                this.distinct
        );
    }
}
