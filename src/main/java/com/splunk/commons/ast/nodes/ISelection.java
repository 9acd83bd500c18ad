/*
 * A selectable expression built on getTypeNode. It can derive an output field named by the
 * SplV2Formatter text of the expression, wrap itself in an alias, or hand back its expression cast
 * to a chosen TypeNode subtype.
 */
package com.splunk.commons.ast.nodes;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.SplV2Formatter;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ISelection extends IExpression {
    /**
     * By default the output field is the one createField builds; implementers can override this to
     * name a different field.
     */
    default FieldNode getOutputField() {
        return createField();
    }

    default FieldNode createField() {
        return Expression.field(getTypeNode().accept(new SplV2Formatter()));
    }

    default @NotNull
    AliasNode as(@NotNull FieldNode asField) {
        Preconditions.checkNotNull(asField);

        return new AliasNode(getTypeNode(), asField);
    }

    default @NotNull
    AliasNode as(@NotNull String asField) {
        MorePreconditions.checkNotEmpty(asField);

        return new AliasNode(getTypeNode(), asField);
    }

    default <T extends TypeNode> T getExpression() {
        // The cast is unchecked: a wrong type argument does not fail here, but fails with
        // ClassCastException where the result is used as that type.
        return (T) getTypeNode();
    }
}
