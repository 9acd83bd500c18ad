package com.splunk.commons.compiler;

import com.splunk.commons.ast.nodes.commands.FromCommand;

/**
 * Responsible for generating a subquery for a {@link com.splunk.commons.ast.nodes.commands.FromCommand} when the
 * data source cannot directly bind to the field. Returns a new FromCommand with a set of new transient dataset.
 */
@FunctionalInterface
public interface FromCommandCompiler {
    /**
     * Implementations here return a new command via with(...) instead of changing the input.
     */
    FromCommand compile(FromCommand fromCommand);
}
