package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represent a node defining binning options
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class BinOptionsNode extends TypeNode {

    /**
     * The no-argument form leaves every field null, so isEmpty() returns true for a node built
     * this way.
     */
    protected BinOptionsNode() {
        this(null);
    }

    /**
     * Constructs a binning options node for SPAN only
     * @param span A SPAN node
     */
    public BinOptionsNode(SpanNode span) {
        this(span, null);
    }

    public BinOptionsNode(SpanNode span, TimeSpanNode slide) {
        this(span, slide, null);
    }

    public BinOptionsNode(SpanNode span, TimeSpanNode slide, TimeSpanNode gracePeriod) {
        // These shorter constructors leave minspan, bins, start, end and aligntime null, so only
        // span decides whether isEmpty() is true.
        this(span, null, null, null, null, null, slide, gracePeriod);
    }

    /**
     * Constructs a BinOptionsNode from all binning parts.
     * @param span A SPAN node
     * @param minspan A MINSPAN node
     * @param bins A BINS node
     * @param start A START node
     * @param end An END node
     * @param aligntime An ALIGNTIME node
     */
    public BinOptionsNode(SpanNode span, TimeSpanNode minspan, NumberNode bins, NumberNode start, NumberNode end, TypeNode aligntime) {
        this(span, minspan, bins, start, end, aligntime, null, null);
    }

    public BinOptionsNode(SpanNode span, TimeSpanNode minspan, NumberNode bins, NumberNode start,
            NumberNode end, TypeNode aligntime, TimeSpanNode slide, TimeSpanNode gracePeriod) {
        super("binoptions");
        // The aligntime check runs before any field is set, so an invalid value throws
        // IllegalArgumentException and no node is created.
        Preconditions.checkArgument(isAligntimeValid(aligntime),
                "aligntime must be \"earliest\", \"latest\", or a valid time modifier");
        this.span = span;
        this.minspan = minspan;
        this.bins = bins;
        this.start = start;
        this.end = end;
        this.aligntime = aligntime;
        this.slide = slide;
        this.gracePeriod = gracePeriod;
    }

    public SpanNode getSpan() {
        return span;
    }

    public TimeSpanNode getMinspan() {
        return minspan;
    }

    public NumberNode getBins() {
        return bins;
    }

    public NumberNode getStart() {
        return start;
    }

    public NumberNode getEnd() {
        return end;
    }

    public TypeNode getAligntime() {
        return aligntime;
    }

    public TimeSpanNode getSlide() {
        return slide;
    }

    public TimeSpanNode getGracePeriod() {
        return gracePeriod;
    }

    /**
     * returns true if none of span, minspan, bins, start, end and aligntime has been set
     *
     * @return true if all of these fields are null, otherwise false.
     */
    public boolean isEmpty() {
        // slide and gracePeriod are not checked, so a node holding only a slide or a grace period
        // still counts as empty.
        return this.span == null
                && this.minspan == null
                && this.bins == null
                && this.start == null
                && this.end == null
                && this.aligntime == null;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Accepts null, any TimeSpanNode, or a StringNode whose value is exactly "earliest" or
     * "latest". The match is case-sensitive, so "Latest" is rejected.
     */
    private static boolean isAligntimeValid(@Nullable TypeNode aligntime) {
        return aligntime == null
                || (aligntime instanceof TimeSpanNode)
                || ((aligntime instanceof StringNode)
                    && (((StringNode) aligntime).getValue().equals("earliest") || ((StringNode) aligntime).getValue().equals("latest")));
    }

    private final SpanNode span;
    private final TimeSpanNode minspan;
    private final NumberNode bins;
    private final NumberNode start;
    private final NumberNode end;
    private final TypeNode aligntime;
    private final TimeSpanNode slide;

    private final TimeSpanNode gracePeriod;
}
