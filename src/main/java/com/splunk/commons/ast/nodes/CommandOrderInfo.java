/*
 * Tracks the field and direction of the pipeline's current sort order, starting as descending on
 * _time. setOrderField and setTimeOrder append to the buffer rather than replace it. reset must
 * therefore run first for the field to hold only the new name; for example, setOrderField("host")
 * right after construction yields "_timehost".
 */
package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

/**
 * Command order info is used to capture information about the current sort order
 * in the command pipeline.
 */
public class CommandOrderInfo
{
    @NotNull
    private final StringBuffer field = new StringBuffer();
    private boolean ascending;

    private static final String DEFAULT_ORDER_BY = "_time";

    public CommandOrderInfo()
    {
        field.append(DEFAULT_ORDER_BY);
        ascending = false;
    }

    @NotNull
    public String getOrderField()
    {
        return field.toString();
    }

    public void setOrderField(String toField)
    {
        field.append(toField);
    }

    public boolean getAscending()
    {
        return ascending;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    /**
     * Clears only the field; the ascending flag keeps its value.
     */
    public void reset()
    {
        field.setLength(0);
    }

    void setTimeOrder()
    {
        field.append(DEFAULT_ORDER_BY);
        ascending = false;
    }
}
