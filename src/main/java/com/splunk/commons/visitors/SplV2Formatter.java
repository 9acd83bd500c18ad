/*
 * Renders a parsed SPL syntax tree back into second-dialect SPL text, overriding the first-dialect
 * formatter wherever the output differs. Each visit method builds its string by calling
 * accept(this) on child nodes, so a pipeline prints its source first and then " | " and the
 * command. Two private flags, useFromSortMode and binFieldBeforeOptions, plus the inherited
 * useSpanOptionMode, are switched on around a nested call and restored afterwards, which changes
 * how sort and bin nodes print inside FROM ORDER BY and stats BY clauses. Identifiers that match a
 * lexer rule name are single-quoted. Strings are double-quoted with backslash escapes.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.ExpandCommand;
import com.splunk.commons.ast.nodes.commands.FlattenCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GenericCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.JoinClause;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ExistsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NegationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RegexNode;
import com.splunk.commons.ast.nodes.expressions.SearchLiteralNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.StringTemplateNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.datasets.AliasedDataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.datasets.ITransientDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.VariableDataset;
import com.splunk.commons.util.StringUtils;
import com.splunk.spl.parser.SplunkCommandLexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Formatter which extends SplV1Formatter. Because SplV1 & V2 have different code for certain commands.
 */
public class SplV2Formatter extends SplV1Formatter {
    @Override
    public String visit(AliasedDataset aliasedDataset) {
        // The alias goes through quoteIdentifier, so it is single-quoted only when it matches a
        // lexer rule name, ignoring case.
        return aliasedDataset.getDataset().accept(this) + " AS " + quoteIdentifier(aliasedDataset.getAlias());
    }

    @Override
    public String visit(FunctionNode functionNode) {
        // Only the function named exactly "dataset" takes this path: each argument is rendered by
        // this formatter and the results are joined with ", ", so arguments a and b give
        // dataset(a, b). Every other function uses the parent's rendering.
        if(functionNode.getFunctionName().equals("dataset")) {
            return functionNode.getFunctionName() + '(' + functionNode.getArguments().stream().map(e -> e.accept(this)).collect(Collectors.joining(", ")) + ')';
        }
        return super.visit(functionNode);
    }

    /**
     * When true, SortNode prints in SQL style as the field plus an optional DESC. Only the FROM
     * ORDER BY clause sets it, and that clause restores the previous value afterwards.
     */
    private boolean useFromSortMode;

    @Override
    @Nullable
    public String visit(SortNode sortNode) {
        // Outside a FROM ORDER BY clause, sort nodes keep the parent's syntax.
        if (!useFromSortMode) {
            return super.visit(sortNode);
        }

        StringBuilder buffer = new StringBuilder();
        buffer.append(sortNode.getField().accept(this));

        // Ascending order adds no suffix, so field x ascending gives "x" and descending gives "x
        // DESC".
        if (sortNode.getSortOrder() == SortOrder.DESC)
            buffer.append(" DESC");

        return buffer.toString();
    }

    @Override
    public String visit(ExistsNode existsNode) {
        return "EXISTS (" + existsNode.getSubquery().accept(this) + ')';
    }

    @Override
    public String visit(SearchLiteralNode searchLiteralNode) {
        return '`' + searchLiteralNode.getSearchPredicate().getNode().accept(this) + '`';
    }

    @Override
    public String visit(@NotNull ComparisonNode node) {
        // The check compares by identity against the shared NullNode.INSTANCE. With it, x = null
        // becomes "x IS NULL" and x != null becomes "x IS NOT NULL". Any other operator against
        // null falls through to the generic form below.
        if (node.getRhs() == NullNode.INSTANCE) {
            if (node.getOperator() == Operator.EQUAL) {
                return node.getLhs().accept(this) + " IS NULL";
            } else if (node.getOperator() == Operator.NOT_EQUAL) {
                return node.getLhs().accept(this) + " IS NOT NULL";
            }
        }
        // The three parts are joined with no added spaces, so any spacing must come from
        // toSplOperator.
        return String.format("%1$s%2$s%3$s", node.getLhs().accept(this), node.getOperator().toSplOperator(), node.getRhs().accept(this));
    }

    @Override
    @NotNull
    public String visit(ThruCommand thruCommand) {
        // Builds "source | name [mode=m] target". IntoCommand also uses this layout, and the name
        // comes from the node's getCommandName.
        StringBuilder buffer = new StringBuilder();

        buffer.append(thruCommand.getSource().accept(this));
        buffer.append(" | ");
        buffer.append(thruCommand.getCommandName());

        // A null mode leaves out the whole mode= option.
        if (thruCommand.getMode() != null) {
            buffer.append(" mode=");
            buffer.append(thruCommand.getMode());
        }

        buffer.append(' ');
        buffer.append(thruCommand.getTarget().accept(this));

        return buffer.toString();
    }

