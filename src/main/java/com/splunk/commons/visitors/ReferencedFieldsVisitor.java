package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This simply is a wrapper around the {@link ReferencedFieldNodesVisitor}
 * except that it returns a set of strings instead of field nodes
 */
public class ReferencedFieldsVisitor extends NodeVisitor<Set<String>> {
    private final ReferencedFieldNodesVisitor fieldNodesVisitor = new ReferencedFieldNodesVisitor();

    @NotNull
    @Override
    public Set<String> visit(Node node) {
        // Only names are kept, so fields that differ only in their indexed flag collapse into one
        // entry. The returned set is a fresh, mutable copy.
        Set<String> res = new HashSet<>();
        for (final FieldNode field : node.accept(fieldNodesVisitor)) {
            res.add(field.getFieldName());
        }
        return res;
    }
}
