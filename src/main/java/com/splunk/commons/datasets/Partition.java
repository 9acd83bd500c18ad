/*
 * Describes one piece of a partitioned dataset: a dataset reference plus constant-valued
 * constraint fields that every row of that piece carries. A partition starts either unresolved,
 * holding only the reference, or resolved with full dataset info; setResolvedDataset resolves it
 * at most once. canEliminate tests a query predicate against a row built from the constraints to
 * decide whether the piece can be skipped. load and getJSON read and write the name, kind and
 * constraints.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.RepresentativeRow;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.visitors.PredicateEvaluator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

public class Partition implements IPartitionEliminator {

    @Nullable
    private final Fields constraints;
    /**
     * Null until the partition is resolved, either by the second constructor or by
     * setResolvedDataset.
     */
    private IDatasetInfo underlyingDataset;
    @Nullable
    private final Dataset dataset;
    private boolean resolved;

    public Partition(@Nullable Dataset dataset, Fields constraints) {
        this.dataset = dataset;
        // Every constraint must be a ConstantField; a null constraint set passes through
        // unchecked.
        this.constraints = verifyNoUndefinedFields(constraints);
    }

    public Partition(@NotNull IDatasetInfo resolvedDataset, Fields constraints) {
        this.underlyingDataset = resolvedDataset;
        this.constraints = verifyNoUndefinedFields(constraints);
        this.dataset = new Dataset(resolvedDataset.getKind(), resolvedDataset.getName());
        this.resolved = true;
    }

    @Override
    public boolean canEliminate(IPredicate predicate) {
        final PredicateEvaluator evaluator = new PredicateEvaluator();
        evaluator.setPredicate(predicate);
        // The predicate is evaluated on the constraint values alone, e.g. constraint region="us"
        // with predicate region="eu" evaluates false, so the partition can be eliminated.
        return !evaluator.evaluate(new RepresentativeRow(constraints));
    }

    @Nullable
    public Fields getConstraints() {
        return constraints;
    }

    public IDatasetInfo getUnderlyingDataset() {
        return underlyingDataset;
    }

    @Nullable
    public Dataset getDataset() {
        return dataset;
    }

    @NotNull
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", dataset.getName());
        jsonObject.put("kind", dataset.getKind());
        if (constraints != null) {
            jsonObject.put("constraints", Fields.getJSON(constraints));
        }
        return jsonObject;
    }

    @NotNull
    public static Partition load(@NotNull JSONObject json) {
        final String name = json.getString("name");
        final String kind = json.optString("kind", null);
        // Kind and name combine into a qualified name, e.g. kind "sql" and name "orders" give
        // "sql:orders"; without a kind the bare name is parsed.
        final String qualifiedName = kind == null ? name : kind + ':' + name;
        final Dataset dataset = Dataset.parse(qualifiedName);
        final JSONArray constraintsJSON = json.optJSONArray("constraints");
        // A missing constraints array becomes an empty Fields, so loaded partitions never have
        // null constraints.
        final Fields constraints = constraintsJSON != null ? Fields.load(constraintsJSON) : new Fields();
        return new Partition(dataset, constraints);
    }

    private static String buildName(@Nullable Dataset dataset) {
        if (dataset == null)
            throw new IllegalArgumentException("A partition must have a underlying Dataset.");
        return dataset.getQualifiedName();
    }

    private static List<IField> buildFields(@Nullable IDatasetInfo underlyingDataset) {
        if (underlyingDataset == null)
            throw new IllegalArgumentException("A partition must have a underlying Dataset.");

        return underlyingDataset.getFields();
    }

    public void setResolvedDataset(@NotNull IDatasetInfo resolvedDataset) {
        // Also throws for partitions built with the resolved constructor, which already set this
        // flag.
        if (resolved) throw new IllegalArgumentException("A partition can be resolved only once!");
        // The name check runs only when JVM assertions are enabled.
        assert(resolvedDataset.getQualifiedName().equals(this.dataset.getQualifiedName()));

        this.underlyingDataset = resolvedDataset;
        this.resolved = true;
    }

    @Nullable
    private static Fields verifyNoUndefinedFields(@Nullable Fields fields) {
        if (fields != null) {
            for (IField f : fields) {
                if (!(f instanceof ConstantField))
                    throw new IllegalArgumentException("Augmentations must be ConstantField(s) or, in the future, ExpressionColumn(s)");
            }
        }

        return fields;
    }

    public boolean isResolved() {
        return resolved;
    }
}