    @Override
    public String visit(StarNode starNode) {
        // A star with a source prints as source.*, and a bare star prints as *.
        if (starNode.getSource() != null) {
            return starNode.getSource().accept(this) + ".*";
        }
        return "*";
    }

    @Override
    public String visit(CommandOption commandOption) {
        // The option name is quoted only when it matches a reserved word. The value is rendered by
        // its own visit method.
        return quoteIdentifier(commandOption.getName()) + '=' + commandOption.getValue().accept(this);
    }

    @Override
    @NotNull
    public String visit(IntoCommand intoCommand) {
        // The cast picks the ThruCommand overload above, so into shares the thru layout.
        return visit((ThruCommand) intoCommand);
    }

    /**
     * When true, a bin grouping prints its field before its options. Only appendStatsByFields sets
     * it, and it restores the previous value afterwards.
     */
    private boolean binFieldBeforeOptions;

    @Override
    protected void visitBinNodeCore(@NotNull StringBuilder buffer, @NotNull FieldNode binField, @Nullable BinOptionsNode binOptions) {
        // For field f and options o, true gives "f o" and false gives "o f". With null options,
        // true gives "f" and false gives " f", starting with a space.
        if (binFieldBeforeOptions) {
            buffer.append(visit(binField, false));
            if (binOptions != null) {
                buffer.append(' ');
            }
        }

        if (binOptions != null) {
            buffer.append(binOptions.accept(this));
        }

        if (!binFieldBeforeOptions) {
            buffer.append(' ').append(visit(binField, false));
        }
    }

    @Override
    protected void visitDedupCore(@NotNull DedupCommand node, @NotNull StringBuilder buffer) {
        // A limit of 1 is left out, so limit 3 appends " 3" and limit 1 appends nothing. The
        // consecutive and keepempty flags are printed only when true.
        if (node.getLimit() != 1) {
            buffer.append(' ').append(node.getLimit());
        }
        if (node.isConsecutive()) {
            buffer.append(" consecutive=true");
        }
        if (node.isKeepEmpty()) {
            buffer.append(" keepempty=true");
        }

        if (!node.getFields().isEmpty()) {
            // The field list is rendered without quote conversion and joined by
            // StringUtils.commaSeparate.
            buffer.append(' ').append(StringUtils.commaSeparate(asSplList(node.getFields(), false)));
        }
    }

    @Override
    public String visit(NavigationNode navigationNode) {
        // The name goes through quoteName. A source, if present, is rendered recursively and
        // prefixed with a dot, so a chain a → b → c prints as a.b.c.
        String retVal = quoteName(navigationNode.getName());

        if (navigationNode.getSource() != null) {
            retVal = navigationNode.getSource().getNode().accept(this) + '.' + retVal;
        }

        return retVal;
    }

    @Override
    @NotNull
    public String visit(ParameterNode parameterNode) {
        // The parameter gets a $ prefix, and its name is single-quoted only when
        // StringUtils.isQuoteNeeded says so. Unlike quoteName, there is no reserved-word check
        // here.
        return '$' + (StringUtils.isQuoteNeeded(parameterNode.getName()) ? StringUtils.applySingleQuoting(parameterNode.getName()): parameterNode.getName());
    }

    @Override
    public String visit(@NotNull NotNode notNode) {
        // NOT around an in or like call folds into infix "x NOT IN (...)" or "x NOT LIKE y". Every
        // other operand goes to the parent's NOT rendering.
        TypeNode operand = notNode.getOperand();
        if (operand instanceof BooleanFunctionNode) {
            switch (((FunctionNode) operand).getFunctionName()) {
                case "in": return formatInNode((BooleanFunctionNode) operand, true);
                case "like": return formatLike((BooleanFunctionNode) operand, true);
            }
        }

        return super.visit(notNode);
    }

    @Override
    public String visit(@NotNull BooleanFunctionNode booleanFunctionNode) {
        // in and like print as infix operators instead of function calls. Other boolean functions
        // use the parent's rendering.
        switch (booleanFunctionNode.getFunctionName()) {
            case "in": return formatInNode(booleanFunctionNode, false);
            case "like": return formatLike(booleanFunctionNode, false);
            default: return super.visit(booleanFunctionNode);
        }
    }

