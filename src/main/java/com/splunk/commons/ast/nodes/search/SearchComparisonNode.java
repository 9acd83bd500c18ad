/*
 * Models a single field-operator-value search term, such as a field compared to a string, number,
 * boolean, relative time or parameter. The constructor validates the value and precomputes a
 * matcher from the operator, the value and the case modifier. Rewriting and with() both go back
 * through the full constructor, so validation and the matcher stay consistent with the fields.
 */
package com.splunk.commons.ast.nodes.search;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.matchers.CidrMatcher;
import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.ast.matchers.NumberMatcher;
import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class SearchComparisonNode extends SearchLeafNode {
    private final Operator operator;
    private final FieldNode lhs;
    private final TypeNode rhs;

    private final boolean lhsQuoted;
    private final boolean rhsQuoted;
    private final boolean indexed;

    /**
     * Derived from the operator, the value and the modifier, which equality already covers, so it
     * is excluded from equals and hashCode.
     */
    @Nullable
    @EqualsAndHashCode.Exclude
    private final IMatcher matcher;

    @SuppressWarnings("WeakerAccess")
    public SearchComparisonNode(Operator operator, FieldNode lhs, TypeNode rhs) {
        this(operator, lhs, rhs, false, false, false, false, SearchModifier.NONE);
    }

    public SearchComparisonNode(Operator operator, FieldNode lhs, TypeNode rhs, boolean isNegated, boolean lhsQuoted, boolean rhsQuoted, boolean indexed, SearchModifier modifier) {
        super("function", isNegated, modifier);
        // A null lhs or rhs throws NullPointerException; the operator is not checked.
        Preconditions.checkNotNull(lhs);
        Preconditions.checkNotNull(rhs);

        // This runs before verifyRhs, so a quoted NumberNode is rejected even though its type is
        // otherwise accepted.
        if (rhsQuoted && rhs instanceof NumberNode) {
            throw new IllegalArgumentException("Invalid state detected. SearchComparisons must not have quoted numeric rhs.");
        }

        this.operator = operator;
        this.lhs = lhs;
        this.rhs = verifyRhs(rhs);
        this.lhsQuoted = lhsQuoted;
        this.rhsQuoted = rhsQuoted;
        this.indexed = indexed;
        // caseSensitive is true only for the CASE modifier; TERM and NONE both build a
        // case-insensitive term matcher.
        matcher = buildMatcher(operator, rhs, modifier == SearchModifier.CASE);
    }

    /**
     * Accepts exactly StringNode, NumberNode, BooleanNode, RelativeTimeModifierNode and
     * ParameterNode; any other TypeNode throws IllegalArgumentException.
     */
    private static TypeNode verifyRhs(TypeNode rhs) {
        if (!(rhs instanceof StringNode ||
            rhs instanceof NumberNode ||
            rhs instanceof BooleanNode ||
            rhs instanceof RelativeTimeModifierNode ||
            rhs instanceof ParameterNode)) {

            throw new IllegalArgumentException("Expected rhs to be a StringNode, NumberNode, BooleanNode, or RelativeTimeModifierNode.");
        }
        return rhs;
    }

    @Nullable
    private static IMatcher buildMatcher(Operator operator, TypeNode rhs, boolean caseSensitive) {
        // String values get a matcher only for EQUAL or NOT_EQUAL. A string compared with any
        // other operator falls through to null.
        if (rhs instanceof StringNode && (operator == Operator.EQUAL || operator == Operator.NOT_EQUAL)) {
            String value = ((StringNode) rhs).getValue();

            // A CIDR-shaped string gets a CidrMatcher, with no case handling. Any other string
            // becomes a term match that honours the case flag.
            if (CidrMatcher.isCidr(value)) {
                return new CidrMatcher(value);
            } else {
                return TermMatcher.matcher(value, caseSensitive);
            }

        } else if (rhs instanceof NumberNode) {
            return new NumberMatcher(((ValueNode) rhs).getValue(), operator);
        } else {
            return null;
        }
    }

    public Operator getOperator() {
        return operator;
    }

    @NotNull
    public FieldNode getLhs() {
        return lhs;
    }

    @NotNull
    public TypeNode getRhs() {
        return rhs;
    }

    public boolean isLhsQuoted() {
        return lhsQuoted;
    }

    public boolean isRhsQuoted() {
        return rhsQuoted;
    }

    /**
     * A numeric rhs is never quoted, because the constructor rejects that combination.
     */
    public boolean isNumeric() {
        return rhs instanceof NumberNode;
    }

    public boolean isIndexed() {
        return indexed;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        // The casts need the rewriter to return a FieldNode for lhs and a TypeNode for rhs; any
        // other node type throws ClassCastException.
        FieldNode newLhs = (FieldNode) lhs.accept(treeRewriter);
        TypeNode newRhs = (TypeNode) rhs.accept(treeRewriter);

        // When a side is removed, the comparison is replaced by whichever side survives. If lhs is
        // gone, the rewritten rhs is returned, even when it is null.
        if (newLhs == null) {
            return newRhs;
        }

        if (newRhs == null) {
            return newLhs;
        }

        // Returning this on identity lets callers detect that nothing changed. A new node keeps
        // negation, quoting, indexing and the modifier, and rebuilds the matcher.
        return (newLhs == lhs && newRhs == rhs) ? this : new SearchComparisonNode(operator, newLhs, newRhs, isNegated(), lhsQuoted, rhsQuoted, indexed, getModifier());
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // Children are visited lhs first, then rhs, and only then the inherited traversal.
        lhs.accept(treeTraverser);
        rhs.accept(treeTraverser);
        super.traverse(treeTraverser);
    }

    @Nullable
    @Override
    public IMatcher getMatcher() {
        return matcher;
    }

    /**
     * A fresh node is built so that the matcher is recomputed; switching to or from CASE changes
     * term matching.
     */
    public Node with(SearchModifier searchModifier) {
        return new SearchComparisonNode(operator, lhs, rhs, isNegated(), lhsQuoted, rhsQuoted, indexed, searchModifier);
    }
}
