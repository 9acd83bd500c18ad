/*
 * Describes one sort key: a field, its sort order and its field type. The string constructors
 * build the field node and fill in ascending order and the automatic field type as defaults, and
 * all of them end in the FieldNode constructor. Rewriting and traversal descend into the field
 * only, with order and type carried over unchanged.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class SortNode extends TypeNode implements IOrdering{
    public static final SortOrder DEFAULT_ORDER = SortOrder.ASC;
    public static final FieldType DEFAULT_FIELD_TYPE = FieldType.AUTO;

    private final FieldNode field;
    private final SortOrder sortOrder;
    private final FieldType fieldType;

    public SortNode(String fieldName) {
        this(Expression.field(fieldName), DEFAULT_ORDER, DEFAULT_FIELD_TYPE);
    }

    public SortNode(String fieldName, SortOrder sortOrder) {
        this(Expression.field(fieldName), sortOrder, DEFAULT_FIELD_TYPE);
    }

    /**
     * The empty-name check runs only after the delegated constructor has already built the field
     * from fieldName. The two shorter string constructors do not perform this check.
     */
    public SortNode(String fieldName, SortOrder sortOrder, FieldType fieldType) {
        this(Expression.field(fieldName), sortOrder, fieldType);

        MorePreconditions.checkNotEmpty(fieldName);
    }

    /**
     * Only the field is checked for null; sortOrder and fieldType are stored as given.
     */
    public SortNode(FieldNode field, SortOrder sortOrder, FieldType fieldType) {
        super("sortby");

        Preconditions.checkNotNull(field);
        this.field = field;
        this.sortOrder = sortOrder;
        this.fieldType = fieldType;
    }

    @Override
    public FieldNode getField() {
        return field;
    }

    @Override
    public SortOrder getSortOrder() {
        return sortOrder;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        // A new node is built only when the rewriter replaced the field, and it keeps the same
        // order and type. The rewriter's result must be a FieldNode, or the cast throws.
        FieldNode newField = (FieldNode) field.accept(treeRewriter);
        return newField == field ? this
                : new SortNode(newField, sortOrder, fieldType);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // Visits this node through the inherited traversal before descending into the field.
        super.traverse(treeTraverser);
        field.accept(treeTraverser);
    }
}
