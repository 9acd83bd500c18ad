package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

/**
 * Signifies the kind of commands, used in a command with some attribute
 */
public enum CommandSourceKind
{

    /**
     * e.g. 	| makeresults count=5 | stats count
     */
    GENERATING,

    /**
     * e.g. 	index=_internal | stats count
     */
    SINGLE,

    /**
     * e.g. 	| multisearch [search index=_internal] [| inputlookup summaryindex_dev]
     */
    MULTI;

    /**
     * Kind of command represented by a given commandNode
     *
     * @param length number of sources of the command
     * @return the kind matching the number of sources
     */
    @NotNull
    public static CommandSourceKind getFromSource(int length)
    {
        // 0 gives GENERATING and 1 gives SINGLE. Every other value, negative ones included, gives
        // MULTI.
        switch (length)
        {
            case 0:
                return GENERATING;
            case 1:
                return SINGLE;
            default:
                return MULTI;
        }
    }
}
