package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.datasets.DataType;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.PropertyValue;

/**
 * An implementation of {@link ThruCommandCompiler} that translates an 'into' or 'thru' command
 * using the {@code splv1} property of the target dataset.
 */
public class SplV1SinkThruCommandCompiler extends AbstractThruCommandCompiler {
    /**
     * Constructs a compiler for the given compatibility level.
     *
     * @param compatibilityLevel A {@link CompatibilityLevel}.
     */
    public SplV1SinkThruCommandCompiler(final CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    /**
     * Translates using the target dataset's "splv1" property, which must be present and hold a
     * string. The source's fragment is built from that string.
     */
    @Override
    public CommandNode compile(final ThruCommand thruCommand) {
        // A dataset that is not an IDatasetReference fails here with ClassCastException.
        final IDatasetReference datasetReference = (IDatasetReference) thruCommand.getDataset();
        final IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        final PropertyValue action = datasetInfo.getProperties().get("splv1");
        // A missing property and a non-string one are reported with the same error.
        if (action == null || action.getType() != DataType.STRING) {
            throw new IllegalStateException(String.format("Unknown dataset '%s' passed to 'into'"
                    + " or 'thru' command cannot be translated.", datasetInfo.getName()));
        }

        return thruCommand.getSource().splV1Fragment(action.getString());
    }
}
