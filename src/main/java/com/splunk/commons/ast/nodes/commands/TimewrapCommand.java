/*
 * Represents a timewrap command node. It holds a required time span, an alignment, a series mode
 * and an optional format, and the two-argument constructor fills in the defaults. setSource and
 * rewrite return this instance when nothing changed and a new node otherwise.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class TimewrapCommand extends CommandNode
{
    /**
     * A null default means no format is set unless the caller gives one.
     */
    public static final String DEFAULT_FORMAT = null;
    public static final TimewrapSeries DEFAULT_SERIES = TimewrapSeries.RELATIVE;
    public static final TimewrapAlign DEFAULT_ALIGN = TimewrapAlign.END;

    private final TimeSpanNode span;
    private final TimewrapAlign align;
    private final TimewrapSeries series;
    private final String format;

    public TimewrapCommand(CommandNode source, TimeSpanNode span)
    {
        this(source, span, DEFAULT_ALIGN, DEFAULT_SERIES, DEFAULT_FORMAT);
    }

    public TimewrapCommand(CommandNode source, TimeSpanNode span, TimewrapAlign align, TimewrapSeries series, String format)
    {
        // super runs before the null checks. source, span and series must be non-null, while align
        // and format may be null.
        super(source, "timewrap", CommandType.SP_REPORT, new FieldsAndProperties().timewrap().toList());
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(span);
        Preconditions.checkNotNull(series);
        this.span = span;
        this.align = align;
        this.series = series;
        this.format = format;
    }

    public TimeSpanNode getSpan()
    {
        return span;
    }

    public TimewrapAlign getAlign()
    {
        return align;
    }

    public TimewrapSeries getSeries()
    {
        return series;
    }

    public String getFormat()
    {
        return format;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source)
    {
        // Passing the same source instance returns this node unchanged instead of building a copy.
        return source == this.getSource() ? this : new TimewrapCommand(source, span, align, series, format);
    }

    @NotNull
    @Override
    public CommandNode rewrite(@NotNull TreeRewriter treeRewriter)
    {
        // Only the source and the span are rewritten; align, series and format are plain values
        // and are carried across.
        CommandNode newSource = (CommandNode) this.getSource().accept(treeRewriter);
        TimeSpanNode newSpan = (TimeSpanNode) this.getSpan().accept(treeRewriter);

        if (newSource != this.getSource() || newSpan != this.getSpan())
        {
            return new TimewrapCommand(newSource, newSpan, align, series, format);
        }
        return this;
    }
}
