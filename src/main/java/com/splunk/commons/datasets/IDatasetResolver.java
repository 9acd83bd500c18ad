/*
 * Resolves dataset references to IDatasetInfo through one abstract query method. Each
 * resolveDataset overload turns its input into a DatasetReference, by parsing or by constructing a
 * Dataset, and hands it to the DatasetReference overload. That overload builds a where-predicate,
 * scopes local names to the resolver's module and accepts at most one match. Implementations
 * supply query, getUser and setUser. The module defaults to "", and setModule ignores its argument
 * unless overridden.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDatasetResolver {

    @Nullable
    default IDatasetInfo resolveDataset(@NotNull String fullyQualifiedName) {
        MorePreconditions.checkNotEmpty(fullyQualifiedName);

        // Text that fails to parse throws IllegalArgumentException from DatasetReference.parse
        // before any query runs.
        return resolveDataset(DatasetReference.parse(fullyQualifiedName));
    }

    @Nullable
    default IDatasetInfo resolveDataset(String kind, @NotNull String datasetName) {
        MorePreconditions.checkNotEmpty(datasetName);
        return resolveDataset(new Dataset(kind, datasetName));
    }

    @Nullable
    default IDatasetInfo resolveDataset(String kind, String module, @NotNull String datasetName) {
        MorePreconditions.checkNotEmpty(datasetName);
        return resolveDataset(new Dataset(kind, module, datasetName));
    }

    @Deprecated
    @Nullable
    default IDatasetInfo resolveDataset(@NotNull Dataset dataset) {
        // The cast selects the DatasetReference overload; without it the call would resolve back
        // to this same method.
        return resolveDataset((DatasetReference) dataset);
    }

    /**
     * Resolve DatasetReference
     *
     * @param dataset DatasetReference to resolve
     * @return resolved IDatasetInfo or null
     * @throws IllegalArgumentException if find multiple datasetinfo's, use query() interface instead
     */
    @Nullable
    default IDatasetInfo resolveDataset(@NotNull DatasetReference dataset) {
        Preconditions.checkNotNull(dataset);

        // A single-reference list goes through the shared predicate builder. A local name takes
        // this resolver's getModule as its module.
        final List<IDatasetInfo> datasetInfoList = query(
                buildWherePredicateFromReferences(Collections.singletonList(dataset), getModule()))
                .collect(Collectors.toList());

        // No match returns null, and several matches throw. Callers that need every match should
        // call query directly.
        if (datasetInfoList.size() == 1) {
            return datasetInfoList.get(0);
        } else if (datasetInfoList.size() > 1) {
            throw new IllegalArgumentException("Dataset " + dataset + " resolved into multiple datasetinfos. Use query() interface instead.");
        }

        return null;
    }

    @Nullable
    static IWherePredicate buildWherePredicateFromReferences(@NotNull Iterable<DatasetReference> datasets, String defaultModule) {
        IWherePredicate result = null;
        for (DatasetReference datasetReference : datasets) {
            IWherePredicate currentPredicate;
            // Only a null module counts as local; an explicit module, including "", is used as
            // given.
            currentPredicate = Expression.equal(DatasetConstants.MODULE, datasetReference.isLocalName() ? defaultModule : datasetReference.getModule());
            // The name "*" adds no name condition, so it matches every dataset in the module.
            if (!datasetReference.getName().equals("*")) {
                currentPredicate = currentPredicate.and(Expression.equal(DatasetConstants.NAME, datasetReference.getName()));
            }
            if (!datasetReference.getKind().equals(DatasetConstants.KIND_UNKNOWN)) {
                // Match kind, or "import" kind in case datasetReference is something like "index:foo" and we still want to match DatasetInfo with import kind
                IPredicate kindPredicate = Expression.equal(DatasetConstants.KIND, datasetReference.getKind());
                // A reference of kind "import" matches only that kind; any other concrete kind
                // also matches "import".
                if (!datasetReference.getKind().equals(DatasetConstants.KIND_IMPORT)) {
                    kindPredicate = Expression.or(kindPredicate, Expression.equal(DatasetConstants.KIND, DatasetConstants.KIND_IMPORT));
                }
                currentPredicate = currentPredicate.and(kindPredicate);
            }

            // The per-reference predicates are joined with OR, so a dataset matching any one
            // reference is returned.
            result = (result == null) ? currentPredicate : result.or(currentPredicate);
        }
        return result;
    }

    @NotNull
    Stream<IDatasetInfo> query(@NotNull IWherePredicate predicate);

    default String getModule() {
        return "";
    }

    default void setModule(@NotNull String module) {
    }

    @NotNull
    String getUser();

    void setUser(@NotNull String owner);
}
