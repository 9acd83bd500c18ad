/*
 * Binds dataset references, generating searches and navigation nodes in a parsed tree to metadata
 * queried from a MetadataCatalog. Unbound references are resolved by module and name, or by kind
 * and name pattern for wildcard index names. Import entries are followed to their source datasets,
 * catalog.metrics expands to all metric datasets of the current module, and views are parsed and
 * bound recursively under the view owner's user. The most recently bound datasets are kept in
 * datasetsScope, which FROM visits save and restore, and navigation nodes are bound against that
 * scope when it holds exactly one dataset.
 */
package com.splunk.commons.visitors;

import com.google.common.base.Preconditions;
import com.splunk.commons.MetadataCatalog;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.Modules;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.ViewDatasetReference;
import com.splunk.commons.relationships.IRelationshipInfo;
import com.splunk.commons.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MetadataBinder extends TreeRewriter {

    /**
     * Passed as the name to resolveAllOfKind to mean no name filter.
     */
    private static final String ALL_DATASETS_WILDCARD_IDENTIFIER = "*";

    private final MetadataCatalog metadataCatalog;
    /**
     * Set by each successful tryBind and read by navigation visits; null until the first bind.
     */
    private Collection<IDatasetInfo> datasetsScope;

    public MetadataBinder(MetadataCatalog metadataCatalog) {
        this.metadataCatalog = metadataCatalog;
    }

    /**
     * The user lives in the catalog, so changing it here affects every later catalog query made
     * through this binder.
     */
    @NotNull
    public String getUser() {
        return metadataCatalog.getUser();
    }

    public void setUser(@NotNull String user) {
        metadataCatalog.setUser(user);
    }

    @Override
    @Nullable
    public Node visit(FromCommand node) {
        // Restored in finally, so datasets bound inside this FROM's subtree do not remain in scope
        // for nodes visited after it, even when binding throws.
        Collection<IDatasetInfo> oldDatasetScope = datasetsScope;
        try {
            return super.visit(node);
        } finally {
            datasetsScope = oldDatasetScope;
        }
    }

    @Override
    @NotNull
    public Node visit(DatasetReference datasetReference) {
        Node rewrittenNode = tryBind(datasetReference);

        // Throws only when tryBind returned the same object and it is still unbound; an
        // already-bound reference passes through.
        if (rewrittenNode == datasetReference && !datasetReference.isBound()) {
            throw new MetadataBindingException(String.format("Unable to resolve dataset: '%s'", datasetReference));
        }

        return rewrittenNode;
    }

    /**
     * Returns the reference unchanged when it is already bound or nothing resolves; otherwise
     * returns a new bound or view reference. Each successful path except views sets datasetsScope
     * to the bound datasets.
     */
    @NotNull
    public DatasetReference tryBind(DatasetReference datasetReference) {
        if (datasetReference.isBound()) {
            return datasetReference;
        }

        // Globally visible module names are kept; any other reference resolves in the catalog's
        // current module.
        String targetModule = Modules.isGloballyVisible(datasetReference.getModule()) ?
                                      datasetReference.getModule() :
                                      metadataCatalog.getModule();
        // A reference naming a different module than the target stays unbound. Example: module "x"
        // not globally visible, catalog module "y": target is "y", so the reference is returned as
        // is.
        if (!datasetReference.getModule().equals("") && !datasetReference.getModule().equals(targetModule)) {
            // Always verify the module name (if present) in case of globally-visible objects (e.g., shared macros).
            return datasetReference;
        }

        String module;
        String name;
        String kind;
        Collection<IDatasetInfo> datasetInfos;

        // Wildcard names are resolved by pattern, and only for the index kind; any other kind
        // throws IllegalStateException.
        if (StringUtils.hasWildcard(datasetReference.getName())) {
            // Only the index kind supports wildcard names.
            kind = datasetReference.getKind();
            if (!kind.equals("index")) {
                throw new IllegalStateException(String.format("Kind '%s' on wildcard datasetReference '%s' is invalid." +
                                                                      " The only supported kind for wildcard name is '%s'.",
                        kind, datasetReference, "index"));
            }

            // May return an empty set, in which case the check further down returns the reference
            // unbound.
            datasetInfos = resolveAllOfKind(kind, targetModule, datasetReference.getName());
            module = targetModule;
            // In this branch the bound reference keeps the wildcard pattern as its name.
            name = datasetReference.getName();
        } else {
            // Single search macro or dataset identifier.
            IDatasetInfo datasetInfo = tryResolveSingleDataset(targetModule, datasetReference.getName());
            // Null means zero or several catalog matches; the reference is then left unbound.
            if (datasetInfo == null) {
                return datasetReference;
            }

            // Replaces an import entry with the dataset it points to, or throws
            // MetadataBindingException if that source cannot be found.
            datasetInfo = resolveImport(datasetInfo);

            if (datasetInfo.getModule().equals("catalog") &&
                    datasetInfo.getName().equals("metrics")) {
                // catalog.metrics binds to all metric datasets of the current module.
                Collection<IDatasetInfo> metricInfos =
                        resolveAllOfKind("metric", metadataCatalog.getModule(), ALL_DATASETS_WILDCARD_IDENTIFIER);
                for (IDatasetInfo metricInfo : metricInfos) {
                    metricInfo.setMetadataCatalog(metadataCatalog);
                }
                // The bound reference keeps the catalog.metrics identity but carries the metric
                // datasets as its infos.
                datasetsScope = metricInfos;
                return bind(datasetInfo, metricInfos);
            }

            if (datasetInfo.getKind().equals("view")) {
                // Views return early, without setting datasetsScope or calling the catalog setter.
                return resolveAndBuildViewNode(datasetInfo);
            }

            datasetInfos = Collections.singleton(datasetInfo);
            module = datasetInfo.getModule();
            name = datasetInfo.getName();
            kind = datasetInfo.getKind();
        }
        // Both branches assign datasetInfos, so this assertion only documents that.
        assert (datasetInfos != null);

        if (datasetInfos.isEmpty()) {
            return datasetReference;
        }

        // Pass the catalog to every returned dataset info.
        for (IDatasetInfo datasetInfo : datasetInfos) {
            // Every bound info receives the catalog before it is stored in the scope and the new
            // reference.
            datasetInfo.setMetadataCatalog(metadataCatalog);
        }

        datasetsScope = datasetInfos;
        return bind(module, name, kind, datasetsScope);
    }

    @Override
    @NotNull
    public Node visit(NavigationNode navigationNode) {
        // A relationship is looked up only when scope holds exactly one dataset; otherwise, or
        // when none matches, the node is returned unbound.
        if (datasetsScope != null && datasetsScope.size() == 1) {
            IRelationshipInfo relationshipInfo =
                    metadataCatalog.resolveRelationship(((IDatasetInfo) datasetsScope.toArray()[0]).getId(),
                            navigationNode.getName());
            if (relationshipInfo != null) {
                return navigationNode.bind(relationshipInfo);
            }
        }
        return navigationNode;
    }

    @Override
    @Nullable
    public Node visit(SearchCommand searchCommand) {
        // Children are rewritten first; the cast requires the base rewriter to return a search
        // command here.
        SearchCommand newNode = (SearchCommand) super.visit(searchCommand);
        // A generating search binds to every index dataset of the current module; when there are
        // none, the rewritten node is returned unbound.
        if (searchCommand.isGenerating()) {
            Set<IDatasetInfo> datasetInfos = resolveAllOfKind("index",
                    metadataCatalog.getModule(),
                    ALL_DATASETS_WILDCARD_IDENTIFIER);
            if (!datasetInfos.isEmpty()) {
                return newNode.bind(datasetInfos);
            }
        }
        return newNode;
    }

    /**
     * Queries the module for the kind or imports, optionally filtered by a like on name. Imports
     * are then resolved and filtered by kind again, so an import whose source has another kind is
     * dropped. Example: kind "index", pattern "main*" gives module=m AND (kind=index OR
     * kind=import) AND like(name, "main*").
     */
    private Set<IDatasetInfo> resolveAllOfKind(String kind, String moduleName, String wildcardName) {
        // Prepare a where predicate for the collection:
        IWherePredicate wherePredicate = Expression.and(
                Expression.equal("module", moduleName),
                Expression.or(
                        Expression.equal("kind", kind),
                        Expression.equal("kind", "import")
                )
        );
        // If the name is not "all", apply the like function on it:
        if (!wildcardName.equals(ALL_DATASETS_WILDCARD_IDENTIFIER)) {
            // The pattern is matched against catalog entry names, which for imports are the names
            // they were imported under.
            wherePredicate = wherePredicate.and(Function.like("name", wildcardName));
        }

        // Resolve the dataset and return the info:
        return metadataCatalog
                       .query(wherePredicate)
                       .map(this::resolveImport)
                       .filter(di -> di.getKind().equals(kind))
                       .collect(Collectors.toSet());
    }

    @NotNull
    private IDatasetInfo resolveImport(@NotNull IDatasetInfo datasetInfo) {
        IDatasetInfo resolvedDatasetInfo = tryResolveImport(datasetInfo);
        if (resolvedDatasetInfo == null) {
            throw new MetadataBindingException(String.format("Unable to resolve import for dataset: %s", datasetInfo));
        }
        return resolvedDatasetInfo;
    }

    /**
     * Non-import infos come back as they are. An import is followed one step through its
     * sourceModule and sourceName properties, and yields null when that source is not a single
     * match.
     */
    private IDatasetInfo tryResolveImport(@NotNull IDatasetInfo datasetInfo) {
        if (!datasetInfo.getKind().equals("import")) {
            return datasetInfo;
        }

        IDatasetInfo importedDatasetInfo =
                tryResolveSingleDataset(datasetInfo.getProperties().getProperty("sourceModule").getString().get(),
                        datasetInfo.getProperties().getProperty("sourceName").getString().get());
        if (importedDatasetInfo == null) {
            return null;
        }

        // Remember the name under which the dataset was imported.
        importedDatasetInfo.setImportedName(datasetInfo.getName());

        return importedDatasetInfo;
    }

    /**
     * Exactly one match is required; zero or several matches return null so callers leave the
     * reference unbound.
     */
    private IDatasetInfo tryResolveSingleDataset(String module, String name) {
        assert (name != null && !name.isEmpty());

        // Prepare a where predicate for the collection:
        IWherePredicate wherePredicate = Expression.and(
                Expression.equal("module", module),
                Expression.equal("name", name)
        );

        // Resolve the dataset and return the info:
        List<IDatasetInfo> datasetInfos =
                metadataCatalog
                        .query(wherePredicate)
                        .collect(Collectors.toList());

        if (datasetInfos.size() != 1) {
            return null;
        }

        return datasetInfos.get(0);
    }


    @NotNull
    private DatasetReference resolveAndBuildViewNode(IDatasetInfo datasetInfo) {
        // The view's SPL text is read from its search property.
        String viewSpl = datasetInfo.getProperties().getProperty("search").getString().get();

        String viewRunAs = datasetInfo.getOwner();
        String oldCurrentUser = getUser();
        try {
            // The view's SPL is parsed and bound as the view owner, so its catalog queries use
            // that user. The finally block restores the previous user even when parsing or binding
            // throws.
            setUser(viewRunAs);
            CommandNode viewCommand = (CommandNode) new SplV2Parser().parse(viewSpl).accept(this);
            return new ViewDatasetReference(datasetInfo.getName(), datasetInfo.getModule(), viewCommand, datasetInfo);
        } finally {
            setUser(oldCurrentUser);
        }
    }

    private static DatasetReference bind(@NotNull IDatasetInfo datasetInfo, @NotNull Collection<IDatasetInfo> datasetInfos) {
        //noinspection ConstantConditions
        Preconditions.checkNotNull(datasetInfo);
        //noinspection ConstantConditions
        Preconditions.checkNotNull(datasetInfos);
        // The reference takes module, name and kind from the given info, while its dataset infos
        // may be a different collection, as with catalog.metrics.
        return bind(datasetInfo.getModule(), datasetInfo.getName(), datasetInfo.getKind(), datasetInfos);
    }

    @NotNull
    private static DatasetReference bind(String module, @NotNull String name, String kind, @NotNull Collection<IDatasetInfo> datasetInfos) {
        //noinspection ConstantConditions
        Preconditions.checkNotNull(datasetInfos);
        return new DatasetReference(kind, module, name, datasetInfos);
    }
}
