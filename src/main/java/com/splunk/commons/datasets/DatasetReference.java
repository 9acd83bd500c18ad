/*
 * A dataset reference is a kind, an optional module and a name. It is either parsed from text by
 * the SPL v2 parser or built directly, and it can be bound to resolved IDatasetInfo objects. Names
 * come in two forms: module-qualified, used by toString, ordering and JSON, and fully qualified,
 * which adds a "kind:" prefix unless the kind is unknown. Binding is fixed at construction:
 * getDatasetInfos throws until infos were supplied, and getDatasetInfo also requires exactly one.
 */
package com.splunk.commons.datasets;

import com.google.common.collect.Iterables;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
public class DatasetReference extends AbstractDataset implements Comparable<DatasetReference>, IDatasetReference {

    /**
     * Parse DatasetReference, using default value for kind if not specified.
     *
     * @param kindDefault default kind value
     * @param datasetReference sub-search string
     * @return DatasetReference
     */
    @NotNull
    public static Dataset parse(@Nullable String kindDefault, @NotNull String datasetReference) {
        MorePreconditions.checkNotEmpty(datasetReference);

        // With a default kind of "index", the input "foo" is parsed as "index:foo". A null default
        // leaves the text unchanged.
        return DatasetReference.parse((kindDefault == null) ? datasetReference : (kindDefault + ':' + datasetReference));
    }

    @NotNull
    public static Dataset parse(@NotNull String datasetReference) {
        MorePreconditions.checkNotEmpty(datasetReference);

        // A new parser is created on each call. A parse failure becomes an
        // IllegalArgumentException that quotes the input and the parser's message.
        SplV2Parser splV2Parser = new SplV2Parser();
        SplV2Parser.ParseResult parseResult = splV2Parser.parseDatasetReference(datasetReference);
        if (parseResult.isError()) {
            throw new IllegalArgumentException("Unable to parse dataset reference '" + datasetReference + "': " + parseResult.getError());
        }

        // The parse result is cast to Dataset, so a node of any other type fails here with
        // ClassCastException.
        return (Dataset)parseResult.getNode();
    }

    public DatasetReference(String kind, @NotNull String name) {
        this(kind, null, name);
    }

    public DatasetReference(@Nullable String kind, String module, @NotNull String name) {
        // A null kind becomes "unknown", so this path never passes null to the main constructor.
        // The module may stay null, which marks the reference as a local name.
        this(kind == null ? "unknown" : kind, module, name, null);
    }

    public DatasetReference(@NotNull String kind, String module, String name, @Nullable Collection<IDatasetInfo> datasetInfos) {
        super(kind);

        MorePreconditions.checkNotEmpty(kind);
        MorePreconditions.checkNotEmpty(name);

        this.module = module;
        this.name = name;

        // Infos are copied into a sorted, unmodifiable list ordered by IDatasetInfo.compareTo
        // (physical name), so the result does not depend on input order. A null collection gives
        // an empty list, which means unbound.
        this.datasetInfos = (datasetInfos == null) ? Collections.emptyList() :
                Collections.unmodifiableList(datasetInfos.stream().sorted().collect(Collectors.toList()));
    }

    @NotNull
    private final String name;

    @NotNull
    public String getModule() {
        // A null module is reported as "", so only isLocalName can tell an absent module from an
        // explicit empty one.
        return (module != null) ? module : "";
    }

    @Nullable
    private final String module;

    @NotNull
    public String getName() {
        return name;
    }

    public IDatasetInfo getDatasetInfo() {
        // Throws IllegalStateException when unbound (through getDatasetInfos) and
        // IllegalArgumentException when more than one info is bound.
        return Iterables.getOnlyElement(getDatasetInfos());
    }

    @NotNull
    public List<IDatasetInfo> getDatasetInfos() {
        if (datasetInfos.isEmpty()) {
            throw new IllegalStateException(String.format("DatasetReference '%s' hasn't been bound!", this));
        }
        return datasetInfos;
    }

    @NotNull
    private final List<IDatasetInfo> datasetInfos;

    public boolean isBound() {
        return !datasetInfos.isEmpty();
    }

    public boolean isLocalName() {
        return module == null;
    }

    @NotNull
    public String getQualifiedName() {
        return getFullyQualifiedName();
    }

    @NotNull
    public String getModuleQualifiedName() {
        // For example, module "sales" and name "orders" give "sales.orders". A null or empty
        // module gives just "orders".
        return (isLocalName() || module.equals("")) ?
                name :
                module + "." + name;
    }

    @NotNull
    public String getFullyQualifiedName() {
        StringBuilder builder = new StringBuilder();

        // For example, kind "index" gives "index:sales.orders", while kind "unknown" gives
        // "sales.orders".
        if (!this.getKind().equals(DatasetConstants.KIND_UNKNOWN)) {
            builder.append(this.getKind()).append(':');
        }
        builder.append(getModuleQualifiedName());

        return builder.toString();
    }

    @NotNull
    public String toString() {
        return getModuleQualifiedName();
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

    @NotNull
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        // org.json drops a key put with a null value, so "datasettype" is absent for the unknown
        // kind.
        jsonObject.put("datasettype", getKind().equals(DatasetConstants.KIND_UNKNOWN) ? null : getKind());
        jsonObject.put("dataset", getModuleQualifiedName());

        return jsonObject;
    }

    /**
     * Compare datasetReference
     *
     * @param other the object to be compared.
     * @return comparison of the module-qualified names
     */
    @Override
    public int compareTo(@NotNull DatasetReference other) {
        // Ordering uses the module-qualified name only: references that differ only in kind
        // compare as 0.
        return this.toString().compareTo(other.toString());
    }
}
