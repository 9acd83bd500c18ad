/*
 * Static factories for building expression-tree nodes: literals, fields, navigations, assignments,
 * renames, comparisons, boolean combinators and aliases. Each method only constructs and returns a
 * node and keeps no state. The overloads that take IPredicate convert each side through
 * Predicate.where, so they throw IllegalStateException when handed a search predicate.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentTarget;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.Cardinality;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Expression {
    /**
     * The private constructor keeps the class from being instantiated, since it only holds static
     * factories.
     */
    private Expression() {

    }

    public static @NotNull
    StringNode string(@NotNull String value) {
        return new StringNode(value);
    }

    public static @NotNull
    NumberNode number(Number value) {
        return new NumberNode(value);
    }

    public static @NotNull
    BooleanNode bool(Boolean value) {
        return BooleanNode.load(value);
    }

    public static @NotNull
    MultiValueNode multivalue(@NotNull String[] mv) {
        // Each string becomes its own StringNode, in array order; an empty array gives a
        // MultiValueNode over an empty list.
        List<StringNode> sn = new ArrayList<>();
        for (String aMv : mv) {
            sn.add(new StringNode(aMv));
        }
        return new MultiValueNode(sn);
    }

    public static @NotNull
    MultiValueNode multivalue(List<StringNode> mv) {
        // The caller's list goes to the node as it is, with no conversion.
        return new MultiValueNode(mv);
    }

    public static @NotNull
    FieldNode field(String fieldName) {
        return new FieldNode(fieldName);
    }

    public static @NotNull
    FieldNode field(String fieldName, boolean indexed) {
        return new FieldNode(fieldName, indexed);
    }

    public static @NotNull
    FieldNode field(NavigationNode navigation, String fieldName) {
        return new FieldNode(navigation, fieldName);
    }

    public static @NotNull
    FieldNode field(NavigationNode navigation, String fieldName, boolean indexed) {
        return new FieldNode(navigation, fieldName, indexed);
    }

    public static @NotNull
    NavigationNode navigation(String navigationName) {
        return new NavigationNode(navigationName);
    }

    public static @NotNull
    NavigationNode navigation(String navigationName, Cardinality cardinality) {
        return new NavigationNode(navigationName, cardinality);
    }

    public static @NotNull
    NavigationNode navigation(NavigationNode source, String navigation) {
        return new NavigationNode(source, navigation);
    }

    public static @NotNull
    NavigationNode navigation(NavigationNode source, String navigation, Cardinality cardinality) {
        return new NavigationNode(source, navigation, cardinality);
    }

    public static @NotNull
    FunctionNode aggregate(@NotNull AggregateFunction function, String field) {
        // The function's toString() becomes the function name and the field name is wrapped in a
        // FieldNode argument; for example, a value whose toString() is "count" with field "bytes"
        // calls Function.create("count", FieldNode("bytes")).
        return Function.create(function.toString(), new FieldNode(field));
    }

    public static @NotNull
    AssignmentNode assignment(String fieldName, TypeNode expression) {
        // The plain field name is wrapped in a FieldNode that serves as the assignment target.
        return new AssignmentNode(new FieldNode(fieldName), expression);
    }

    public static @NotNull
    AssignmentNode assignment(AssignmentTarget lhs, TypeNode expression) {
        return new AssignmentNode(lhs, expression);
    }

    public static @NotNull
    RenameNode rename(String field, String newField) {
        return new RenameNode(field, newField);
    }

    public static @NotNull
    ComparisonNode equal(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.EQUAL, lhs, rhs);
    }

    public static @NotNull
    ComparisonNode equal(String fieldName, @NotNull String value) {
        // The value is always wrapped as a StringNode literal, so passing "5" compares against the
        // string, not a NumberNode; use the TypeNode overload for other literal kinds.
        return new ComparisonNode(Operator.EQUAL, field(fieldName), string(value));
    }

    public static @NotNull
    ComparisonNode notEqual(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.NOT_EQUAL, lhs, rhs);
    }

    public static @NotNull
    ComparisonNode greaterThan(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.GREATER_THAN, lhs, rhs);
    }

    public static @NotNull
    ComparisonNode greaterThanOrEqual(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.GREATER_THAN_OR_EQUAL, lhs, rhs);
    }

    public static @NotNull
    ComparisonNode lessThan(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.LESS_THAN, lhs, rhs);
    }

    public static @NotNull
    ComparisonNode lessThanOrEqual(@NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        return new ComparisonNode(Operator.LESS_THAN_OR_EQUAL, lhs, rhs);
    }

    public static @NotNull
    AndNode and(@NotNull List<IWherePredicate> args) {
        return new AndNode(args);
    }

    public static @NotNull
    AndNode and(IWherePredicate lhs, IWherePredicate rhs) {
        // The two operands go into a fixed-size two-element list from Arrays.asList, in lhs, rhs
        // order.
        return new AndNode(Arrays.asList(lhs, rhs));
    }

    public static @NotNull
    AndNode and(@NotNull IPredicate lhs, @NotNull IPredicate rhs) {
        // Both sides must report PredicateType.WHERE; the left side is converted first, so a
        // search predicate on either side ends in IllegalStateException before any node is built.
        return and(Predicate.where(lhs), Predicate.where(rhs));
    }

    public static @NotNull
    OrNode or(@NotNull List<IWherePredicate> args) {
        return new OrNode(args);
    }

    public static @NotNull
    OrNode or(IWherePredicate lhs, IWherePredicate rhs) {
        return new OrNode(Arrays.asList(lhs, rhs));
    }

    public static @NotNull
    OrNode or(@NotNull IPredicate lhs, @NotNull IPredicate rhs) {
        // Same conversion rule as the IPredicate form of and: either side being a search predicate
        // throws IllegalStateException.
        return or(Predicate.where(lhs), Predicate.where(rhs));
    }

    public static @NotNull
    XorNode xor(IWherePredicate lhs, IWherePredicate rhs) {
        // Only two-operand forms of xor exist; unlike and/or, there is no list overload.
        return new XorNode(Arrays.asList(lhs, rhs));
    }

    public static @NotNull
    XorNode xor(@NotNull IPredicate lhs, @NotNull IPredicate rhs) {
        return xor(Predicate.where(lhs), Predicate.where(rhs));
    }

    public static @NotNull
    BooleanFunctionNode in(List<TypeNode> args) {
        // Builds a boolean function node named "in" over the arguments as given, with no check on
        // their count or order.
        return new BooleanFunctionNode("in", args);
    }

    public static @NotNull
    NotNode not(@NotNull IPredicate operand) {
        return new NotNode(operand);
    }

    public static @NotNull
    AliasNode as(String field, TypeNode expression) {
        // The argument order is swapped here: the alias name comes first, but AliasNode receives
        // the expression first and the name second.
        return new AliasNode(expression, field);
    }

    public static @NotNull
    FieldTemplateNode fieldTemplate(TypeNode... parts) {
        // The varargs array is wrapped by Arrays.asList, so calling with no parts gives an empty
        // list.
        return new FieldTemplateNode(Arrays.asList(parts));
    }
}
