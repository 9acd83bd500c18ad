/*
 * Compiles an index dataset reference into a search command over the indexes of its dataset infos,
 * handed back as a transient dataset on the same from command.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;

import java.util.List;

/**
 * Compiles an index dataset reference into a search command over its indexes.
 */
public class IndexFromCommandCompiler extends AbstractFromCommandCompiler {

    public IndexFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        // A dataset that is not an IDatasetReference fails here with ClassCastException.
        IDatasetReference datasetReference = (IDatasetReference) fromCommand.getDataset();
        List<IDatasetInfo> datasetInfos = datasetReference.getDatasetInfos();
        ISearchPredicate searchPredicate = this.buildIndexesSearchPredicate(datasetInfos);
        CommandNode compiledCommand = new SearchCommand(searchPredicate, datasetInfos);

        // Only the dataset is swapped, for a transient one wrapping the search; the rest of the
        // from command is kept.
        return fromCommand.with(fromCommand.getDataset().toTransient(compiledCommand));
    }
}
