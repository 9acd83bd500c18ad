/*
 * Renders predicates and command chains as tagged strings such as _term(x) or _field(host), so two
 * subtrees can be ordered by plain string comparison. reorderRequired renders both sides and
 * reports true when the left one sorts after the right. Node types without an override reach the
 * catch-all and throw, so every node kind that can reach this visitor needs its own case. Several
 * renderings drop detail: function calls keep only their name, fields keep only their name, and
 * all subsearches look the same.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.LogicalBooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A visitor which can be used to get a string version of the AST that can be used to compare two subparts of the ast.
 */
public class ComparableStringVisitor extends NodeVisitor<String> {
    public boolean reorderRequired(@NotNull Node lhs, @NotNull Node rhs) {
        String lhsComparable = lhs.accept(this);
        String rhsComparable = rhs.accept(this);
        // Uses plain String.compareTo, so _number(10) sorts before _number(9) because 1 precedes
        // 9.
        return lhsComparable.compareTo(rhsComparable) > 0;
    }

    @Override
    @NotNull
    public String visit(Node node) {
        throw new IllegalStateException("Shouldn't get to ComparableStringVisitor.visit(Node node) for '" + node.getClass().getSimpleName() + "'.");
    }

    @Override
    @NotNull
    public String visit(SearchFunctionNode searchFunctionNode) {
        // Arguments are joined with commas in their given order, e.g. _x(_term(a),_term(b)).
        // Nothing else about the function node is written, so the arguments alone decide the text.
        StringBuilder buffer = new StringBuilder();
        buffer.append("_x(");
        List<SearchNode> nodes = searchFunctionNode.getArguments();
        for (int i = 0; i < nodes.size(); i++) {
            SearchNode sn = nodes.get(i);
            buffer.append(sn.accept(this));
            if (i + 1 < nodes.size()) {
                buffer.append(',');
            }
        }
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public String visit(RelativeTimeModifierNode relativeTimeModifierNode) {
        return "_relative_time_modifier(" + relativeTimeModifierNode + ')';
    }

    @Override
    @NotNull
    public String visit(SearchSubSearchPredicateNode searchSubSearchPredicateNode) {
        // All subsearches render the same, so comparing two of them never asks for a reorder.
        return "_subsearch()";
    }

    @Override
    @NotNull
    public String visit(SearchComparisonNode searchComparisonNode) {
        // The indexed flag picks the tag, and _indexed sorts before _non_indexed; the negation and
        // quoting flags are not written.
        if (searchComparisonNode.isIndexed()) {
            return "_indexed_comparison(" + searchComparisonNode.getLhs().accept(this) + searchComparisonNode.getOperator() + searchComparisonNode.getRhs().accept(this) + ')';
        } else {
            return "_non_indexed_comparison(" + searchComparisonNode.getLhs().accept(this) + searchComparisonNode.getOperator() + searchComparisonNode.getRhs().accept(this) + ')';
        }
    }

    @Override
    @NotNull
    public String visit(SearchPhraseNode searchPhraseNode) {
        return "_phrase(" + searchPhraseNode.getValue() + ')';
    }

    @Override
    @NotNull
    public String visit(SearchTermNode searchTermNode) {
        return "_term(" + searchTermNode.getValue() + ')';
    }

    @Override
    @NotNull
    public String visit(StringNode stringNode) {
        return "_string(" + stringNode.getValue() + ')';
    }

    @Override
    @NotNull
    public String visit(FieldNode node) {
        // Only the field name is written, not its source, so host under different sources compares
        // equal.
        return "_field(" + node.getFieldName() + ')';
    }

    @Override
    @NotNull
    public String visit(NumberNode numberNode) {
        return "_number(" + numberNode.getValue() + ')';
    }

    @Override
    @NotNull
    public String visit(ParameterNode parameterNode) {
        return "_parameter(" + parameterNode.getName() + ')';
    }

    @Override
    @NotNull
    public String visit(FunctionNode node) {
        // Arguments are left out, so calls to the same function compare equal.
        return "_function(" + node.getFunctionName() + ')';
    }

    @Override
    @NotNull
    public String visit(BooleanNode booleanNode) {
        return "_bool(" + booleanNode.getValue() + ')';
    }

    @Override
    @NotNull
    public String visit(NullNode nullNode) {
        return "_null()";
    }

    @Override
    @NotNull
    public String visit(LogicalBooleanFunctionNode logicalBooleanFunctionNode) {
        StringBuilder buffer = new StringBuilder();
        buffer.append("_x(");
        // Same layout as search function groups: the arguments in order, separated by commas,
        // inside _x(...).
        List<TypeNode> nodes = logicalBooleanFunctionNode.getArguments();
        for (int i = 0; i < nodes.size(); i++) {
            TypeNode sn = nodes.get(i);
            buffer.append(sn.accept(this));
            if (i + 1 < nodes.size()) {
                buffer.append(',');
            }
        }
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    @NotNull
    public String visit(ComparisonNode comparisonNode) {
        return "_comparison(" + comparisonNode.getLhs().accept(this) + comparisonNode.getOperator() + comparisonNode.getRhs().accept(this) + ')';
    }

    @Override
    @NotNull
    public String visit(CommandNode commandNode) {
        // No sources gives name(); one gives upstream|name(); two or more give
        // first|name()[second], and any third source is not written.
        if (commandNode.getSources().isEmpty()) {
            return commandNode.getCommandName() + "()";
        } else if (commandNode.getSources().size() == 1) {
            return commandNode.getSource().accept(this) + "|" + commandNode.getCommandName() + "()";
        } else {
            return commandNode.getSources().get(0).accept(this) + "|" + commandNode.getCommandName() + "()[" + commandNode.getSources().get(1).accept(this) + ']';
        }
    }

    @Override
    @NotNull
    public String visit(WhereCommand node) {
        // Where and search put their predicate into the text, unlike the generic command form.
        return node.getSource().accept(this) + "|where(" + node.getPredicate().getNode().accept(this) + ')';
    }

    @Override
    @NotNull
    public String visit(SearchCommand searchCommand) {
        String predicate = searchCommand.getPredicate().getNode().accept(this);
        // A generating search has no upstream in the text; otherwise the source chain comes first.
        if (searchCommand.isGenerating()) {
            return "search(" + predicate + ')';
        } else {
            return searchCommand.getSource().accept(this) + "|search(" + predicate + ')';
        }
    }
}
