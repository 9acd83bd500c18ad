/*
 * Abstract base for a statement node that keeps the statement's position and its source text as
 * given at construction, while each subclass supplies the non-null Node to execute through
 * getExecutableCommand.
 */
package com.splunk.commons.ast.nodes;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper=true)
@ToString
public abstract class Statement extends Node {

    private final int originalOrdinal;

    private final String originalStatement;

    protected Statement(int originalOrdinal, String originalStatement) {
        this.originalOrdinal = originalOrdinal ;
        this.originalStatement = originalStatement;
    }

    public int getOriginalOrdinal() {
        return originalOrdinal;
    }

    public String getOriginalStatement() {
        return originalStatement;
    }

    @NotNull public abstract Node getExecutableCommand() ;
}
