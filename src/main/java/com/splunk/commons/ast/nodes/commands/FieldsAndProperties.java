/*
 * Builds up, for each field name, which properties a command gives it. It keeps one set of names
 * for every property plus a set of every name seen. Each command method (eval, rex, join, table
 * and others) turns its arguments into calls to the field overloads and the single-property
 * adders. Each adder also records the name in fields, so every flagged name is a field. Flags only
 * accumulate, and clear is the only way to drop them. Methods return this so they can be chained,
 * as from and tstats do. toList then turns the sets into one FieldProperties per name, which
 * FieldsCommand passes to its superclass. Wildcard patterns such as "*", "_*" or "alias.*" are
 * stored as ordinary names.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.ReferencedFieldsVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldsAndProperties {

    /**
     * Immutable empty list, so adding to it throws UnsupportedOperationException.
     */
    public static final List<FieldProperties> DEFAULT = Collections.emptyList();

    /**
     * Every name known to this instance, and each property set below is a subset of it. Because
     * these are hash sets, adding a name twice has no effect.
     */
    private final Collection<String> fields = new HashSet<>();
    private final Set<String> modified = new HashSet<>();
    private final Set<String> referenced = new HashSet<>();
    private final Collection<String> removed = new HashSet<>();
    private final Collection<String> filterable = new HashSet<>();
    private final Set<String> indexed = new HashSet<>();

    public FieldsAndProperties() {

    }

    /**
     * Replays each property through the six-flag field overload, so a list produced by toList
     * rebuilds the same flags per name. Duplicate names in the input end up with the OR of their
     * flags.
     */
    public FieldsAndProperties(@NotNull Iterable<FieldProperties> properties) {
        for (FieldProperties property : properties) {
            append(property);
        }
    }

    /**
     * Records the output columns of a metadata command: three time fields, one of host, source or
     * sourcetype chosen by type, then totalCount and type. None of these names gets a property
     * flag. A type not handled by the switch adds only the five shared names.
     */
    @NotNull
    public FieldsAndProperties metadata(@NotNull MetadataCommand.Type type) {
        field("firstTime");
        field("lastTime");
        field("recentTime");

        switch (type) {
            case Hosts: field("host"); break;
            case Sources: field("source"); break;
            case Sourcetypes: field("sourcetype"); break;
        }

        field("totalCount");
        field("type");

        return this;
    }

    /**
     * Same as the six-flag overload with indexed set to false.
     */
    @NotNull
    public FieldsAndProperties field(String field, boolean modified, boolean referenced, boolean removed, boolean filterable) {
        return field(field, modified, referenced, removed, filterable, false);
    }

    /**
     * Registers the name, then adds it to each set whose flag is true. A false flag never clears
     * an earlier true, so field("x", true, ...) followed by field("x", false, ...) leaves x
     * modified.
     */
    @NotNull
    public FieldsAndProperties field(String field, boolean modified, boolean referenced, boolean removed, boolean filterable,
            boolean isIndexed) {
        fields.add(field);

        if (modified) {
            modified(field);
        }

        if (referenced) {
            referenced(field);
        }

        if (removed) {
            removed(field);
        }

        if (filterable) {
            filterable(field);
        }

        if (isIndexed) {
            indexed(field);
        }

        return this;
    }

    /**
     * Registers the name without any property; the single-property adders below rely on this so
     * that isField holds for every flagged name.
     */
    @NotNull
    public FieldsAndProperties field(String field) {
        fields.add(field);

        return this;
    }

    @NotNull
    private FieldsAndProperties append(@NotNull FieldProperties property) {
        field(property.getName(), property.getModified(), property.getReferenced(), property.getRemoved(),
                property.getFilterable(), property.isIndexed());
        return this;
    }

    @NotNull
    public FieldsAndProperties modified(String field) {
        field(field);
        modified.add(field);

        return this;
    }

    @NotNull
    public FieldsAndProperties referenced(String field) {
        field(field);
        referenced.add(field);

        return this;
    }

    /**
     * Private, so removed and filterable flags can only be set through the field overloads or the
     * command methods.
     */
    @NotNull
    private FieldsAndProperties removed(String field) {
        field(field);
        removed.add(field);

        return this;
    }

    @NotNull
    private FieldsAndProperties filterable(String field) {
        field(field);
        filterable.add(field);

        return this;
    }

    @NotNull
    protected FieldsAndProperties indexed(String field) {
        field(field);
        indexed.add(field);

        return this;
    }

    public boolean isField(String field) {
        return fields.contains(field);
    }

    public boolean isModified(String field) {
        return modified.contains(field);
    }

    public boolean isReferenced(String field) {
        return referenced.contains(field);
    }

    public boolean isRemoved(String field) {
        return removed.contains(field);
    }

    public boolean isFilterable(String field) {
        return filterable.contains(field);
    }

    public boolean isIndexed(String field) {
        return indexed.contains(field);
    }

    @SuppressWarnings("unused")
    @NotNull
    public Set<String> getModified() {
        // Returns a copy, so changes the caller makes do not reach this instance.
        return new HashSet<>(modified);
    }

    @NotNull
    public Set<String> getReferenced() {
        return new HashSet<>(referenced);
    }

    @NotNull
    public FieldsAndProperties where(@Nullable IWherePredicate predicate) {
        if (predicate != null) {

            for (String field : ((Node) predicate).accept(new ReferencedFieldsVisitor())) {
                referenced(field);
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties generatingSearch() {
        final boolean modified = true;
        final boolean referenced = false;
        final boolean removed = false;
        final boolean filterable = false;
        field("*", modified, referenced, removed, filterable);
        return this;
    }

    @NotNull
    public FieldsAndProperties search(@Nullable IPredicate predicate) {
        if (predicate != null) {

            for (String field : predicate.getNode().accept(new ReferencedFieldsVisitor())) {
                referenced(field);
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties bin(String originalField) {
        final boolean modified = false;
        final boolean referenced = true;
        final boolean removed = false;
        final boolean filterable = false;

        field(originalField, modified, referenced, removed, filterable);
        return this;
    }

    @NotNull
    public FieldsAndProperties bin(@NotNull FieldNode originalField, @Nullable FieldNode newField) {
        final boolean modified = false;
        final boolean referenced = false;
        final boolean removed = false;
        final boolean filterable = false;
        field(originalField.getFieldName(), modified, referenced, removed, filterable, originalField.isIndexed());

        if (newField != null) {
            final boolean newFieldModified = true;
            field(newField.getFieldName(), newFieldModified, referenced, removed, filterable, originalField.isIndexed());
        }

        return this;
    }

    @NotNull
    public <T extends IGroupBy> FieldsAndProperties by(@Nullable Collection<T> byFields) {
        if (byFields != null) {
            for (IGroupBy node : byFields) {
                if (node != null) {
                    for (String fieldName : ((Node) node).accept(new ReferencedFieldsVisitor())) {
                        if (fieldName.equals("_time")) {
                            field(fieldName, true, true, false, false);
                        } else {
                            field(fieldName, true, true, false, true);
                        }
                    }
                }
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties datamodel(@NotNull Iterable<String> fields) {
        for (String field : fields) {
            field(field, true, false, false, false);
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties fields(@NotNull Iterable<FieldNode> fields, boolean removeFields) {
        if (removeFields) {
            for (FieldNode field : fields) {
                field(field.getFieldName(), false, true, true, false, field.isIndexed());
            }
        } else {
            removed("*");
            filterable("_*");

            for (FieldNode field : fields) {
                field(field.getFieldName(), false, true, false, true, field.isIndexed());
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties fields(@Nullable Iterable<FieldNode> fields, boolean modified, boolean reference, boolean removed,
            boolean filterable) {
        if (fields != null) {
            for (FieldNode field : fields) {
                field(field.getFieldName(), modified, reference, removed, filterable, field.isIndexed());
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties from(IWherePredicate where, Collection<IGroupBy> groupBy, Iterable<ISelection> selections,
                                    Iterable<IOrdering> orderings) {
        return field("*").where(where).by(groupBy).select(selections).orderby(orderings);
    }

    @NotNull
    public FieldsAndProperties orderby(@Nullable Iterable<IOrdering> orderings) {
        if (orderings != null) {
            for (IOrdering o : orderings) {
                final FieldNode field = o.getField();
                referenced(o.getField().getFieldName());
                if (field.isIndexed()) {
                    indexed(field.getFieldName());
                }
            }
        }

        return this;
    }

    @NotNull
    protected FieldsAndProperties select(@Nullable Iterable<ISelection> selections) {
        if (selections != null) {
            for (ISelection selection : selections) {
                if (selection instanceof FieldNode) {
                    FieldNode fieldNode = (FieldNode)selection;

                    if (fieldNode.isIndexed()) {
                        indexed(fieldNode.getFieldName());
                    }

                    referenced(fieldNode.getFieldName());
                } else if (selection instanceof FunctionNode) {
                    aggregate(Collections.singletonList(selection));
                }
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties timechart(@Nullable StringNode sep, @Nullable StringNode format, Collection<IGroupBy> byFields, Iterable<ISelection> aggregates) {
        final boolean modified = true;
        final boolean referenced = true;
        final boolean removed = false;
        final boolean filterable = false;

        field("*", modified, referenced, removed, filterable);

        if (sep != null) {
            field(sep.toString(), modified, referenced, removed, filterable);
        }

        if (format != null) {
            field(format.toString(), modified, referenced, removed, filterable);
        }

        aggregate(aggregates).by(byFields);

        return this;
    }

    @NotNull
    public FieldsAndProperties rex(@NotNull String regex, @Nullable String offsetField) {
        final Collection<String> modifiedFields = new ArrayList<>();
        final char[] chars = regex.toCharArray();
        boolean escaping = false; // set after a backslash; the following character is taken literally
        int start = 0; // position marker for the field name, 0 when not inside a name
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\\') {
                escaping = true;
            } else if (chars[i] == '<' && !escaping) {
                start = i + 1;
            } else if (chars[i] == '>' && start != 0 && !escaping) {
                final String fieldName = new String(Arrays.copyOfRange(chars, start, i));
                modifiedFields.add(fieldName);
                start = 0;
            } else if (escaping) {
                escaping = false;
            }
        }

        // Flags are set only after the scan, so each name found is marked modified and referenced;
        // repeated names collapse in the sets.
        for (String modified : modifiedFields) {
            modified(modified);
            referenced(modified);
        }

        // A null or empty offsetField adds nothing.
        if (offsetField != null && !offsetField.isEmpty()) {
            modified(offsetField);
            referenced(offsetField);
        }

        return this;
    }

    /**
     * Marks the field referenced, and indexed when its node is. The assert on an empty name runs
     * only when assertions are enabled.
     */
    private void addFieldReferences(FieldNode fieldNode) {
        final String fieldName = fieldNode.getFieldName();

        if (fieldNode.isIndexed()) {
            indexed(fieldName);
        }

        assert !fieldName.isEmpty();
        referenced(fieldName);
    }

    @NotNull
    public FieldsAndProperties aggregate(@Nullable Iterable<ISelection> aggregates) {
        if (aggregates != null) {
            for (ISelection node : aggregates) {
                modified(node.getOutputField().getFieldName());

                TypeNode aggregateNode = node.getExpression();
                if (aggregateNode instanceof FunctionNode) {
                    for (TypeNode arg : ((FunctionNode) aggregateNode).getArguments()) {
                        // only add those nodes which are fields, not constants or any other expression
                        if (arg instanceof FieldNode) {
                            addFieldReferences((FieldNode) arg);
                        }
                    }
                } else if (aggregateNode instanceof FieldNode) {
                    // the aggregate expression is a field itself
                    addFieldReferences((FieldNode) aggregateNode);
                }
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties eval(@NotNull Iterable<AssignmentNode> assignments) {
        final ReferencedFieldsVisitor visitor = new ReferencedFieldsVisitor();

        for (AssignmentNode assignment : assignments) {
            if (assignment.getField().hasConstantAssignmentName()) {
                modified(assignment.getField().getAssignmentField().getFieldName());
            } else {
                modified("*");
            }

            for (String referenced : assignment.getExpression().accept(visitor)) {
                referenced(referenced);
            }
        }

        return this;
    }

    @NotNull
    public <T extends IGroupBy> FieldsAndProperties eventstats(List<ISelection> aggregates, List<T> byFields) {
        final boolean modified = false;
        final boolean referenced = false;
        final boolean removed = false;
        final boolean filterable = true;

        field("*", modified, referenced, removed, filterable);
        aggregate(aggregates);
        by(byFields);

        return this;
    }


    @NotNull
    public FieldsAndProperties iplocation(String ipField, String prefix, boolean allFields) {
        referenced(ipField);

        modified(prefix + "City");
        modified(prefix + "Country");
        modified(prefix + "Region");
        modified(prefix + "lat");
        modified(prefix + "lon");

        if (allFields) {
            modified(prefix + "Continent");
            modified(prefix + "MetroCode");
            modified(prefix + "Timezone");
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties timewrap() {
        referenced("*");
        modified("*");

        return this;
    }

    @NotNull
    public FieldsAndProperties lookup(@NotNull JoinNode[] joinKeys, @Nullable JoinNode[] selections) {
        for (JoinNode joinKey :joinKeys) {
            referenced(joinKey.getLeftSide().getFieldName());

        }

        if (selections == null || selections.length == 0) {
            modified("*");
        } else {
            for (JoinNode selection : selections) {
                modified(selection.getLeftSide().getFieldName());
            }
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties join(JoinType type, @NotNull Iterable<JoinCondition> conditions, boolean overwrite, String lhsAlias, String rhsAlias) {
        if (JoinCommand.usesAliasing(conditions, lhsAlias, rhsAlias)) {
            removed("*");

            // referenced and removed
            for (JoinCondition joinCondition : conditions) {
                final String left = joinCondition.getLhs().getFieldName();
                referenced(left);
                removed(left);
            }

            // modified and filterable
            modified(lhsAlias + ".*");
            if (type == JoinType.INNER || type == JoinType.LEFT) {
                filterable(lhsAlias + ".*");
            }

            modified(rhsAlias + ".*");
            if (type == JoinType.INNER || type == JoinType.RIGHT) {
                filterable(rhsAlias + ".*");
            }
        } else {
            for (JoinCondition joinCondition : conditions) {
                final String referencedField = joinCondition.getLhs().getFieldName();
                referenced(referencedField);

                if (overwrite) {
                    modified(referencedField);
                }
            }
        }
        return this;
    }

    @SuppressWarnings("unused")
    @NotNull
    public FieldsAndProperties mstats(Iterable<ISelection> aggregates, Collection<IGroupBy> byFields, IPredicate where) {
        // Produces the same properties as tstats.
        return tstats(aggregates, byFields, where);
    }

    @NotNull
    public FieldsAndProperties rename(@NotNull Iterable<RenameNode> renames) {
        for (RenameNode rename : renames) {
            final boolean oldFieldModified = false;
            field(rename.getFieldName(), oldFieldModified, true, true, false, rename.getField().isIndexed());
            final boolean newFieldModified = true;
            field(rename.getNewFieldName(), newFieldModified, false, false, false, rename.getField().isIndexed());
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties streamstats(Iterable<ISelection> aggregateNodes, Collection<IGroupBy> byFields) {
        aggregate(aggregateNodes).by(byFields);

        // internal prestats fields, referenced by pattern
        referenced("prestats_reserved_*");
        referenced("psrsvd_*");

        return this;
    }

    @NotNull
    public FieldsAndProperties table(@NotNull Iterable<FieldNode> fields) {
        field("*", false, false, true, false);

        for (FieldNode field : fields) {
            field(field.getFieldName(), true, true, false, true, field.isIndexed());
        }

        return this;
    }

    @NotNull
    public FieldsAndProperties tstats(Iterable<ISelection> aggregates, Collection<IGroupBy> byFields, IPredicate where) {
        return aggregate(aggregates).by(byFields).search(where);
    }

    @NotNull
    public FieldsAndProperties union() {
        filterable("*");
        return this;
    }

    /**
     * Counts distinct names, wildcard patterns included.
     */
    public int size() {
        return fields.size();
    }

    public void clear() {
        fields.clear();
        modified.clear();
        referenced.clear();
        removed.clear();
        filterable.clear();
        indexed.clear();
    }

    @NotNull
    public List<FieldProperties> toList() {
        final List<FieldProperties> metadata = new ArrayList<>();

        for (String field : fields) {
            metadata.add(new FieldProperties(field, modified.contains(field), referenced.contains(field),
                    removed.contains(field), filterable.contains(field), indexed.contains(field)));
        }

        return metadata;
    }
}
