/*
 * Models a stats command node: aggregate selections grouped by by-fields, plus partitions, allnum
 * and delim options and the prestats and precomputed flags. Every constructor chains into the last
 * one. The overloads fill in nulls or defaults, and most derive field properties from a wildcard
 * entry, the aggregates and the by-fields. The node is immutable: setSource, convertToPrestats and
 * rewrite build new instances, and rewrite returns this when nothing changed. setRequiredFields
 * and setColumnOrder write into collections owned by the caller, and the command type depends on
 * prestats mode.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StatsCommand extends CommandNode implements IGroupingCommand {

    public static final int DEFAULT_PARTITIONS = 1;
    public static final boolean DEFAULT_ALLNUMS = false;
    public static final String DEFAULT_DELIM = " ";
    public static final boolean DEFAULT_PRESTATS_MODE = false;
    public static final boolean DEFAULT_PRECOMPUTED_MODE = false;

    /**
     * Fallback aggregate list for when the caller passes null or an empty list: a single ALL
     * function over the "*" field. It is shared by all instances, which is fine because
     * singletonList cannot be modified.
     */
    private static final List<ISelection> defaultAggregates = Collections.singletonList(new FunctionNode(AggregateFunction.ALL, new FieldNode("*")));

    @NotNull
    private final List<IGroupBy> byFields;
    @NotNull
    private final List<ISelection> aggregates;
    private final NumberNode partitions;
    private final BooleanNode allnum;
    private final StringNode delim;
    private final boolean prestatsMode;
    private final boolean preComputed;

    public StatsCommand(CommandNode source, List<ISelection> aggregates) {
        // A null by-field list is passed on, and the main constructor turns it into an empty list.
        this(source, aggregates, null);
    }

    public <T extends IGroupBy> StatsCommand(CommandNode source, List<ISelection> aggregates, List<T> byFields) {
        // Null partitions, allnum and delim are stored as null, and hasDefaultOptions counts null
        // as the default.
        this(source, aggregates, byFields, null, null, null, DEFAULT_PRESTATS_MODE);
    }

    public StatsCommand(CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields, boolean prestatsMode) {
        this(source, aggregates, byFields, null, null, null, prestatsMode);

    }

    public StatsCommand(CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields, int partitions, boolean allnum, @NotNull String delim) {
        this(source, aggregates, byFields, partitions, allnum, delim, DEFAULT_PRESTATS_MODE);
    }

    public StatsCommand(CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields, int partitions, boolean allnum, @NotNull String delim, boolean prestatsMode) {
        // Wraps the primitive options into their expression nodes before delegating.
        this(source, aggregates, byFields, new NumberNode(partitions), BooleanNode.load(allnum), new StringNode(delim), prestatsMode);
    }

    public <T extends IGroupBy> StatsCommand(CommandNode source, List<ISelection> aggregates, List<T> byFields, NumberNode partitions, BooleanNode allnum, StringNode delim, boolean prestatsMode) {
        // Field properties start with a "*" entry carrying the shown flags, then add the
        // aggregates and by-fields. The wildcard entry is what setRequiredFields later replaces.
        this(source, aggregates, byFields, partitions, allnum, delim, prestatsMode,
                new FieldsAndProperties().field("*", false, false, true, false).aggregate(aggregates).by(byFields).toList(),
                DEFAULT_PRECOMPUTED_MODE
                );
    }
    public <T extends IGroupBy> StatsCommand(
            CommandNode source,
            @Nullable List<ISelection> aggregates,
            @Nullable List<T> byFields,
            NumberNode partitions,
            BooleanNode allnum,
            StringNode delim,
            boolean prestatsMode,
            @NotNull List<FieldProperties> fieldsPropertiesArray,
            boolean preComputed)
    {
        // Prestats output is typed SP_STREAM, while ordinary stats is typed SP_STREAMREPORT.
        super(source, "stats", prestatsMode ? CommandType.SP_STREAM : CommandType.SP_STREAMREPORT, fieldsPropertiesArray);
        // For example, passing null or an empty list stores the default ALL(*) aggregate. A
        // non-empty list is wrapped in a read-only view, not copied.
        this.aggregates = Collections.unmodifiableList(aggregates == null || aggregates.isEmpty() ? defaultAggregates : aggregates);
        // A null list becomes an empty list, so getByFields and the loops below never see null.
        this.byFields = byFields == null ? Collections.<IGroupBy>emptyList() : Collections.<IGroupBy>unmodifiableList(byFields);
        this.partitions = partitions;
        this.allnum = allnum;
        this.delim = delim;
        this.prestatsMode = prestatsMode;
        this.preComputed = preComputed;
    }

    @Override
    @NotNull
    public List<IGroupBy> getByFields() {
        return byFields;
    }

    @Override
    @NotNull
    public List<ISelection> getAggregates() {
        return aggregates;
    }

    public NumberNode getPartitions() {
        return partitions;
    }

    public BooleanNode getAllnum() {
        return allnum;
    }

    public StringNode getDelim() {
        return delim;
    }

    public boolean isPrestatsMode() {
        return prestatsMode;
    }

    public boolean isPreComputed() { return preComputed; }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // Reuses the stored field properties instead of deriving them again, because the
        // aggregates and by-fields are unchanged.
        return new StatsCommand(source, aggregates, byFields, partitions, allnum, delim, prestatsMode, getFieldProperties(),preComputed);
    }

    @NotNull
    public CommandNode convertToPrestats(CommandNode source) {
        // Same as setSource but with prestats on. This switches the command type to SP_STREAM and
        // makes setRequiredFields add the reserved prestats field patterns.
        return new StatsCommand(source, aggregates, byFields, partitions, allnum, delim, true, getFieldProperties(),preComputed);
    }


    /**
     * Required fields: the wildcard is replaced by every referenced field; prestats mode also needs the reserved stats fields
     */
    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // The wildcard is removed first, so it is replaced by concrete names. For example, {"*",
        // "x"} with referenced fields a and b becomes {"x", "a", "b"}.
        requiredFields.remove("*");

        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }

        // Prestats output also carries internal fields, requested here as two wildcard patterns.
        if (this.prestatsMode) {
            requiredFields.add("prestats_reserved_*");
            requiredFields.add("psrsvd_*");
        }
    }

    @Override
    public void setColumnOrder(List<String> columnOrder) {
        // Appends the by-field names first, then each aggregate's output field name. For example,
        // a by-field host and an aggregate producing c append host, then c.
        for (IGroupBy g : byFields) {
            columnOrder.add(g.getByName());
        }
        for (ISelection aggregateNode : aggregates) {
            columnOrder.add(aggregateNode.getOutputField().getFieldName());
        }
    }

    @Override
    @NotNull
    public CommandNode rewrite(final TreeRewriter treeRewriter) {
        // Rewrites the source, the aggregates and the by-fields in turn. The identity checks below
        // rely on the rewriter returning the same instance when nothing changed.
        final CommandNode source = getSource();
        final CommandNode newSource = (CommandNode) source.accept(treeRewriter);
        final List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
        final List<IGroupBy> newGroupBy = treeRewriter.rewriteExpressions(byFields);
        // If all three parts are unchanged, the node itself is returned and nothing is allocated.
        if (source == newSource && aggregates == newAggregates && byFields == newGroupBy) {
            return this;
        } else {
            // Rebuilt with field properties derived again from the new aggregates and by-fields,
            // keeping the precomputed flag.
            return new StatsCommand(newSource, newAggregates, newGroupBy, partitions, allnum, delim, prestatsMode,
                    new FieldsAndProperties().field("*", false, false, true, false).aggregate(newAggregates).by(newGroupBy).toList(),
                    preComputed);
        }
    }

    @SuppressWarnings("StringEquality")
    @Override
    public void traverse(@NotNull final TreeTraverser treeTraverser) {
        // Visits the by-fields, then the aggregates, then whatever the base class traverses.
        treeTraverser.traverseExpressions(byFields);
        treeTraverser.traverseExpressions(aggregates);
        super.traverse(treeTraverser);
    }

    public boolean hasDefaultOptions() {
        // Null options count as default, and partitions is read as an Integer. For example,
        // partitions 1, allnum false, delim " ", with prestats and precomputed both off, gives
        // true; partitions 2 or prestats on gives false.
        return (partitions == null || ((Integer) partitions.getValue()) == 1) && (allnum == null || !allnum.getValue()) && (delim == null || " ".equals(delim.getValue()))
                && !preComputed && !prestatsMode;
    }

}
