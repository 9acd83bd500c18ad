package com.splunk.commons.compiler;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.ThruCommand;

/**
 * Implementations of this interface can produce an AST from backend-specific datasets.
 */
@FunctionalInterface
public interface ThruCommandCompiler {
    /**
     * Produces an AST expression for a {@code ThruCommand} with a specific dataset to which it connects.
     *
     * @param thruCommand The {@code ThruCommand} to compile.
     * @return The compiled command.
     */
    CommandNode compile(ThruCommand thruCommand);
}
