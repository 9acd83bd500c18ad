/*
 * Adds string-based query helpers on top of the dataset and relationship resolver contracts. Each
 * helper builds an SPL v2 predicate string, scopes it to the current module, parses it with
 * SplV2Parser, and passes the resulting where-predicate node to the abstract query method.
 */
package com.splunk.commons;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetResolver;
import com.splunk.commons.relationships.IRelationshipResolver;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public interface MetadataCatalog extends IDatasetResolver, IRelationshipResolver {

  @NotNull
  default Stream<IDatasetInfo> getDatasets(@NotNull String kind) {
    MorePreconditions.checkNotEmpty(kind);

    return query(String.format("kind=\"%s\"", kind));
  }

  @NotNull
  default Stream<IDatasetInfo> getDatasets(@NotNull Collection<String> excludedKinds) {
    Preconditions.checkNotNull(excludedKinds);

    // Example: kinds a and b give kind != "a" AND kind != "b"; an empty collection gives an empty
    // string, which query then rejects with IllegalArgumentException.
    String predicateSpl =
        excludedKinds.stream()
            .map(k -> "kind != \"" + k + '"')
            .collect(Collectors.joining(" AND "));
    return query(predicateSpl);
  }

  @NotNull
  default Stream<IDatasetInfo> query(@NotNull String predicateSpl) {
    MorePreconditions.checkNotEmpty(predicateSpl);

    SplV2Parser.ParseResult parseResult =
        new SplV2Parser().parseExpression(moduleQualifyPredicate(predicateSpl));
    // Called before getNode so that any error in the parse result is raised before the node is
    // cast.
    parseResult.throwIfError();

    return query((IWherePredicate) parseResult.getNode());
  }

  default String moduleQualifyPredicate(@NotNull String predicateSpl) {
    MorePreconditions.checkNotEmpty(predicateSpl);
    // Example: module "m" and predicate kind="index" give module="m" AND (kind="index").
    return String.format("module=\"%s\" AND (%s)", getModule(), predicateSpl);
  }
}
