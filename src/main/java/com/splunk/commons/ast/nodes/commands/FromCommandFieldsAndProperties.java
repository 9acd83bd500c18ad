/*
 * Records which referenced fields are indexed while a FROM command's WHERE predicate and group-by
 * fields are being collected. The where and by overrides first do the inherited handling. They
 * then walk the given nodes with ReferencedFieldNodesVisitor and pass the name of each field whose
 * isIndexed() is true to indexed(). Both return this, typed as the subclass, so calls can keep
 * chaining.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.ReferencedFieldNodesVisitor;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FromCommandFieldsAndProperties extends FieldsAndProperties {

    @Override
    @NotNull
    public FromCommandFieldsAndProperties where(@Nullable IWherePredicate predicate) {
        super.where(predicate);
        if (predicate != null) {
            // The predicate must also be a Node, because the visitor is applied through this cast.
            for (FieldNode field : ((Node) predicate).accept(new ReferencedFieldNodesVisitor())) {
                if (field.isIndexed()) {
                    indexed(field.getFieldName());
                }
            }
        }

        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public <T extends IGroupBy> FromCommandFieldsAndProperties by(@Nullable Collection<T> byFields) {
        super.by(byFields);

        if (byFields != null && !byFields.isEmpty()) {
            for (final IGroupBy node : byFields) {
                // Null entries in the group-by collection are skipped rather than visited.
                if (node == null) {
                    continue;
                }

                for (FieldNode field : ((Node) node).accept(new ReferencedFieldNodesVisitor())) {
                    if (field.isIndexed()) {
                        indexed(field.getFieldName());
                    }
                }
            }
        }

        return this;
    }
}
