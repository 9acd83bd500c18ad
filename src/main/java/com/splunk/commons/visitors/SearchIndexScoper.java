package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.commands.SearchCommand;

import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * This visitor rewrites generating Search commands in order to insert an implicit index scope,
 * based on the command's dataset infos. The rewritten command gets a new source search whose
 * predicate is an OR of index=<physical name> comparisons, one per dataset info.
 */
public class SearchIndexScoper extends TreeRewriter {

    @Override
    public @Nullable Node visit(SearchCommand searchCommand) {
        // The base rewrite runs first, and the scope is built from the command it returns.
        SearchCommand newSearchCommand = (SearchCommand) super.visit(searchCommand);

        // Limit this transformation to generating searches
        if (newSearchCommand.isGenerating()) {
            // Dataset infos with physical names a and b give a new source search "index=a OR
            // index=b" carrying the same dataset infos.
            return newSearchCommand.setSource(new SearchCommand(
                    Search.or(
                            newSearchCommand.getDatasetInfos().stream()
                                    .map(di -> Search.equal("index", di.getPhysicalName()))
                                    .collect(Collectors.toList())
                    ),
                    newSearchCommand.getDatasetInfos()
            ));
        }

        return newSearchCommand;
    }
}
