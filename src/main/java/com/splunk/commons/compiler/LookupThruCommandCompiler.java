/*
 * Compiles a thru command on a lookup dataset into an outputlookup that writes the thru command's
 * source to the lookup's physical name.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;

/**
 * Compiles a thru command on a lookup dataset into an outputlookup command; appends unless another mode is given.
 */
public class LookupThruCommandCompiler extends AbstractThruCommandCompiler {

    public LookupThruCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public CommandNode compile(ThruCommand thruCommand) {
        IDatasetReference datasetReference = (IDatasetReference) thruCommand.getDataset();
        IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        // No mode counts as append; any other mode gives false, so the lookup is not appended to.
        boolean append = thruCommand.getMode() == null
                || thruCommand.getMode() == ThruCommand.ThruMode.append;
        return new OutputlookupCommand(thruCommand.getSource(), datasetInfo.getPhysicalName(), append);
    }

}