    @NotNull
    private String formatLike(@NotNull BooleanFunctionNode node, boolean negated) {
        // Needs at least two arguments: the first is the tested value and the second the pattern.
        // For x and the string a% this gives x LIKE "a%".
        return node.getArguments().get(0).accept(this) + (negated ? " NOT": "") + " LIKE " + node.getArguments().get(1).accept(this);
    }

    @Override
    protected <T extends TypeNode> List<String> asSplList(@NotNull Iterable<T> args, boolean fieldQuoteConversion) {
        // The caller's fieldQuoteConversion is ignored and false is always passed on. That
        // includes the calls in appendStatsByFields and appendAggregates that pass true.
        return super.asSplList(args, false);
    }

    @Override
    @Nullable
    public String visit(FieldNode node) {
        // Fields always render without single-to-double quote conversion.
        return visit(node, false);
    }

    @Override
    @NotNull
    public String visit(@NotNull DatasetReference datasetReference) {
        StringBuilder stringBuilder = new StringBuilder();
        // The module prefix appears only when the reference is not local and the module is
        // non-empty. Module m and name d give m.d. Both parts go through quoteName.
        if (!datasetReference.isLocalName() && !datasetReference.getModule().equals("")) {
            stringBuilder.append(quoteName(datasetReference.getModule())).append(".");
        }
        stringBuilder.append(quoteName(datasetReference.getName()));
        return stringBuilder.toString();
    }

    @Override
    @Nullable
    public String visit(@NotNull FieldNode node, boolean quoteSingleToDouble) {
        // If reserved-word quoting changes the name, a new FieldNode holding the quoted name is
        // formatted and the caller's node is left untouched. The quoteSingleToDouble argument is
        // ignored and false is always passed.
        String fieldName = quoteIdentifier(node.getFieldName());
        if (!node.getFieldName().equals(fieldName))
            node = new FieldNode(fieldName);

        return super.visit(node, false);
    }

    // Lexer rule names, apart from the non-keyword tokens listed here, must be quoted when used as identifiers
    private static final Set<String> reservedWords = Arrays.stream(SplunkCommandLexer.ruleNames).filter(s -> !Arrays.asList("String", "IDENTIFIER", "PARAMETER", "INTEGER", "OUTPUT").contains(s)).collect(Collectors.toSet());


    /**
     * Does a case-insensitive linear scan over every reserved word. On a match the name is
     * single-quoted with StringUtils.applySingleQuoting, and otherwise it is returned unchanged.
     */
    private static String quoteIdentifier(@NotNull String identifier) {
        return reservedWords.stream().anyMatch(n -> n.equalsIgnoreCase(identifier)) ? StringUtils.applySingleQuoting(identifier) : identifier;
    }

    /** Quotes a name that is not a field (a dataset or navigation name) as field names are quoted. */
    private static String quoteName(@NotNull String name) {
        // A name that StringUtils reports as needing quotes is single-quoted straight away.
        // Otherwise it still gets quoted if it collides with a reserved word.
        return StringUtils.isQuoteNeeded(name) ? StringUtils.applySingleQuoting(name) : quoteIdentifier(name);
    }

    @Override
    @NotNull
    public String visit(StringNode stringNode) {
        // Every string literal is printed double-quoted with backslash escapes, whatever quoting
        // the source used.
        return  escapeString(stringNode.getValue());
    }

    @Override
    @NotNull
    protected String formatRegex(@NotNull StringNode regexNode) {
        // A regex held in a StringNode prints as an ordinary double-quoted string literal through
        // visit(StringNode).
        return regexNode.accept(this);
    }

    /**
     * Matches one double quote or backslash and captures it as group 1.
     */
    public static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV2 = Pattern.compile("([\"\\\\])");

