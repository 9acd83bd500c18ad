/*
 * Holds dataset descriptions in a list and answers queries by turning a where-predicate tree into
 * a Java Predicate over them. query may first AND in a permitted-users membership clause, then
 * hands the predicate's root node to the private PredicateBuilder visitor. That visitor handles
 * module/name/kind comparisons with = or !=, AND/OR combinations, an `in` membership test on a
 * string-list property and a case-insensitive `like` on the name. registerOrUpdateDataset keeps
 * one entry per module and name, and loadDatasets feeds each element of a JSON array through it.
 * The user starts as the caller sentinel, which disables the permission clause until setUser
 * stores a real name.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public class InMemoryDatasetResolver implements IDatasetResolver {
    /**
     * Keeps insertion order; holds one entry per module/name pair as long as every addition goes
     * through registerOrUpdateDataset.
     */
    private final Collection<IDatasetInfo> datasetInfos = new ArrayList<>();
    /**
     * While this equals CALLER_SENTINEL, query adds no permission clause; setting the sentinel
     * again through setUser turns the clause back off.
     */
    private String user = CALLER_SENTINEL;
    /**
     * Only stored and returned here; query does not filter on it.
     */
    private String module = "";
    public static final String PROPERTY_PERMITTED_USERS = "permittedUsers";
    public static final String CALLER_SENTINEL = "$caller";

    @Override
    @NotNull
    public Stream<IDatasetInfo> query(@NotNull IWherePredicate predicate) {
        // Unless the user is the caller sentinel, only datasets permitting this user are returned
        if (!user.equals(CALLER_SENTINEL)) {
            // Argument order matters because visitIn reads the first argument as the string value
            // and the second as the field naming the list, e.g. user "alice" keeps datasets whose
            // permittedUsers list holds "alice".
            predicate = predicate.and(Expression.in(Arrays.<TypeNode>asList(Expression.string(getUser()), Expression.field(PROPERTY_PERMITTED_USERS))));
        }
        // The top-level predicate is built before streaming, so an unsupported root comparison
        // throws here. Children of AND/OR are built lazily per dataset, so their errors surface
        // only when the stream is consumed.
        return datasetInfos
                .stream()
                .filter(predicate.getNode().accept(new PredicateBuilder()));
    }

    public int size() {
        return datasetInfos.size();
    }

    @Override
    public String getModule() {
        return module;
    }

    @Override
    public void setModule(@NotNull String module) {
        Preconditions.checkNotNull(module);
        this.module = module;
    }

    public void registerOrUpdateDataset(@NotNull IDatasetInfo datasetInfo) {
        Preconditions.checkNotNull(datasetInfo);
        // Removing first makes a re-registration replace the old entry rather than add a
        // duplicate; kind is ignored when matching.
        datasetInfos.removeIf(di -> di.getModule().equals(datasetInfo.getModule()) && di.getName().equals(datasetInfo.getName()));
        datasetInfos.add(datasetInfo);
    }

    public void loadDatasets(@NotNull String json) {
        // Non-array JSON throws here, and a non-object element throws ClassCastException below;
        // datasets registered before a failing element stay registered.
        JSONArray datasetsArray = new JSONArray(json);
        for (Object dataset: datasetsArray) {
            JSONObject datasetJson = (JSONObject) dataset;
            IDatasetInfo datasetInfo = DatasetFactory.loadDatasetInfo(datasetJson);
            registerOrUpdateDataset(datasetInfo);
        }
    }

    @Override
    public void setUser(@NotNull String user) {
        // An empty name is rejected, so the sentinel can only be replaced by a non-empty user.
        MorePreconditions.checkNotEmpty(user);
        this.user = user;
    }

    @NotNull
    @Override
    public String getUser() {
        return user;
    }

    /**
     * Converts each supported node type into a Predicate; any other node reaches visit(Node) and
     * throws IllegalStateException.
     */
    private static class PredicateBuilder extends NodeVisitor<Predicate<IDatasetInfo>> {

        @Override
        @NotNull
        public Predicate<IDatasetInfo> visit(ComparisonNode comparisonNode) {
            final Function<IDatasetInfo, Object> fieldAccessor;

            // TODO: Add support for looking up inside dataset properties

            switch (((FieldNode) comparisonNode.getLhs()).getFieldName()) {
                case "module":
                    fieldAccessor = IDatasetInfo::getModule;
                    break;
                case "name":
                    fieldAccessor = IDatasetInfo::getName;
                    break;
                case "kind":
                    fieldAccessor = IDatasetInfo::getKind;
                    break;
                default:
                    throw new IllegalStateException("Unhandled lhs: " + comparisonNode.getLhs());
            }

            final BiFunction<Object, Object, Boolean> comparison;
            switch (comparisonNode.getOperator()) {
                case EQUAL:
                    // The dataset's field value is the receiver and the literal is the argument,
                    // e.g. kind "kafka" against 'kafka' gives true.
                    comparison = Object::equals;
                    break;
                case NOT_EQUAL:
                    comparison = (o1, o2) -> !o1.equals(o2);
                    break;
                default:
                    throw new IllegalStateException("Unhandled operator: " + comparisonNode.getOperator());
            }

            // The right side must be a ValueNode; its value is read each time the predicate runs.
            final ValueNode rhs = (ValueNode) comparisonNode.getRhs();

            return di -> comparison.apply(fieldAccessor.apply(di), rhs.getValue());
        }

        @Override
        public Predicate<IDatasetInfo> visit(BooleanFunctionNode booleanFunctionNode) {
          switch (booleanFunctionNode.getFunctionName()) {
            case "in":
              return visitIn(booleanFunctionNode);
            case "like":
              return visitLike(booleanFunctionNode);
            default:
            // Other function names get NodeVisitor's default handling.
            return super.visit(booleanFunctionNode);
          }
        }

        @Override
        @NotNull
        public Predicate<IDatasetInfo> visit(AndNode andNode) {
            // Child predicates are rebuilt for every dataset tested; allMatch stops at the first
            // false, and an empty argument list passes every dataset.
            return di -> andNode.getArguments().stream().map(n -> n.accept(this)).allMatch(p -> p.test(di));
        }

        @Override
        @NotNull
        public Predicate<IDatasetInfo> visit(OrNode orNode) {
            // anyMatch stops at the first true; an empty argument list rejects every dataset.
            return di -> orNode.getArguments().stream().map(n -> n.accept(this)).anyMatch(p -> p.test(di));
        }

        @Override
        @NotNull
        public Predicate<IDatasetInfo> visit(Node node) {
            throw new IllegalStateException("Unhandled node! " + node);
        }

        private Predicate<IDatasetInfo> visitIn(BooleanFunctionNode booleanFunctionNode) {
          validateArguments(booleanFunctionNode);
          String value = ((StringNode) booleanFunctionNode.getArguments().get(0)).getValue();
          String property = ((FieldNode) booleanFunctionNode.getArguments().get(1)).getFieldName();

          // A dataset passes when it has no properties, when the property has no string list (the
          // fallback list holds the value itself) or when the list contains the value.
          return di ->
              di.getProperties() == null ||
              di.getProperties().getProperty(property)
                  .getStringList()
                  .orElse(Collections.singletonList(value))
                  .contains(value);
        }

        private Predicate<IDatasetInfo> visitLike(BooleanFunctionNode booleanFunctionNode) {
          validateArguments(booleanFunctionNode);

          // only field=name supported
          if (!((FieldNode) booleanFunctionNode.getArguments().get(0)).getFieldName().equals("name")) {
            throw new IllegalStateException("'like' function is supported only for 'name' field.");
          }

          final Function<IDatasetInfo, String> fieldAccessor = IDatasetInfo::getName;
          // The matcher is created once per predicate and reused for every dataset tested.
          final TermMatcher termMatcher = TermMatcher.case_insensitive(
              ((StringNode) booleanFunctionNode.getArguments().get(1)).getValue());

          return di -> termMatcher.match(fieldAccessor.apply(di));
        }

        private void validateArguments(BooleanFunctionNode node) {
          // Both `in` and `like` need exactly two arguments; the check runs before the casts that
          // index them.
          if (node.getArguments().size() != 2) {
            throw new IllegalArgumentException(
                String.format("'%s' function requires 2 arguments: value and and array property",
                    node.getFunctionName()));
          }
        }

    }
}
