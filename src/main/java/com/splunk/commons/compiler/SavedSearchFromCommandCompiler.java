/*
 * Compiles a FROM over a saved-search dataset by replacing the dataset with a transient one that
 * wraps a savedsearch command named by the dataset's physical name, leaving the rest of the FROM
 * command unchanged.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;

public class SavedSearchFromCommandCompiler extends AbstractFromCommandCompiler {

    public SavedSearchFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        // The FROM dataset must be an IDatasetReference, or the cast throws ClassCastException.
        IDatasetReference datasetReference = (IDatasetReference) fromCommand.getDataset();
        IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        return fromCommand
            .with(fromCommand.getDataset().toTransient(new SavedsearchCommand(datasetInfo.getPhysicalName())));
    }
}