    private static String escapeStringUnquoted(CharSequence s) {
        // Escapes double quote, backslash, newline, carriage return, form feed, tab and backspace
        // (char 8) as two-character sequences and copies every other character. It adds no
        // surrounding quotes, so template parts can reuse it. For example, a"b followed by a
        // newline becomes a\"b\n.
        StringBuilder stringBuilder = new StringBuilder(s.length());
        for (int i = 0; i<s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    stringBuilder.append("\\\"");
                    break;
                case '\\':
                    stringBuilder.append("\\\\");
                    break;
                case '\n':
                    stringBuilder.append("\\n");
                    break;
                case '\r':
                    stringBuilder.append("\\r");
                    break;
                case '\f':
                    stringBuilder.append("\\f");
                    break;
                case '\t':
                    stringBuilder.append("\\t");
                    break;
                case 8:
                    stringBuilder.append("\\b");
                    break;

                default:
                    stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    private static String escapeString(@NotNull CharSequence s) {
        // Wraps the escaped text in double quotes.
        return '"' + escapeStringUnquoted(s) + '"';
    }

    @Override
    @NotNull
    public String visit(RegexNode regexNode) {
        // Overload resolution picks the static formatRegex(RegexNode) below, not the StringNode
        // overload.
        return formatRegex(regexNode);
    }

    private static String formatRegex(RegexNode regexNode) {
        assert regexNode != null;
        // Prints a slash-delimited literal with inner slashes escaped and the modifiers appended.
        // Regex a/b with modifiers i gives /a\/b/i. Existing backslashes are not doubled.
        return '/' + regexNode.getRegex().replace("/", "\\/") + '/' + regexNode.getModifiers();
    }

    @Override
    @NotNull
    public String visit(UnionCommand node) {
        // The union keyword is added here, while formatUnion produces only the options and the
        // sources.
        return "union " + formatUnion(node);
    }

    @Override
    @NotNull
    protected String formatUnion(@NotNull UnionCommand node) {
        // Option text comes first, then each source formatted as a subsearch, joined with ", ".
        return visitUnionOptions(node) + StringUtils.join(", ", formatSubsearches(node.getSources()));
    }

    @Override
    @NotNull
    protected String visitRexCommandSed(@NotNull TypeNode sedExpression) {
        // The sed expression prints through its inner typed node.
        return sedExpression.getTypeNode().accept(this);
    }

    @NotNull
    @Override
    protected String visitRexCommandRegex(@NotNull TypeNode node) {
        TypeNode regexTypeNode = node.getTypeNode();
        // The inner node is expected to be typed regex or string. This is checked only when
        // assertions are enabled.
        assert Arrays.asList("regex", "string").contains(regexTypeNode.getType());
        return regexTypeNode.accept(this);
    }

    private String formatTemplateParts(List<TypeNode> parts, Function<String, String> escapeFunction) {
        // Folds the parts left to right. Literal StringNode parts are escaped with the given
        // function and appended as they are, and every other part is rendered and wrapped in
        // ${...}. Parts "id-" and field x give id-${x}. The combiner is only used by parallel
        // streams, and this stream is sequential.
        return parts.stream().reduce(
                "",
                (acc, part) -> {
                    if (part instanceof StringNode) {
                        StringNode strNode = (StringNode) part;
                        String partStr = escapeFunction.apply(strNode.getValue());
                        return acc + partStr;
                    } else {
                        String partStr = part.accept(this);
                        return String.format("%1$s${%2$s}", acc, partStr);
                    }
                },
                (acc1, acc2) -> acc1 + acc2
        );
    }

    @Override
    public String visit(FieldTemplateNode fieldTemplateNode) {
        // A field template escapes its literal parts for single quotes and is wrapped in single
        // quotes, for example 'id-${x}'.
        String fieldTemplate = formatTemplateParts(fieldTemplateNode.getTemplateExpressionParts(), StringUtils::escapeStringSpecialCharsSingleQuote);
        return String.format("'%1$s'", fieldTemplate);
    }

    @Override
    public String visit(StringTemplateNode stringTemplateNode) {
        // A string template escapes its literal parts with escapeStringUnquoted and is wrapped in
        // double quotes.
        String stringTemplate = formatTemplateParts(stringTemplateNode.getTemplateExpressionParts(), SplV2Formatter::escapeStringUnquoted);
        return String.format("\"%1$s\"", stringTemplate);
    }

    @Override
    @Nullable
    protected String visit(@NotNull AssignmentNode node, boolean lhsConvert, boolean rhsConvert) {
        // Both sides of an assignment are always formatted without conversion, whatever the caller
        // requests.
        return super.visit(node, false, false);
    }

    @Override
    protected String createAggFunctionCall(@NotNull String function, @Nullable FieldNode field) {
        // A null field, or one that renders as empty text, gives an empty argument list. count
        // with no field gives count(), and avg with field x gives avg(x).
        String fieldName = "";
        if (field != null) {
            fieldName = field.accept(this);
        }

        if (fieldName.isEmpty()) {
            return String.format("%1$s()", function);
        }

        return String.format("%1$s(%2$s)", function, fieldName);
    }

    @Override
    protected String createAggFunctionCallWithEval(@NotNull String function, @NotNull TypeNode evalFunc) {
        // The evaluated expression is rendered inline as the single argument, for example
        // max(x+1).
        return String.format("%1$s(%2$s)", function, evalFunc.accept(this));
    }

    @Override
    protected String createSparklineFunctionCall(@NotNull FunctionNode node) {
        return getSparklineFunctionCall(node, false);
    }

    @Override
    public String visit(BooleanNode booleanNode) {
        // The text is whatever the node's own toString returns.
        return booleanNode.toString();
    }

    @Override
    @NotNull
    public String visit(ArrayNode arrayNode) {
        // Elements are rendered recursively and joined inside brackets, so an empty array gives
        // [].
        return '[' + arrayNode.getElements().stream().map(e -> e.accept(this)).collect(Collectors.joining(", ")) + ']';
    }

    @Override
    @NotNull
    public String visit(MapNode mapNode) {
        // Pairs are joined with ", " inside braces. Each pair prints as key: value through the
        // KeyValuePair overload.
        return '{' + mapNode.getKeyValuePairs().stream().map(e -> e.accept(this)).collect(Collectors.joining(", ")) + '}';
    }

    @Override
    @NotNull
    public String visit(MapNode.KeyValuePair keyValuePair) {
        return keyValuePair.getKey().accept(this) + ": " + keyValuePair.getValue().accept(this);
    }

    @Override
    @NotNull
    public String visit(NullNode nullNode) {
        // Null is always printed as the lowercase keyword null.
        return "null";
    }

    @Override
    @NotNull
    public String visit(@NotNull HeadCommand headCommand) {
        // Builds "source | head [keeplast=k] [while (p)] [n]". keeplast appears only when a
        // predicate is present and keeplast is true, and it appends the keeplast object itself.
        // The limit comes after the while clause.
        StringBuilder buffer = new StringBuilder();

        buffer.append(headCommand.getSource().accept(this));
        buffer.append(" | head");

        if (headCommand.getPredicate() != null) {
            if (headCommand.getKeeplast() != null && headCommand.getKeeplast().getValue()) {
                buffer.append(" keeplast=").append(headCommand.getKeeplast());
            }

            buffer.append(" while (").append( headCommand.getPredicate().getTypeNode().accept(this)).append(')');
        }

        if (headCommand.getLimit() != null) {
            buffer.append(' ').append(headCommand.getLimit().getValue());
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(@NotNull FromCommand fromCommand) {
        StringBuilder buffer = new StringBuilder();

        // The dataset is rendered before the check below, even when its text is then not printed.
        String dataset = fromCommand.getDataset().accept(this);

        // The FROM clause is left out only when the dataset is a TransientDataset whose source is
        // a NullCommand. Any other dataset prints as "FROM dataset".
        if (!(fromCommand.getDataset() instanceof TransientDataset) || !(((ITransientDataset)fromCommand.getDataset()).getSource() instanceof NullCommand)) {
            buffer.append("FROM ");
            buffer.append(dataset);
        }

        // Each join clause supplies its own leading space, so clauses are appended directly.
        for (JoinClause joinClause : fromCommand.getJoins()) {
            buffer.append(joinClause.accept(this));
        }

        if (fromCommand.getWhere() != null) {
            buffer.append(" WHERE ");
            buffer.append(fromCommand.getWhere().getNode().accept(this));
        }

        if (!fromCommand.getGroupBy().isEmpty()) {
            // Span option mode is switched off while the GROUP BY list renders, then set back to
            // its previous value.
            boolean oldUseSpanOptionMode = useSpanOptionMode;
            useSpanOptionMode = false;

            buffer.append(" GROUP BY ");
            buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(fromCommand.getGroupBy()), false)));

            useSpanOptionMode = oldUseSpanOptionMode;
        }

        // Clauses always print in this fixed order: FROM, joins, WHERE, GROUP BY, SELECT, HAVING,
        // ORDER BY, LIMIT, OFFSET.
        if (!fromCommand.getSelect().isEmpty()) {
            buffer.append(" SELECT ");
            if (fromCommand.getDistinct()) {
                buffer.append("DISTINCT ");
            }
            buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(fromCommand.getSelect()), false)));
        }

        if (fromCommand.getHaving() != null) {
            buffer.append(" HAVING ");
            buffer.append(fromCommand.getHaving().getNode().accept(this));
        }

        if (!fromCommand.getOrderBy().isEmpty()) {
            buffer.append(" ORDER BY ");
            // Switches sort nodes to the "field DESC" form for this list only, then restores the
            // previous value so an enclosing clause keeps its mode.
            boolean oldUseFromSortMode = useFromSortMode;
            useFromSortMode = true;
            buffer.append(StringUtils.commaSeparate(asSplList(fromCommand.getOrderBy())));
            useFromSortMode = oldUseFromSortMode;
        }

        // Zero means no limit or offset, so limit 10 with offset 0 appends only " LIMIT 10".
        if (fromCommand.getLimit() != 0) {
            buffer.append(" LIMIT ");
            buffer.append(fromCommand.getLimit());
        }

        if (fromCommand.getOffset() != 0) {
            buffer.append(" OFFSET ");
            buffer.append(fromCommand.getOffset());
        }

        return buffer.toString();
    }

    @Override
    @NotNull
    public String visit(JoinCommand joinCommand) {
        // Builds "lhs | join options left=a right=b where c1 AND c2 rhs". The aliases are appended
        // as they are, without quoting.
        StringBuilder buffer = new StringBuilder();

        Collection<String> joinClauses = new ArrayList<>();

        buffer.append(joinCommand.getLhs().accept(this));
        buffer.append(" | join");

        visitJoinCommandOptions(buffer, joinCommand);

        buffer.append(" left=").append(joinCommand.getLhsAlias());
        buffer.append(" right=").append(joinCommand.getRhsAlias());

        buffer.append(" where ");

        for (JoinCondition joinCondition : joinCommand.getConditions()) {
            joinClauses.add(joinCondition.accept(this));
        }

        // The condition texts are joined with " AND ". With no conditions, "where " is followed
        // directly by the right-hand side.
        buffer.append(StringUtils.join(" AND ", joinClauses));

        // A shorthand FROM prints as its bare dataset, and any other right-hand side is bracketed,
        // as decided by formatSubsearch.
        buffer.append(' ').append(formatSubsearch(joinCommand.getRhs()));

        return buffer.toString();
    }

    @Override
    public String visit(JoinClause joinClause) {
        StringBuilder buffer = new StringBuilder();
        // Only the LEFT join type gets a keyword. Every other type prints as plain JOIN.
        if (joinClause.getJoinType() == JoinType.LEFT) {
            buffer.append(" LEFT");
        }
        buffer.append(" JOIN ").append(joinClause.getDataset().accept(this)).append(" ON ").append(joinClause.getConditions().stream().map(jc -> jc.accept(this)).collect(Collectors.joining(" AND ")));
        return buffer.toString();
    }

    @Override
    public String visit(JoinCondition joinCondition) {
        // A join condition always prints as an equality between its two sides.
        return joinCondition.getLhs().accept(this) + " = " + joinCondition.getRhs().accept(this);
    }

    @Override
    @NotNull
    public String visit(HistpercCommand histpercCommand) {
        // Builds "source | histperc perc=p buckets_dim=b target", followed by a BY list when
        // by-fields exist.
        StringBuilder buffer = new StringBuilder();

        buffer.append(histpercCommand.getSource().accept(this));
        buffer.append(" | histperc");

        buffer.append(" perc=");
        buffer.append(histpercCommand.getPercentage().accept(this));

        buffer.append(" buckets_dim=");
        buffer.append(histpercCommand.getBuckets().accept(this));

        buffer.append(' ');
        buffer.append(histpercCommand.getTargetField().accept(this));

        if (!histpercCommand.getByFields().isEmpty()) {
            buffer.append(" BY ");
            buffer.append(StringUtils.commaSeparate(asSplList(histpercCommand.getByFields())));
        }

        return buffer.toString();
    }

    @Override
    @NotNull
    public String visit(BranchCommand branchCommand) {
        StringBuilder buffer = new StringBuilder();
        // Only the first source is printed. The sources list and the branches list must both be
        // non-empty, or get(0) throws. Branches are separated by ", ".
        buffer.append(branchCommand.getSources().get(0).accept(this));
        buffer.append(" | branch ");
        buffer.append(branchCommand.getBranches().get(0).accept(this));
        for (int i = 1; i < branchCommand.getBranches().size(); i++) {
            buffer.append(", ");
            buffer.append(branchCommand.getBranches().get(i).accept(this));
        }
        return buffer.toString();
    }

    @Override
    @NotNull
    public String visit(Branch branch) {
        StringBuilder buffer = new StringBuilder();
        // An optional filter is parenthesized before the branch pipeline, for example (x>1) [ ...
        // ].
        if (branch.getFilter() != null) {
            buffer.append('(');
            buffer.append(branch.getFilter().getNode().accept(this));
            buffer.append(") ");
        }
        buffer.append(formatSubsearch(branch.getPipeline()));
        return buffer.toString();
    }

    @Override
    @Nullable
    protected String formatSubsearch(CommandNode node) {
        // A FROM command that supports shorthand prints as just its dataset. Everything else is
        // rendered whole and wrapped in square brackets.
        if (node instanceof FromCommand && ((FromCommand) node).supportsShorthand()) {
            return node.getDataset().accept(this);
        }
        return '[' + node.accept(this) + ']';
    }

    @NotNull
    @Override
    public String visit(@NotNull StreamStatsCommand node) {
        // Aggregates come first, then an optional by list. The reset clause below prints before,
        // after and onchange in that order.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(node.getSource().accept(this));
        stringBuilder.append(" | streamstats ");
        appendAggregates(stringBuilder, node.getAggregates());
        if (!node.getByFields().isEmpty()) {
            stringBuilder.append(" by ");
            appendStatsByFields(stringBuilder, node.getByFields());
        }

        // The keyword reset appears once when any reset part exists. A before b after a with
        // onchange gives " reset before b after a onchange".
        if (node.isResetOnChange() || resetBeforeExists(node) || resetAfterExists(node)) {
            stringBuilder.append(" reset ");
        }

        // An expression form takes precedence over a plain value. The same applies to after below.
        if (node.getResetBeforeExpression() != null) {
            stringBuilder.append("before ").append(node.getResetBeforeExpression().getTypeNode().accept(this));
        } else if (node.getResetBefore() != null) {
            stringBuilder.append("before ").append(node.getResetBefore());
        }


        // The space between the parts is added only when both before and after exist, so a single
        // part has no trailing space.
        if (resetBeforeExists(node) && resetAfterExists(node)) {
            stringBuilder.append(' ');
        }


        if (node.getResetAfterExpression() != null) {
            stringBuilder.append("after ").append(node.getResetAfterExpression().getTypeNode().accept(this));
        } else if (node.getResetAfter() != null) {
            stringBuilder.append("after ").append(node.getResetAfter());
        }

        // Separates onchange from a preceding before or after part, and adds nothing when onchange
        // stands alone.
        if (node.isResetOnChange() && (resetBeforeExists(node) || resetAfterExists(node))) {
            stringBuilder.append(' ');
        }

        if (node.isResetOnChange()) {
            stringBuilder.append("onchange");
        }

        return stringBuilder.toString();
    }

    /**
     * True when either the expression form or the plain value of reset-before is set.
     */
    private static boolean resetBeforeExists(@NotNull StreamStatsCommand node) {
        return node.getResetBeforeExpression() != null || node.getResetBefore() != null;
    }

    /**
     * True when either the expression form or the plain value of reset-after is set.
     */
    private static boolean resetAfterExists(@NotNull StreamStatsCommand node) {
        return node.getResetAfterExpression() != null || node.getResetAfter() != null;
    }

    @Override
    protected void appendStatsByFields(@NotNull StringBuilder buffer, @NotNull Iterable<IGroupBy> byFields) {
        // Bin groupings in a stats BY list print their field first, and the previous flag value is
        // restored afterwards. The true passed to asSplList is overridden to false by this class's
        // asSplList.
        boolean oldBinFieldBeforeOptions = binFieldBeforeOptions;
        binFieldBeforeOptions = true;
        buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(byFields), true)));
        binFieldBeforeOptions = oldBinFieldBeforeOptions;
    }

    @Override
    @NotNull
    public String visit(MemoryDataset memoryDataset) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('[');
        // Events are joined with ", " inside brackets, so an empty dataset gives [].
        if (!memoryDataset.getEvents().isEmpty()) {
            stringBuilder.append(memoryDataset.getEvents().get(0).accept(this));
            for (int i = 1; i < memoryDataset.getEvents().size(); i++) {
                stringBuilder.append(", ");
                stringBuilder.append(memoryDataset.getEvents().get(i).accept(this));
            }
        }
        stringBuilder.append(']');
        return stringBuilder.toString();
    }

    @Override
    @NotNull
    public String visit(MemoryDataset.Event event) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('{');
        // Each event prints its fields inside braces, and an event with no fields gives {}.
        if (!event.getFields().isEmpty()) {
            stringBuilder.append(event.getFields().get(0).accept(this));
            for (int i = 1; i < event.getFields().size(); i++) {
                stringBuilder.append(", ");
                stringBuilder.append(event.getFields().get(i).accept(this));
            }
        }
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    @Override
    @NotNull
    public String visit(MemoryDataset.Event.Field field) {
        // Each field prints as name: value, with the value rendered through its inner typed node.
        return field.getField().accept(this) + ": " + field.getValue().getTypeNode().accept(this);
    }

    @Override
    public String visit(FunctionDataset functionDataset) {
        return functionDataset.getFunction().accept(this);
    }

    @Override
    public String visit(VariableDataset variableDataset) {
        return variableDataset.getParameter().accept(this);
    }

    @Override
    @NotNull
    public String visit(@NotNull SearchQuotableNode searchQuotableNode) {
        // A quoted value gets double quotes from the SplV2 helper. Then a single quote at the
        // start and one at the end are each replaced with a double quote independently, so 'abc'
        // becomes "abc".
        String withQuote = searchQuotableNode.is_quoted() ? StringUtils.applyDoubleQuotingSplV2(searchQuotableNode.getValue()): searchQuotableNode.getValue();
        withQuote = withQuote.replaceAll("^'|'$", "\"");
        // The modifier is applied before the negation.
        return applyNegation(applyModifier(withQuote, searchQuotableNode.getModifier()), searchQuotableNode.isNegated());
    }

    @Override
    @NotNull
    public String visit(@NotNull AliasNode aliasNode) {
        String expression = aliasNode.getExpression().accept(this);
        String alias = aliasNode.getAlias().accept(this);

        // AS is left out when the rendered expression text equals the raw alias field name, so x
        // aliased as x prints as x. A quoted expression never matches its unquoted alias.
        return expression + (expression.equals(aliasNode.getAliasFieldName()) ? "" : " AS " + alias);
    }

    @NotNull
    @Override
    public String visit(AssignmentStatement assignmentStatement) {
        // Renders as "parameter = value;", for example $p = 5;.
        String assignmentTemplate = "%s = %s;";
        return String.format(
                assignmentTemplate,
                assignmentStatement.getParameter().accept(this),
                assignmentStatement.getValue().accept(this));
    }

    @NotNull
    @Override
    public String visit(ExecuteStatement executeStatement) {
        String executeTemplate = "execute %s;";
        // Renders as "execute node;".
        return String.format(executeTemplate, executeStatement.getExecutableNode().accept(this));
    }

    @Override
    @NotNull
    public String visit(StatementList statementList) {
        // Statements are joined with newlines, with no trailing newline.
        List<String> statements = statementList.getStatements().stream().map(n -> n.getNode().accept(this)).collect(Collectors.toList());
        return String.join("\n", statements);
    }

    @Override
    public String visit(NumberNode numberNode) {
        // Long values get an L suffix and Float values an F suffix, so 5L stays 5L. Every other
        // numeric type keeps the parent's text.
        String number = super.visit(numberNode);
        if (numberNode.getValue() instanceof Long) {
            number = number + "L";
        }

        if (numberNode.getValue() instanceof Float) {
            number = number + "F";
        }

        return number;
    }

    @NotNull
    @Override
    public String visit(@NotNull NegationNode negationNode) {
        // The operand is always parenthesized, so negating a+b gives -(a+b).
        return String.format("-(%s)", negationNode.getOperand().accept(this));
    }

    @Override
    public String visit(ExpandCommand expandCommand) {
        // The field is rendered without quote conversion.
        return expandCommand.getSource().accept(this) + " | " + expandCommand.getCommandName() + ' ' + visit(expandCommand.getField(), false);
    }

    @Override
    public String visit(FlattenCommand flattenCommand) {
        return flattenCommand.getSource().accept(this) + " | " + flattenCommand.getCommandName() + ' ' + visit(flattenCommand.getField(), false);
    }

    @Override
    public String visit(GenericCommand genericCommand) {
        // Arguments are joined with ", ", and a command without arguments prints just its name
        // after the pipe.
        StringBuilder buffer = new StringBuilder()
                .append(genericCommand.getSource().accept(this))
                .append(" | ").append(genericCommand.getCommandName());
        if (!genericCommand.getArguments().isEmpty()) {
            buffer.append(' ').append(genericCommand.getArguments().stream().map(arg -> arg.accept(this)).collect(Collectors.joining(", ")));
        }

        return buffer.toString();
    }

    @Override
    protected void appendAggregates(@NotNull StringBuilder buffer, @NotNull Iterable<ISelection> aggregates) {
        // The aggregates are formatted as a comma-separated list.
        buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(aggregates), true)));
    }

    @NotNull
    String formatInNode(@NotNull BooleanFunctionNode node, boolean negated) {
        // The first argument is the tested value and the rest form the list, so x with 1 and 2
        // gives x IN (1, 2). At least one argument is required.
        TypeNode operand = node.getArguments().get(0);
        return operand.accept(this) + (negated ? " NOT": "") + " IN (" + StringUtils.commaSeparate(asSplList(node.getArguments().subList(1, node.getArguments().size()), false)) + ')';
    }
}
