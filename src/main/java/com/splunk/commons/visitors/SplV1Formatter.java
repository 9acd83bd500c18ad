/*
 * Rebuilds SplV1 pipeline text from a parsed command tree by visiting each node and returning its
 * text. Every command visit formats its source command first and then appends " | name options",
 * so the output reads from the first source outward. Two mutable fields carry context down the
 * recursion. syntaxMode picks how string literals and re-quoted field names are double-quoted:
 * eval and where switch it to EVAL, and the streamstats reset options switch it to
 * STREAMSTATS_EVAL. useIndexedDelimiter is turned on by a search command so that indexed equality
 * prints with "::". Each caller saves the old value and restores it after formatting its own part,
 * and node types without their own overload reach a fallback that throws.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.AppendCommand;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.DatamodelCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.commands.ForeachCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IplocationCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.MakeResultsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MetadataCommand;
import com.splunk.commons.ast.nodes.commands.MultiReportCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.RdInCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RegexCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReplacementNode;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.commands.SPathCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SelfJoinCommand;
import com.splunk.commons.ast.nodes.commands.SendalertCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsOptions;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapSeries;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AutoSpanNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.LogSpanNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterDataNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NegationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.ParamNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifier;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TableColumnOptionsNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.functions.FunctionType;
import com.splunk.commons.util.StringUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The String type argument makes every accept(this) call return the text of that subtree, so the
 * visit methods build their output by concatenating the results of child accept calls.
 */
public class SplV1Formatter extends NodeVisitor<String> {

    /**
     * Captures, as group 1, one character that is neither a word character nor '*'; in "a-b*" it
     * matches only the '-'.
     */
    public static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_INDEXED = Pattern.compile("([^*\\w])");
    /**
     * The reverse of the pattern above: a backslash followed by a character that is neither a word
     * character nor '*', with that character captured so a replacement can keep it; "a\-b" yields
     * '-'.
     */
    public static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_INDEXED = Pattern.compile("\\\\([^*\\w])");
    /**
     * Captures a backslash or a double quote as group 1, the two characters that are escaped
     * inside double-quoted eval strings.
     */
    public static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_EVAL = Pattern.compile("([\\\\\"])");
    /**
     * Matches a backslash followed by a double quote and captures the quote, so replacing with
     * group 1 turns \" back into ".
     */
    public static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_EVAL = Pattern.compile("\\\\([\"])");
    /**
     * These two patterns reuse the search-style quoting patterns from StringUtils under names that
     * sit next to the eval variants above.
     */
    public static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_SEARCH = StringUtils.PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE;
    public static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_SEARCH = StringUtils.PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_DOUBLE_QUOTE;

    /**
     * When true, formatSubsearch writes a FromCommand that reports supportsShorthand as its bare
     * dataset text instead of a bracketed subsearch; this affects join, union and multireport
     * output.
     */
    private final boolean enableDatasetSerializationShorthand;

    /**
     * The no-argument constructor turns dataset shorthand on.
     */
    public SplV1Formatter() {
        this(true);
    }

    public SplV1Formatter(final boolean enableDatasetSerializationShorthand) {
        this.enableDatasetSerializationShorthand = enableDatasetSerializationShorthand;
    }

    /**
     * Selects the BinNode layout: true writes "field span=... bins=..." options, false writes the
     * span(field, span) function form, which throws when no span is set. It is protected so
     * subclasses can switch layouts.
     */
    protected boolean useSpanOptionMode = true;

    /**
     * Set to true by visit(SearchCommand) while its predicate, including any nested subsearch, is
     * formatted, and restored afterwards; visit(SearchComparisonNode) reads it to decide on the
     * "::" form.
     */
    private boolean useIndexedDelimiter;

    /**
     * Decides which StringUtils double-quoting helper is used for string literals
     * (visit(StringNode)), for single-quoted field names converted to double quotes
     * (singleToDoubleQuoting), and for regex quoting in formatRegex.
     */
    public enum SyntaxMode {
        SEARCH,
        EVAL,
        STREAMSTATS_EVAL
    }

    /**
     * Starts in SEARCH mode; eval, where and streamstats change it while they format their parts
     * and then put the previous value back.
     */
    protected SyntaxMode syntaxMode = SyntaxMode.SEARCH;

    /**
     * Fallback for any node type without a more specific overload; it fails instead of producing
     * text.
     */
    @NotNull
    @Override
    public String visit(final Node node) {
        throw new UnsupportedOperationException("SplV1Formatter does not support this node: " + node.getClass());
    }

    /**
     * A Dataset is written exactly like a DatasetReference, by its qualified name.
     */
    @Override
    public String visit(final Dataset dataset) {
        return visit((DatasetReference)dataset);
    }

    @NotNull
    @Override
    public String visit(final TransientDataset transientDataset) {
        // A transient dataset is written as its source command wrapped in square brackets, the
        // subsearch form.
        return '[' + transientDataset.getSource().accept(this) + ']';
    }

    /**
     * The kind string decides which name is used: "federated" gives the fully qualified name, any
     * other kind the module-qualified name.
     */
    @Override
    public String visit(final DatasetReference datasetReference) {
        // federated datasets use their fully qualified name
        if (datasetReference.getKind().equals("federated")) {
            return datasetReference.getFullyQualifiedName();
        }

        return datasetReference.getModuleQualifiedName();
    }

    @Override
    public String visit(final CommandNode commandNode) {
        // Command nodes that reach this generic overload have no SplV1 form; the message names the
        // command so the failing input can be identified.
        throw new IllegalStateException(String.format("Unsupported SPLV1 '%s' command", commandNode.getCommandName()));
    }

    /**
     * The field pattern is double-quoted in eval style and the assignment is formatted with
     * lhsConvert=true, so a single-quoted constant target name becomes double-quoted. syntaxMode
     * is not changed here, so string literals in the assignment follow the caller's mode.
     */
    @Override
    public String visit(final ForeachCommand foreachCommand) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(foreachCommand.getSource().accept(this))
                .append(" | foreach ")
                .append(StringUtils.applyDoubleQuotingSplV1Eval(foreachCommand.getFieldPattern()))
                .append(" [eval ")
                .append(visit(foreachCommand.getAssignmentNode(), true, false))
                .append(']');
        return stringBuilder.toString();
    }

    @Override
    public String visit(final AppendCommand appendCommand) {
        // The left source stays on the pipeline and the right source becomes a bracketed subsearch
        // after "append".
        return String.format("%1$s | append [%2$s]", appendCommand.getLeftSource().accept(this), appendCommand.getRightSource().accept(this));
    }

    @NotNull
    @Override
    public String visit(final BinCommand binCommand) {
        // Only the first source is formatted; the bin node supplies "field options" and an
        // optional new field adds " AS name".
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(binCommand.getSources().get(0).accept(this))
                .append(" | bin ").append(binCommand.getBinNode().accept(this));

        if (binCommand.getNewField() != null) {
            stringBuilder.append(" AS ").append(binCommand.getNewField().accept(this));
        }
        return stringBuilder.toString();
    }

    @Override
    public String visit(final DatamodelCommand datamodelCommand) {
        // Writes a generating command with a leading pipe and no source; the mode is written with
        // its toString form.
        return String.format("| datamodel %1$s %2$s %3$s",
                datamodelCommand.getDatamodelName(),
                datamodelCommand.getObjectName(),
                datamodelCommand.getMode().toString());
    }

    /**
     * The option text comes from formatRaw, so the pipeline form and the raw form stay identical.
     */
    @Override
    public String visit(final EventStatsCommand node) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(node.getSource().accept(this));
        buffer.append(" | eventstats ");
        buffer.append(formatRaw(node));
        return buffer.toString();
    }

    /**
     * Public so callers can get the option part without the source. Order is allnum=true (only
     * when set), the comma-separated aggregates, then " BY " and the group-by fields when there
     * are any.
     */
    public String formatRaw(final EventStatsCommand node) {
        final StringBuilder buffer = new StringBuilder();
        if (node.isAllnum()) {
            buffer.append("allnum=true ");
        }

        appendAggregates(buffer, node.getAggregates());
        if (!node.getByFields().isEmpty()) {
            buffer.append(" BY ");
            appendStatsByFields(buffer, node.getByFields());
        }
        return buffer.toString();
    }

    /**
     * When both sides are equal only one name is written; otherwise "lhs AS rhs", e.g. a lookup
     * key user mapped to uid gives "user AS uid".
     */
    @Override
    public String visit(final JoinNode joinNode) {
        if (joinNode.getLeftSide().equals(joinNode.getRightSide())) {
            return joinNode.getLeftSide().accept(this);
        } else {
            return joinNode.getLeftSide().accept(this) + " AS " + joinNode.getRightSide().accept(this);
        }
    }

    @NotNull
    @Override
    public String visit(final LoadJobCommand loadJobCommand) {
        // Written with no source and no leading pipe, just "loadjob" and the sid.
        return "loadjob " + loadJobCommand.getSid();
    }

    @NotNull
    @Override
    public String visit(final LookupCommand lookupCommand) {
        // Output order is fixed: local=true and update=true when set, the lookup name, the
        // comma-separated join keys, then an OUTPUT or OUTPUTNEW clause.
        final StringBuilder buffer = new StringBuilder();

        buffer.append(lookupCommand.getSource().accept(this));
        buffer.append(" | lookup ");

        if (lookupCommand.isLocal()) {
            buffer.append("local=true ");
        }

        if (lookupCommand.isUpdate()) {
            buffer.append("update=true ");
        }

        buffer.append(lookupCommand.getLookupName());
        buffer.append(' ');

        // convert lhs and rhs nodes to splv1 strings
        final Collection<String> joins = new ArrayList<>();
        for (final JoinNode joinKey : lookupCommand.getJoinKeys()) {
            joins.add(joinKey.accept(this));
        }
        buffer.append(StringUtils.commaSeparate(joins));

        // ALL mode writes no output clause at all; any other mode lists the selections after
        // OUTPUTNEW when the mode is OUTPUTNEW and after OUTPUT otherwise.
        if (lookupCommand.getMode() != LookupCommand.LookupMode.ALL) {
            // convert lhs and rhs nodes to splv1 strings
            final List<String> selections = new ArrayList<>();
            for (final JoinNode selection : lookupCommand.getSelections()) {
                selections.add(selection.accept(this));
            }

            if (lookupCommand.getMode() == LookupCommand.LookupMode.OUTPUTNEW) {
                buffer.append(" OUTPUTNEW ");
            } else {
                buffer.append(" OUTPUT ");
            }

            buffer.append(StringUtils.commaSeparate(selections));
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final MakeResultsCommand makeResultsCommand) {
        // A generating command with a leading pipe and no source; the count is written as given.
        return "| makeresults count=" + makeResultsCommand.getCount();
    }

    @NotNull
    @Override
    public String visit(final MetadataCommand metadataCommand) {
        // The metadata type is lowercased, each index constraint adds its own " index=..." term,
        // and the server options appear only when non-null.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("| metadata type=");

        stringBuilder.append(metadataCommand.getType().toString().toLowerCase());
        for (final String indexConstraint : metadataCommand.getIndexConstraints()) {
            stringBuilder.append(" index=").append(indexConstraint);
        }
        if (metadataCommand.getServer() != null) {
            stringBuilder.append(" splunk_server=").append(metadataCommand.getServer());
        }
        if (metadataCommand.getServerGroup() != null) {
            stringBuilder.append(" splunk_server_group=").append(metadataCommand.getServerGroup());
        }

        return stringBuilder.toString();
    }

    @Override
    public String visit(final StreamStatsCommand node) {
        // No space is added after "streamstats" because formatRaw begins its result with one.
        return node.getSource().accept(this) + " | streamstats" + formatRaw(node);
    }

    /**
     * Begins with a single space and gives every option a trailing space, so the aggregates follow
     * directly. Options are written only when they differ from current=true, global=true, window=0
     * and the unset/false values, and booleans are lowercased; e.g. current=false and window=5
     * give " current=false window=5 " before the aggregates.
     */
    @NotNull
    public String formatRaw(@NotNull final StreamStatsCommand node) {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(' ');

        if (node.isResetOnChange()) {
            stringBuilder.append("reset_on_change=")
                    .append(Boolean.toString(node.isResetOnChange()).toLowerCase())
                    .append(' ');
        }

        // expression nodes are wrapped in parentheses in the reset_* options
        final SyntaxMode oldSyntaxMode = syntaxMode;
        syntaxMode = SyntaxMode.STREAMSTATS_EVAL;
        // A parsed expression wins over the raw text; only when no expression is present is the
        // raw reset_before string written, passed through
        // StringUtils.escapeDoubleQuotesAndBackslashes without parentheses.
        if (node.getResetBeforeExpression() != null) {
            stringBuilder.append("reset_before=")
                    .append('(')
                    .append(node.getResetBeforeExpression().getTypeNode().accept(this))
                    .append(')')
                    .append(' ');
        } else if (node.getResetBefore() != null) {
            stringBuilder.append("reset_before=")
                    .append(StringUtils.escapeDoubleQuotesAndBackslashes(node.getResetBefore()))
                    .append(' ');

        }
        // reset_after follows the same rule as reset_before: parenthesised expression first,
        // escaped raw string as fallback.
        if (node.getResetAfterExpression() != null) {
            stringBuilder.append("reset_after=")
                    .append('(')
                    .append(node.getResetAfterExpression().getTypeNode().accept(this))
                    .append(')')
                    .append(' ');
        } else if (node.getResetAfter() != null) {
            stringBuilder.append("reset_after=")
                    .append(StringUtils.escapeDoubleQuotesAndBackslashes(node.getResetAfter()))
                    .append(' ');
        }
        syntaxMode = oldSyntaxMode;

        if (!node.isCurrent()) {
            stringBuilder.append("current=")
                    .append(Boolean.toString(node.isCurrent()).toLowerCase())
                    .append(' ');
        }

        // A window of 0 is treated as unset and left out.
        if (node.getWindow() != 0) {
            stringBuilder.append("window=")
                    .append(node.getWindow())
                    .append(' ');
        }

        if (node.getTimeWindow() != null) {
            stringBuilder.append("time_window=")
                    .append(node.getTimeWindow().accept(this))
                    .append(' ');
        }

        if (!node.isGlobal()) {
            stringBuilder.append("global=")
                    .append(Boolean.toString(node.isGlobal()).toLowerCase())
                    .append(' ');
        }

        if (node.isAllnum()) {
            stringBuilder.append("allnum=")
                    .append(Boolean.toString(node.isAllnum()).toLowerCase())
                    .append(' ');
        }

        // Aggregates go after the last option's trailing space, or after the leading space when no
        // option was written, e.g. " count BY host".
        appendAggregates(stringBuilder, node.getAggregates());
        if (!node.getByFields().isEmpty()) {
            stringBuilder.append(" BY ");
            appendStatsByFields(stringBuilder, node.getByFields());
        }

        return stringBuilder.toString();
    }

    @NotNull
    @Override
    public String visit(final SPathCommand spathCommand) {
        // Only the input option is written; the input node supplies its own text.
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(spathCommand.getSource().accept(this));
        stringBuilder.append(" | spath input=");
        stringBuilder.append(spathCommand.getInput().accept(this));

        return stringBuilder.toString();
    }

    @Override
    public String visit(final TimewrapCommand timewrapCommand) {
        // The options come from the static getRaw, whose pieces each start with a space, so
        // nothing is added after "timewrap".
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(timewrapCommand.getSource().accept(this));
        stringBuilder.append(" | timewrap");
        stringBuilder.append(getRaw(timewrapCommand));
        return stringBuilder.toString();
    }

    @Override
    public String visit(final UnknownCommand unknownCommand) {
        // The separating space depends on the untrimmed arguments while the appended text is
        // trimmed, so arguments "x " give "| cmd x", and arguments of only spaces give "| cmd "
        // with a trailing space.
        final String body =
                String.format("| %1$s%2$s%3$s",
                        unknownCommand.getCommandName(),
                        unknownCommand.getArguments().isEmpty() ? "" : " ",
                        unknownCommand.getArguments().trim());

        // Exactly one source puts the source text and a space before the body; with zero or
        // several sources only the body is returned.
        if (unknownCommand.getSources().size() == 1) {
            return String.format("%1$s %2$s", unknownCommand.getSource().accept(this), body);
        } else {
            return body;
        }
    }

    @NotNull
    @Override
    public String visit(final EvalCommand node) {
        // EVAL mode makes string literals and converted field names use eval double quoting for
        // all the assignments; the previous mode is restored once the list is built.
        final SyntaxMode oldSyntaxMode = syntaxMode;
        syntaxMode = SyntaxMode.EVAL;

        final StringBuilder buffer = new StringBuilder();
        buffer.append(node.getSource().accept(this));
        buffer.append(" | eval ");

        // format assignments via helper
        final List<String> assignments = new ArrayList<>();
        for (final AssignmentNode assignmentNode : node.getAssignments()) {
            // lhsConvert=true turns a single-quoted constant target such as 'my field' into "my
            // field"; the right-hand side keeps its own quoting.
            assignments.add(visit(assignmentNode, true ,false));
        }
        buffer.append(StringUtils.commaSeparate(assignments));

        syntaxMode = oldSyntaxMode;
        return buffer.toString();
    }

    /**
     * The plain form does no quote conversion on either side, e.g. addinfo writes "name=expr"
     * straight from the two child texts.
     */
    @Override
    public String visit(final AssignmentNode assignmentNode) {
        return String.format("%1$s=%2$s",
                assignmentNode.getField().getTypeNode().accept(this),
                assignmentNode.getExpression().accept(this));
    }

    @NotNull
    @Override
    public String visit(final AutoSpanNode autoSpanNode) {
        return autoSpanNode.getValue();
    }

    /**
     * The template may hold exactly one non-literal part and that part must be a FieldNode;
     * anything else throws.
     */
    @Override
    public String visit(final FieldTemplateNode fieldTemplateNode) {
        final List<TypeNode> expressions = fieldTemplateNode.getTemplateExpressionParts().stream()
                .filter(part -> !(part instanceof StringNode))
                .collect(Collectors.toList());

        if (expressions.size() > 1 || !(expressions.get(0) instanceof FieldNode)) {
            throw new IllegalStateException("Splunkd only supports a single field expression in a field template: " + fieldTemplateNode);
        }
        // The parts are folded left to right: literal parts are escaped with single-quote rules
        // and the field part is wrapped in braces, so parts "src_", field host and "_n" (with no
        // special characters) give "src_{host}_n". The combiner only joins partial results and
        // keeps order.
        return fieldTemplateNode.getTemplateExpressionParts().stream().reduce("",
                (acc, part) -> {
                    if (part instanceof StringNode) {
                        final StringNode strNode = (StringNode) part;
                        // literal parts are escaped like single-quoted strings
                        final String partStr = StringUtils.escapeStringSpecialCharsSingleQuote(strNode.getValue());
                        return acc + partStr;
                    }

                    final String partStr = part.accept(this);
                    return String.format("%1$s{%2$s}", acc, partStr);
                },
                (acc1, acc2) -> acc1 + acc2
        );
    }

    /**
     * Both sides are formatted first, then a leading and a trailing single quote are each replaced
     * by a double quote; the regex handles each end on its own, so 'a' becomes "a". The left side
     * is only changed when the field reports a constant assignment name.
     */
    @Nullable
    protected String visit(@NotNull final AssignmentNode node, final boolean lhsConvert, final boolean rhsConvert) {
        String leftField = node.getField().getTypeNode().accept(this);
        String rightValue = node.getExpression().accept(this);

        if (lhsConvert && node.getField().hasConstantAssignmentName()) {
            leftField = leftField.replaceAll("^'|'$", "\"");
        }

        if (rhsConvert) {
            rightValue = rightValue.replaceAll("^'|'$", "\"");
        }

        return leftField + '=' + rightValue;
    }

    @NotNull
    @Override
    public String visit(final SearchAndNode node) {
        // Search terms are joined by a single space, the implicit AND; nested and/or children are
        // parenthesised by visitChild and field arguments get quote conversion.
        return StringUtils.join(" ", asSplList(node.getArguments(), true));
    }
    @NotNull
    @Override
    public String visit(final SearchNotNode searchNotNode) {
        // The prefix text comes from getFunction and only the first argument is written, inside
        // parentheses.
        return searchNotNode.getFunction() + " (" + searchNotNode.getArguments().get(0).accept(this) + ')';
    }

    @NotNull
    @Override
    public String visit(final SearchInNode node) {
        // The field is written with quote conversion and the values are comma-separated inside "IN
        // (...)".
        return visit(node.getLhs(), true) + " IN (" + StringUtils.commaSeparate(asSplList(node.getRhs(), true)) + ')';
    }

    @NotNull
    @Override
    public String visit(final SearchOrNode searchOrNode) {
        // Arguments are joined with " OR "; a nested and/or argument is parenthesised so its
        // grouping survives.
        return StringUtils.join(" OR ", asSplList(searchOrNode.getArguments(), true));
    }

    @NotNull
    @Override
    public String visit(final SearchSubSearchPredicateNode searchSubSearchPredicateNode) {
        // The subsearch command is formatted recursively and bracketed; it still sees the current
        // syntaxMode and indexed-delimiter setting.
        return '[' + searchSubSearchPredicateNode.getSubsearch().accept(this) + ']';
    }

    @NotNull
    @Override
    public String visit(final SearchComparisonNode node) {
        final FieldNode leftNode = node.getLhs();

        // A StringNode right side is taken as its raw value instead of being visited, so its
        // quoting is decided only by isRhsQuoted below and not by syntaxMode.
        String rhs = (node.getRhs() instanceof StringNode) ? ((StringNode) node.getRhs()).getValue() : node.getRhs().accept(this);
        String op = node.getOperator().toSplOperator();

        /*
         * An indexed field compared with the = operator inside a search command is written with the
         * indexed "::" delimiter; every other comparison uses the regular form.
         */

        String lhs;
        // The "::" form needs three conditions: inside a search command, an indexed field and the
        // = operator. Both sides are escaped with the indexed escaping rules and only the right
        // side gets the modifier, e.g. host::web01 or host::TERM(web01).
        if (useIndexedDelimiter && leftNode.isIndexed() && node.getOperator() == Operator.EQUAL) {
            lhs = StringUtils.escapeStringSpecialCharsIndexed(leftNode.getFieldName());
            rhs = applyModifier(StringUtils.escapeStringSpecialCharsIndexed(rhs), node.getModifier());
            if (node.getOperator() == Operator.EQUAL) {
                op = "::";
            }
        } else {
            // Outside the indexed case the left side is quote-converted, each side is
            // double-quoted in search style when its quoted flag is set, and only the right side
            // gets the modifier.
            lhs = visit(leftNode, true);
            lhs = applyModifier(node.isLhsQuoted() ? StringUtils.applyDoubleQuotingSplV1Search(lhs) : lhs, SearchModifier.NONE);
            rhs = applyModifier(node.isRhsQuoted() ? StringUtils.applyDoubleQuotingSplV1Search(rhs) : rhs, node.getModifier());
        }

        final String retValue = String.format("%1$s%2$s%3$s", lhs, op, rhs);

        // Negation wraps the whole comparison, so a negated status compared with a TERM modifier
        // gives "NOT status<op>TERM(404)".
        return applyNegation(retValue, node.isNegated());
    }

    @Override
    public String visit(final SearchQuotableNode searchQuotableNode) {

        // Quoted values are double-quoted with the SplV2 helper; unquoted values pass through
        // unchanged.
        String withQuote = searchQuotableNode.is_quoted() ? StringUtils.applyDoubleQuotingSplV2(searchQuotableNode.getValue()) : searchQuotableNode.getValue();

        // a leading or trailing single quote is turned into a double quote
        withQuote = withQuote.replaceAll("^'|'$", "\"");
        // unescape hyphens left over from the quoting
        withQuote = withQuote.replaceAll("\\\\-", "-");

        // The modifier is applied before the negation, so the result reads "NOT TERM(value)" and
        // never "TERM(NOT value)".
        return applyNegation(applyModifier(withQuote, searchQuotableNode.getModifier()), searchQuotableNode.isNegated());
    }

    @Override
    public String visit(final FieldsCommand node) {
        // With no fields only "fields" or "fields -" follows the source.
        if (node.getFields().isEmpty()) {
            return String.format("%1$s | fields%2$s",
                    node.getSources().get(0).accept(this),
                    node.isRemoveFields() ? " -" : "");
        } else {
            // Order is keepcolorder=true, then "- " for removal, then the comma-separated fields
            // with quote conversion.
            return String.format("%1$s | fields %2$s%3$s%4$s",
                    node.getSources().get(0).accept(this),
                    node.isKeepColumnOrder() ? "keepcolorder=true " : "",
                    node.isRemoveFields() ? "- " : "",
                    StringUtils.commaSeparate(asSplList(node.getFields(), true)));
        }
    }

    @Override
    public String visit(final FromCommand fromCommand) {
        // A generating command with no source; the dataset supplies its qualified name or
        // bracketed subsearch.
        return "| from " + fromCommand.getDataset().accept(this);
    }

    @Override
    public String visit(final HeadCommand headCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(headCommand.getSource().accept(this));
        // Map mode writes "prehead" instead of "head"; the options that follow differ between the
        // two as well.
        if (headCommand.isMapMode()) {
            buffer.append(" | prehead");
        } else {
            buffer.append(" | head");
        }

        final IWherePredicate conditions = headCommand.getPredicate();
        if (conditions != null) {
            visitHeadPredicate(buffer, conditions);
        }

        // keeplast is appended through BooleanNode's own string form, not visit(BooleanNode), so
        // no "()" is added. An explicit false is omitted, and with no value at all only prehead
        // writes keeplast=false.
        final BooleanNode keeplast = headCommand.getKeeplast();
        if (keeplast != null) {
            if (keeplast.getValue()) {
                buffer.append(" keeplast=").append(keeplast);
            }
        }
        else if (headCommand.isMapMode()) {
            // prehead gets an explicit keeplast=false when none is set
            buffer.append(" keeplast=false");
        }

        // The null option follows the same three-way rule as keeplast: explicit true is written,
        // explicit false is omitted, and a missing value gives null=false only for prehead.
        final BooleanNode nullsMatch = headCommand.getNullIsMatch();
        if (nullsMatch != null) {
            if (nullsMatch.getValue()) {
                buffer.append(" null=").append(nullsMatch);
            }
        }
        else if (headCommand.isMapMode()) {
            // prehead gets an explicit null=false when none is set
            buffer.append(" null=false");
        }

        // The limit is formatted through visit(NumberNode), so a Double limit gets a fraction
        // digit such as 10.0.
        final NumberNode limit = headCommand.getLimit();
        if (limit != null) {
            buffer.append(" limit=").append(limit.accept(this));
        }
        return buffer.toString();
    }

    /**
     * The predicate is parenthesised after a space; it is protected so subclasses can change the
     * predicate form.
     */
    protected void visitHeadPredicate(@NotNull final StringBuilder buffer, @NotNull final IWherePredicate conditions) {
        buffer.append(" (").append(conditions.getTypeNode().accept(this)).append(')');
    }

    @NotNull
    @Override
    public String visit(final DedupCommand dedupCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(dedupCommand.getSource().accept(this));

        // In pre-dedup mode the sort fields become a separate "presort 0" command placed before
        // "prededup", and no sortby clause is written later; presort is skipped when there are no
        // sort fields.
        if (dedupCommand.isPreDedupMode()) {
            final List<IOrdering> sortFields = dedupCommand.getSortBy();
            if (!sortFields.isEmpty()) {
                buffer.append(" | presort 0");

                for (final IOrdering sortField: sortFields) {
                    buffer.append(' ').append(visit(sortField));
                }
            }
            buffer.append(" | prededup");
        }
        else {
            buffer.append(" | dedup");
        }

        // The shared options (limit, fields, flags) are written right after the command name in
        // both modes.
        visitDedupCore(dedupCommand, buffer);

        // In normal mode sorting is expressed as a trailing "sortby" clause, each ordering written
        // as e.g. -num(size).
        if (!dedupCommand.isPreDedupMode()) {
            final List<IOrdering> sortFields = dedupCommand.getSortBy();
            if (!sortFields.isEmpty()) {
                buffer.append(" sortby");
                for (final IOrdering sortField : sortFields) {
                    buffer.append(' ').append(visit(sortField));
                }
            }
        }
        return buffer.toString();
    }

    /**
     * A limit of 1 is treated as the default and left out; the flag options are written as =t only
     * when set.
     */
    protected void visitDedupCore(@NotNull final DedupCommand node, @NotNull final StringBuilder buffer) {
        if (node.getLimit() != 1) {
            buffer.append(' ').append(node.getLimit());
        }

        if (!node.getFields().isEmpty()) {
            buffer.append(' ').append(StringUtils.commaSeparate(asSplList(node.getFields(), true)));
        }

        if (node.isConsecutive()) {
            buffer.append(" consecutive=t");
        }

        if (node.isKeepEmpty()) {
            buffer.append(" keepempty=t");
        }

        if (node.isKeepEvents()) {
            buffer.append(" keepevents=t");
        }
    }

    @NotNull
    @Override
    public String visit(final InputlookupCommand inputlookupCommand) {
        final StringBuilder buffer = new StringBuilder();
        // In append mode the command follows its source with append=t; otherwise it starts the
        // pipeline with "inputlookup" and no leading pipe.
        if (inputlookupCommand.isAppend()) {
            buffer.append(inputlookupCommand.getSource().accept(this)).append(" | inputlookup");
            buffer.append(" append=t");
        } else {
            buffer.append("inputlookup");
        }

        // start and max are written only when non-zero; the lookup name comes after these options
        // and the WHERE clause after the name.
        if (inputlookupCommand.getStart() != 0) {
            buffer.append(" start=").append(inputlookupCommand.getStart());
        }
        if (inputlookupCommand.getMax() != 0) {
            buffer.append(" max=").append(inputlookupCommand.getMax());
        }

        // the lookup name is only quoted when it contains whitespace
        buffer.append(' ').append(applyDoubleQuotingIfContainsWhitespace(inputlookupCommand.getLookupName()));

        if (inputlookupCommand.getWhere() != null) {
            // The where predicate is cast to Node so it can be visited like any other tree node.
            buffer.append(" WHERE ").append(((Node) inputlookupCommand.getWhere()).accept(this));
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final IplocationCommand iplocationCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(iplocationCommand.getSource().accept(this));
        buffer.append(" | iplocation");
        // prefix is written only when non-empty and lang only when it is not "en-US"; the IP field
        // is always last, after a space.
        if (!iplocationCommand.getPrefix().isEmpty()) {
            buffer.append(" prefix=");
            buffer.append(iplocationCommand.getPrefix());
        }
        if (iplocationCommand.isAllFields()) {
            buffer.append(" allfields=t");
        }
        if (!iplocationCommand.getLang().equals("en-US")) {
            buffer.append(" lang=");
            buffer.append(iplocationCommand.getLang());
        }
        buffer.append(' ');

        buffer.append(iplocationCommand.getIpField());
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final JoinCommand joinCommand) {
        final StringBuilder buffer = new StringBuilder();
        final Collection<String> joinClauses = new ArrayList<>();

        buffer.append(joinCommand.getLhs().accept(this));
        buffer.append(" | join");

        // Shared join options come first; they are written only when different from their
        // defaults.
        visitJoinCommandOptions(buffer, joinCommand);

        // With aliasing each condition becomes "L.lhs=R.rhs" and the conditions are joined by ",
        // ", e.g. aliases a and b with user/uid give " left=a right=b where a.user=b.uid".
        if (joinCommand.usesAliasing()) {
            buffer.append(" left=").append(joinCommand.getLhsAlias());
            buffer.append(" right=").append(joinCommand.getRhsAlias());
            buffer.append(" where ");
            for (final JoinCondition joinCondition : joinCommand.getConditions()) {
                joinClauses.add(String.format("%1$s.%2$s=%3$s.%4$s",
                        joinCommand.getLhsAlias(),
                        joinCondition.getLhs().getFieldName(),
                        joinCommand.getRhsAlias(),
                        joinCondition.getRhs().getFieldName()
                        ));
            }
            buffer.append(StringUtils.join(", ", joinClauses));
        } else {
            // Without aliasing only the left field names are written, comma-separated; the
            // right-hand names of the conditions do not appear.
            for (JoinCondition joinCondition : joinCommand.getConditions()) {
                joinClauses.add(joinCondition.getLhs().getFieldName());
            }
            if (!joinClauses.isEmpty()) {
                buffer.append(' ').append(StringUtils.commaSeparate(joinClauses));
            }
        }

        // The right side goes through formatSubsearch, so it may print as a bare dataset name
        // instead of a bracketed search.
        buffer.append(" ").append(formatSubsearch(joinCommand.getRhs()));
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final MStatsCommand node) {
        final StringBuilder buffer = new StringBuilder();

        // mstats starts the pipeline, so no source is formatted.
        buffer.append("| mstats ");
        appendAggregates(buffer, node.getAggregates());

        if (node.getPredicate() != null) {
            buffer.append(" WHERE ");
            buffer.append(node.getPredicate().getNode().accept(this));
        }

        if (node.getByFields() != null && !node.getByFields().isEmpty()) {

            // Replace the last `bin` node with a `span` option (if it exists).
            final List<IGroupBy> byFields = node.getByFields();
            // A trailing BinNode in the by-list becomes a span option, e.g. by-fields host and a
            // bin of _time with span 1m give " BY host span=1m"; when the bin is the only entry,
            // no BY clause is written and only " span=1m" follows.
            if (byFields.get(byFields.size() - 1) instanceof BinNode) {
                final List<IGroupBy> byFieldsMinusTime = byFields.subList(0, byFields.size() - 1);
                if (!byFieldsMinusTime.isEmpty()) {
                    buffer.append(" BY ");
                    buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(byFieldsMinusTime), true)));
                }

                final BinNode timeSpanNode = (BinNode) byFields.get(byFields.size() - 1);
                buffer.append(" span=").append(timeSpanNode.getSpan().accept(this));
            } else {
                // Without a trailing bin every by-entry is listed after BY with quote conversion.
                buffer.append(" BY ");
                buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(byFields), true)));
            }
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final McatalogCommand mcatalogCommand) {
        final StringBuilder buffer = new StringBuilder();

        buffer.append("| mcatalog ");

        // prestats and append are appended through BooleanNode's string form, each followed by a
        // space, before the aggregates.
        final BooleanNode prestats = mcatalogCommand.getPrestatsNode();
        if (prestats != null) {
            buffer.append("prestats=").append(prestats).append(' ');
        }
        final BooleanNode append = mcatalogCommand.getAppendNode();
        if (append != null) {
            buffer.append("append=").append(append).append(' ');
        }

        appendAggregates(buffer, mcatalogCommand.getAggregates());

        if (mcatalogCommand.getPredicate() != null) {
            buffer.append(" WHERE ");
            buffer.append(mcatalogCommand.getPredicate().getNode().accept(this));
        }

        if (mcatalogCommand.getByFields() != null && !mcatalogCommand.getByFields().isEmpty()) {
            // mcatalog uses the GROUPBY keyword where the other statistics commands use BY.
            buffer.append(" GROUPBY ");
            buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(mcatalogCommand.getByFields()), true)));
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final OutputlookupCommand outputlookupCommand) {
        final StringBuilder buffer = new StringBuilder();

        buffer.append(outputlookupCommand.getSource().accept(this)).append(" | outputlookup");
        // append is always written, as true or false, because it has no omitted default here.
        buffer.append (" append=").append(outputlookupCommand.isAppend());

        // create_empty is written only when true, max only when it is not -1, and createinapp and
        // override_if_empty only when false.
        if (outputlookupCommand.isCreateEmpty()) {
            buffer.append(" create_empty=").append(outputlookupCommand.isCreateEmpty());
        }
        if (outputlookupCommand.getMax() != -1) {
            buffer.append(" max=").append(outputlookupCommand.getMax());
        }
        if (outputlookupCommand.getKeyField() != null) {
            buffer.append(" key_field=").append(outputlookupCommand.getKeyField().accept(this));
        }
        if (!outputlookupCommand.isCreateInApp()) {
            buffer.append(" createinapp=").append(outputlookupCommand.isCreateInApp());
        }
        if (!outputlookupCommand.isOverrideIfEmpty()) {
            buffer.append(" override_if_empty=").append(outputlookupCommand.isOverrideIfEmpty());
        }

        // the lookup name is only quoted when it contains whitespace
        buffer.append(' ').append(applyDoubleQuotingIfContainsWhitespace(outputlookupCommand.getLookupName()));

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final RegexCommand regexCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(regexCommand.getSource().accept(this)).append(" | regex ");
        // The field and operator are left out only when the field is _raw and the operator is not
        // NOT_EQUAL; e.g. ip with != gives "ip!=" before the quoted regex.
        if (!regexCommand.getFieldName().equals("_raw") || regexCommand.getOperator() == Operator.NOT_EQUAL) {
            buffer.append(regexCommand.getFieldName());
            buffer.append(regexCommand.getOperator().toSplOperator());
        }
        // The regex text is appended unchanged between double quotes.
        buffer.append('"');
        buffer.append(regexCommand.getRegex());
        buffer.append('"');
        return buffer.toString();
    }

    @Override
    public String visit(final RenameCommand renameCommand) {
        final List<RenameNode> nodes = renameCommand.getRenames();
        final List<String> renames = new ArrayList<>();

        // An empty rename list writes just the source, so no bare "rename" command appears.
        if (nodes.isEmpty()) {
            // an empty rename command only outputs its source
            return renameCommand.getSources().get(0).accept(this);
        } else {
            // Each rename pair is formatted by visit(RenameNode) as "old AS new" with quote
            // conversion on both names.
            for (final RenameNode renameNode : nodes) {
                renames.add(renameNode.accept(this));
            }

            return String.format("%1$s | rename %2$s",
                    renameCommand.getSources().get(0).accept(this),
                    StringUtils.commaSeparate(renames));

        }
    }

    @NotNull
    @Override
    public String visit(final ReverseCommand reverseCommand) {
        // Appends the reverse command to its source with no options.
        return reverseCommand.getSource().accept(this) + " | reverse";
    }

    @NotNull
    @Override
    public String visit(@NotNull final RexCommand rexCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(rexCommand.getSource().accept(this)).append(" | rex");

        // the field attribute is only emitted if it's not _raw
        if (rexCommand.getField() != null && !"_raw".equals(rexCommand.getField().getFieldName())) {
            buffer.append(" field=").append(StringUtils.applyDoubleQuotingSplV1Rex(rexCommand.getField().accept(this)));
        }

        // Sed mode writes mode=sed followed by the quoted sed expression; the offset_field and
        // max_match options belong only to the regex branch.
        if (rexCommand.isSedMode()) {
            buffer.append(" mode=sed ");
            final TypeNode sedExpression = rexCommand.getSedExpression();
            // The assert checks only when assertions are enabled; otherwise a null expression
            // reaches visitRexCommandSed.
            assert sedExpression != null;
            buffer.append(visitRexCommandSed(sedExpression));
        } else {
            if (rexCommand.getOffsetField() != null) {
                buffer.append(" offset_field=").append(rexCommand.getOffsetField().accept(this));
            }

            // max_match=1 is the default and is left out.
            if (rexCommand.getMaxMatch() != 1) {
                buffer.append(" max_match=").append(rexCommand.getMaxMatch());
            }

            final TypeNode regexExpression = rexCommand.getRegexExpression();
            assert regexExpression != null;
            buffer.append(' ').append(visitRexCommandRegex(regexExpression));
        }

        return buffer.toString();
    }

    @NotNull
    protected String visitRexCommandSed(@NotNull final TypeNode node) {
        // Casts to StringNode and writes its value verbatim between double quotes.
        assert node.getType().equals("string");
        return "\"" + ((StringNode)node).getValue() + "\"";
    }

    @NotNull
    protected String visitRexCommandRegex(@NotNull final TypeNode node) {
        // The regex is quoted by formatRegex, so its quoting follows the current syntaxMode.
        assert node.getType().equals("string");
        return formatRegex((StringNode) node);
    }

    @NotNull
    @Override
    public String visit(final SavedsearchCommand savedsearchCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("| savedsearch ");

        // The saved search name is double-quoted only when it contains whitespace.
        buffer.append(applyDoubleQuotingIfContainsWhitespace(savedsearchCommand.savedsearchName()));
        if (savedsearchCommand.isNosubstitution()) {
            buffer.append(' ').append("nosubstitution=true");
        }

        if (!savedsearchCommand.getReplacements().isEmpty()) {
            // Each replacement is written as " placeholder=\"value\"", with the value inside
            // double quotes as given.
            for (int i = 0; i < savedsearchCommand.getReplacements().size(); i++) {
                buffer.append(' ');
                buffer.append(savedsearchCommand.getReplacements().get(i).getPlaceholder());
                buffer.append(Operator.EQUAL.toSplOperator());
                buffer.append('"').append(savedsearchCommand.getReplacements().get(i).getReplacement()).append('"');
            }
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final SelfJoinCommand node) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(node.getSource().accept(this));
        buffer.append(" | selfjoin");

        // overwrite is written only when false, max only when not 1, and keepsingle only when
        // true.
        if (!node.isOverwrite()) {
            buffer.append(" overwrite=").append(node.isOverwrite() ? "true" : "false");
        }

        if (node.getMax() != 1) {
            buffer.append(" max=").append(node.getMax());
        }

        if (node.isKeepsingle()) {
            buffer.append(" keepsingle=").append(node.isKeepsingle() ? "true" : "false");
        }

        // Only the left field of each condition is used, and the fields are joined by spaces, not
        // commas as in join.
        final List<String> joinClauses = node.getConditions().stream().map(joinCondition -> joinCondition.getLhs().getFieldName()).collect(Collectors.toList());

        buffer.append(' ').append(StringUtils.join(" ", joinClauses));

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final SearchCommand node) {
        // The old flag is saved so that a search command nested in a subsearch restores the outer
        // setting when it finishes.
        final boolean oldUseIndexedDelimiter = useIndexedDelimiter;
        useIndexedDelimiter = true;

        final StringBuilder buffer = new StringBuilder();
        // Without a source the command starts with "search " and no leading pipe.
        if (!node.getSources().isEmpty()) {
            buffer.append(node.getSource().accept(this)).append(" | search ");
        } else {
            buffer.append("search ");
        }

        String predicate = node.getPredicate().getNode().accept(this);
        // An empty predicate text is replaced by "*", so the command never ends with a bare
        // "search ".
        if (predicate.isEmpty()) {
            predicate = "*";
        }
        buffer.append(predicate);
        useIndexedDelimiter = oldUseIndexedDelimiter;
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final SendalertCommand sendalertCommand) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(sendalertCommand.getSource().accept(this));
        // The name is written from its raw value, with no quoting.
        buffer.append(" | sendalert ").append(sendalertCommand.getName().getValue());

        // Results link and path are written only when present and non-empty.
        if (sendalertCommand.getResultsLink() != null && !sendalertCommand.getResultsLink().getValue().isEmpty()) {
            buffer.append(" results_link=").append(sendalertCommand.getResultsLink().getValue());
        }
        if (sendalertCommand.getResultsPath() != null && !sendalertCommand.getResultsPath().getValue().isEmpty()) {
            buffer.append(" results_path=").append(sendalertCommand.getResultsPath().getValue());
        }
        if (!sendalertCommand.getParams().isEmpty()) {
            buffer.append(' ');
            final List<String> params = new ArrayList<>();
            for (final ParamNode param: sendalertCommand.getParams()) {
                // Parameters use ParamNode.toString, not visit(ParamNode), and are
                // space-separated.
                params.add(param.toString());
            }
            buffer.append(StringUtils.join(" ", params));
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final ApplyCommand applyCommand) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(applyCommand.getSource().accept(this));
        buffer.append(" | apply ");
        // The model name is visited, so a StringNode model name is quoted in the current
        // syntaxMode.
        buffer.append(applyCommand.getModelName().accept(this));
        if (applyCommand.getOutputField() != null) {
            buffer.append(" as ").append(applyCommand.getOutputField().accept(this));
        }

        return buffer.toString();
    }

    /**
     * Only the field is written, with no quote conversion.
     */
    @Override
    public String visit(final MVFilterDataNode dataNode) {
        // only the field is written
        final FieldNode fieldNode = dataNode.getFieldNode();
        return visit(fieldNode);
    }

    @Override
    public String visit(final CommandOption commandOption) {
        // Writes name=value with no quoting or spacing, using the values' string forms.
        return commandOption.getName() + '=' + commandOption.getValue();
    }

    @NotNull
    @Override
    public String visit(final FitCommand fitCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(fitCommand.getSource().accept(this));
        buffer.append(" | fit ");
        // Order is algorithm, options, target field, feature fields, "into" model and "as" output,
        // each part only when present.
        buffer.append(fitCommand.getAlgorithm().accept(this));

        if (!fitCommand.getOptions().isEmpty()) {
            for (final CommandOption commandOption : fitCommand.getOptions()) {
                buffer.append(' ').append(commandOption.accept(this));
            }
        }

        if (fitCommand.getTargetField() != null && !fitCommand.getTargetField().getFieldName().isEmpty()) {
            buffer.append(' ');
            buffer.append(fitCommand.getTargetField().getFieldName());
        }

        if (!fitCommand.getFeatureFields().isEmpty()) {
            final Collection<String> fieldNodeTokens = new ArrayList<>();
            for (final FieldNode fieldNode : fitCommand.getFeatureFields()) {
                fieldNodeTokens.add(fieldNode.getFieldName());
            }
            final String fields = StringUtils.commaSeparate(fieldNodeTokens);
            // With a target field the features are introduced by "from"; without one they follow
            // the algorithm and options directly.
            if (fitCommand.getTargetField() != null && !fitCommand.getTargetField().getFieldName().equals("")) {
                buffer.append(" from ").append(fields);
            } else {
                buffer.append(' ').append(fields);
            }
        }
        // The model name is visited, so its quoting follows syntaxMode; an empty model value
        // leaves out the into clause.
        if (fitCommand.getModelName() != null && !fitCommand.getModelName().getValue().isEmpty()) {
            buffer.append(" into ").append(fitCommand.getModelName().accept(this));
        }
        if (fitCommand.getOutputField() != null && !fitCommand.getOutputField().getFieldName().isEmpty()) {
            buffer.append(" as ").append(fitCommand.getOutputField().getFieldName());
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final ParamNode paramNode) {
        final StringBuilder buffer = new StringBuilder();
        final String paramName = paramNode.getParamName();
        final String paramValue = paramNode.getParamValue();
        // Writes "param.name = value" with spaces around the equals sign.
        buffer.append("param.").append(paramName).append(" = ").append(paramValue);

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final SortCommand sortCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(sortCommand.getSource().accept(this));
        buffer.append(" | sort ");

        // Only emit the "count" parameter if it's a non-default value
        if (sortCommand.getCount() != SortCommand.DEFAULT_COUNT) {
            buffer.append(sortCommand.getCount()).append(' ');
        }

        // SortNode orderings use the visitor's ordering form such as -num(size); other IOrdering
        // types supply their own toString text.
        final List<String> clauses = new ArrayList<>();
        for (final IOrdering ordering : sortCommand.getBy()) {
            // SortNode orderings are formatted by the visitor, other orderings by their own string form
            clauses.add(ordering instanceof SortNode ? visit((SortNode) ordering) : ordering.toString());
        }
        buffer.append(StringUtils.commaSeparate(clauses));

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final SplV1Fragment splV1Fragment) {
        final StringBuilder buffer = new StringBuilder();
        // NullCommand.INSTANCE is compared by identity; any other source is written with a single
        // space before the fragment text, and no pipe is added.
        if (splV1Fragment.getSource() != NullCommand.INSTANCE) {
            buffer.append(splV1Fragment.getSource().accept(this)).append(" ");
        }
        // The fragment's SplV1 text is appended exactly as stored.
        buffer.append(splV1Fragment.getSplV1());
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final StatsCommand node) {
        final StringBuilder buffer = new StringBuilder();

        final List<IGroupBy> byFields = node.getByFields();

        // Only the first source is formatted.
        buffer.append(node.getSources().get(0).accept(this));

        if (node.isPrestatsMode()) {
            buffer.append(" | prestats");
        }
        else {
            buffer.append(" | stats");
        }

        BooleanNode bNode = node.getAllnum();
        StringNode sNode = node.getDelim();
        NumberNode nNode = node.getPartitions();

        // allnum is appended through BooleanNode's string form and delim through visit, so the
        // delimiter is quoted for the current syntaxMode.
        if (bNode != null) {
            buffer.append(" allnum=").append(bNode);
        }

        if (sNode != null) {
            buffer.append(" delim=").append(sNode.accept(this));
        }

        // partitions is never written in prestats mode, even when set.
        if (nNode != null && !node.isPrestatsMode()) {
            buffer.append(" partitions=").append(nNode);
        }

        // The space is added unconditionally, so the aggregates always follow the options after
        // exactly one space.
        buffer.append(' ');
        appendAggregates(buffer, node.getAggregates());

        if (!byFields.isEmpty()) {
            buffer.append(" BY ");
            appendStatsByFields(buffer, byFields);
        }

        return buffer.toString();
    }

    /**
     * Each selection is turned into its type node and formatted with field quote conversion;
     * nested and/or expressions are parenthesised and the results are comma-separated.
     */
    protected void appendAggregates(@NotNull final StringBuilder buffer, @NotNull final Iterable<ISelection> aggregates) {
        buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(aggregates), true)));
    }

    /**
     * Same formatting as the aggregates, used for BY, GROUPBY-style and split-by lists in several
     * commands.
     */
    protected void appendStatsByFields(@NotNull final StringBuilder buffer, @NotNull final Iterable<IGroupBy> byFields) {
        buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(byFields), true)));
    }

    @NotNull
    @Override
    public String visit(final JobPartitionerCommand jobPartitionerCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(jobPartitionerCommand.getSource().accept(this));
        buffer.append(" | jobpartition ");
        // The partition name is written raw; key lists the by-fields only when there are any.
        buffer.append("partitionName=").append(jobPartitionerCommand.getJobPartitionName());
        if (!jobPartitionerCommand.getByFields().isEmpty()) {
            buffer.append(" key=");
            buffer.append(StringUtils.commaSeparate(asSplList(asTypeNodeList(jobPartitionerCommand.getByFields()), true)));
        }
        // internal is always written, as t or f.
        if (jobPartitionerCommand.isInternalJob()) {
            buffer.append(" internal=t");
        }
        else {
            buffer.append(" internal=f");
        }

        return buffer.toString();
    }

    @Override
    public String visit(final TableCommand tableCommand) {
        // The fields are comma-separated with quote conversion, and only the first source is
        // formatted.
        return String.format("%1$s | table %2$s", tableCommand.getSources().get(0).accept(this), StringUtils.commaSeparate(asSplList(tableCommand.getFields(), true)));
    }

    @NotNull
    @Override
    public String visit(final TailCommand tailCommand) {
        // Appends tail with its limit written as given.
        return tailCommand.getSource().accept(this) + " | tail " + tailCommand.getLimit();
    }

    @NotNull
    @Override
    public String visit(final TStatsCommand tstatsCommand) {
        final StringBuilder buffer = new StringBuilder();

        // Append mode adds the source and append=t; otherwise tstats starts the pipeline with "|
        // tstats".
        if (tstatsCommand.isAppend()) {
            buffer.append(tstatsCommand.getSource().accept(this));
            buffer.append(" | tstats");
            buffer.append(" append=t");
        } else {
            buffer.append("| tstats");
        }

        // The static options helper returns either "" or pieces that each start with a space, so
        // the space added after it always separates the options from the aggregates.
        buffer.append(visit(tstatsCommand.getOptions()));
        buffer.append(' ');
        appendAggregates(buffer, tstatsCommand.getAggregates());

        // FROM, WHERE and BY are each written only when present and non-empty, in that order.
        if (tstatsCommand.getNamespace() != null && !tstatsCommand.getNamespace().isEmpty()) {
            buffer.append(" FROM ");
            buffer.append(tstatsCommand.getNamespace());
        }

        if (tstatsCommand.getPredicate() != null) {
            buffer.append(" WHERE ");
            buffer.append(tstatsCommand.getPredicate().getNode().accept(this));
        }

        if (tstatsCommand.getByFields() != null && !tstatsCommand.getByFields().isEmpty()) {
            buffer.append(" BY ");
            appendStatsByFields(buffer, tstatsCommand.getByFields());
        }
        return buffer.toString();
    }

    /**
     * Static, so it can be used without a formatter instance. Flags appear only when true,
     * chunksize only when different from DEFAULT_CHUNK_SIZE and fillnull_value only when
     * non-empty; all defaults give "".
     */
    @NotNull
    public static String visit(@NotNull final TStatsOptions options) {
        final StringBuilder buffer = new StringBuilder();
        if (options.isPrestats()) {
            buffer.append(" prestats=t");
        }
        if (options.isLocal()) {
            buffer.append(" local=t");
        }
        if (options.isSummariesonly()) {
            buffer.append(" summariesonly=t");
        }
        if (options.isAllowOldSummaries()) {
            buffer.append(" allow_old_summaries=t");
        }
        if (options.getChunksize() != TStatsOptions.DEFAULT_CHUNK_SIZE) {
            buffer.append(" chunksize=").append(options.getChunksize());
        }
        if (options.getFillNullValue() != null && !options.getFillNullValue().isEmpty()) {
            buffer.append(" fillnull_value=").append(options.getFillNullValue());
        }
        return buffer.toString();
    }

    @Override
    public String visit(final UnionCommand node) {
        // Options come first with trailing spaces, then the sources as space-separated
        // subsearches, e.g. one option k=v and two sources a and b give "| union k=v [a] [b]" (or
        // bare dataset names with shorthand).
        return "| union " + formatUnion(node);
    }

    @NotNull
    protected String formatUnion(@NotNull final UnionCommand node) {
        return visitUnionOptions(node) + StringUtils.join(" ", formatSubsearches(node.getSources()));
    }

    @Override
    public String visit(final WhereCommand node) {
        // EVAL mode makes the predicate's string literals and field names use eval quoting; the
        // old mode is put back after the text is built.
        final SyntaxMode oldSyntaxMode = syntaxMode;
        syntaxMode = SyntaxMode.EVAL;

        final String retVal = String.format("%1$s | where %2$s",
                node.getSources().get(0).accept(this),
                node.getPredicate().getNode().accept(this));
        syntaxMode = oldSyntaxMode;

        return retVal;
    }

    protected String getAggFunctionCall(@NotNull final FunctionNode node) {
        // Percentile functions are written as name plus percentage plus field, e.g. a name p with
        // percentage 95 and field latency gives p95(latency); the percentage goes through
        // visit(NumberNode), so a Double 95.0 prints "95.0".
        if (AggregateFunction.isPercentileFunction(node.getFunctionName())) {
            return createPercentageAggregateFunctionCall(node.getFunctionName(), (FieldNode)node.getArguments().get(0), (NumberNode) node.getArguments().get(1));
        }
        if (node.getFunctionName().equals(AggregateFunction.SPARKLINE.toString())) {
            return createSparklineFunctionCall(node);
        }
        // One FieldNode argument gives name(field); one argument of another kind is wrapped as
        // name(eval(expr)); no arguments give the bare name, and more than one argument throws.
        if (node.getArguments().size() == 1) {
            if (node.getArguments().get(0) instanceof FieldNode) {
                return createAggFunctionCall(node.getFunctionName(), (FieldNode)node.getArguments().get(0));
            } else {
                return createAggFunctionCallWithEval(node.getFunctionName(), node.getArguments().get(0));
            }
        } else if (node.getArguments().isEmpty()) {
            return createAggFunctionCall(node.getFunctionName(), null);
        } else {
            throw new IllegalStateException("Invalid AggregateNode constructed.");
        }
    }

    /**
     * The field is quote-converted; a null or empty field name writes just the function name, e.g.
     * "count" instead of "count()".
     */
    protected String createAggFunctionCall(@NotNull  final String function, @Nullable final FieldNode field) {
        String fieldName = "";
        if (field != null) {
            fieldName = visit(field, true);
        }
        final String functionCall = fieldName.isEmpty() ?
                String.format("%1$s", function.toString()) :
                String.format("%1$s(%2$s)", function.toString(), fieldName);

        return functionCall;
    }

    /**
     * Wraps any non-field argument in eval, e.g. avg(eval(x*2)) for a multiplication argument.
     */
    protected String createAggFunctionCallWithEval(@NotNull final String function, @NotNull final TypeNode evalFunc) {
        final String functionCall = String.format("%1$s(eval(%2$s))", function.toString(), evalFunc.accept(this));

        return functionCall;
    }

    private String createPercentageAggregateFunctionCall(
            @NotNull final String function,
            @NotNull final FieldNode field,
            @NotNull final NumberNode percentage) {

        final String functionCall = String.format(
                "%1$s%2$s(%3$s)",
                function.toString(),
                percentage.accept(this),
                visit(field, true));

        return functionCall;
    }

    /**
     * The default form is the legacy one; subclasses can call getSparklineFunctionCall with false
     * to get the empty-parentheses form.
     */
    protected String createSparklineFunctionCall(@NotNull final FunctionNode node) {

        return getSparklineFunctionCall(node, true);
    }

    /**
     * Returns the sparkline function call in string format.
     *
     * In legacy mode a sparkline without aggregate function and field is written without
     * parentheses, and an aggregate function without a field gets no parentheses of its own.
     * Otherwise empty parentheses are added in those places.
     *
     * Examples:
     *
     * For legacy mode:
     * 1. sparkline
     * 2. sparkline(sum)
     * 3. sparkline(avg(spent), 2s)
     *
     * For default mode:
     * 1. sparkline()
     * 2. sparkline(sum())
     * 3. sparkline(avg(spent), 2s)
     *
     * @param node is a function node that represents a sparkline function
     * @param legacyMode is a boolean value for Sparkline configuration option
     * @return sparkline function call in string format
     */
    protected String getSparklineFunctionCall(@NotNull final FunctionNode node, final boolean legacyMode) {
        final String defaultTimeSpan = "1s";

        final String function = node.getFunctionName();
        // The first argument, when present, is cast to FunctionNode; the second argument's
        // toString becomes the time span.
        final FunctionNode sparklineAggregateNode = (FunctionNode)(node.getArguments().size() > 0 ? node.getArguments().get(0) : null);
        // An explicit "1s" span is indistinguishable from no span and is dropped from the output.
        final String timeInterval = node.getArguments().size() > 1 ? node.getArguments().get(1).toString() : defaultTimeSpan;

        AggregateFunction sparklineAggregateFunction = null;
        FieldNode field = null;

        if (sparklineAggregateNode != null) {
            // When fromString yields null but a field is present, the code falls back to count
            // below, e.g. a field x gives "sparkline(count(x))".
            sparklineAggregateFunction = AggregateFunction.fromString(sparklineAggregateNode.getFunctionName());
            field = sparklineAggregateNode.getArguments().size() > 0 ? (FieldNode)sparklineAggregateNode.getArguments().get(0) : null;
        }

        String fieldName = "";
        if (field != null) {
            fieldName = visit(field, true);
        }

        if (sparklineAggregateFunction == null && fieldName.isEmpty()) {
            // neither an aggregate function nor a field was given
            return function + (legacyMode ? "" : "()");
        } else {
            // if the user doesn't specify an aggregate function, then use "count"
            AggregateFunction aggregateFunc = AggregateFunction.COUNT;
            if (sparklineAggregateFunction != null) {
                // use the function specified by the user
                aggregateFunc = sparklineAggregateFunction;
            }

            String asFieldName;
            // in the cases where timespan was specified, append it to the end of this function call, otherwise, leave it out
            if (timeInterval.equals(defaultTimeSpan)) {
                if (fieldName.isEmpty()) {
                    //sparkline(count) or sparkline(count())
                    asFieldName = String.format(legacyMode ? "%1$s(%2$s)" : "%1$s(%2$s())", function, aggregateFunc.toString());
                } else {
                    //sparkline(count(<field>))
                    asFieldName = String.format("%1$s(%2$s(%3$s))", function, aggregateFunc.toString(), fieldName);
                }
            } else {
                // sparkline with a timespan; sparkline(count(<field>), timeinterval)
                asFieldName = String.format("%1$s(%2$s(%3$s), %4$s)", function, aggregateFunc.toString(), fieldName, timeInterval);
            }
            return asFieldName;
        }
    }

    @Nullable
    @Override
    public String visit(final FieldNode node) {
        // The single-argument form does no single-to-double quote conversion.
        return visit(node, false);
    }

    @Nullable
    public String visit(@NotNull final FieldNode node, final boolean quoteSingleToDouble) {
        String retVal = node.getFieldName();

        // A name that StringUtils reports as needing quotes is single-quoted unless it already
        // contains single quotes.
        if ((StringUtils.isQuoteNeeded(retVal)) && !StringUtils.hasSingleQuotes(retVal)) {
            retVal = StringUtils.applySingleQuoting(retVal);
        }

        // for the context of implicit left-hand-side assignments in the eval command and for stats by clause, we should convert any
        // single-quoted field names to use double quotes.
        if (quoteSingleToDouble && !StringUtils.hasDoubleQuotes(retVal)) {
            retVal = singleToDoubleQuoting(retVal);
        }

        // a field with a source keeps the source as prefix (ie a.b)
        if (node.getSource() != null) {
            retVal = node.getSource().getNode().accept(this) + '.' + retVal;
        }

        return retVal;
    }

    /*
     * Converts a single-quoted name to the double-quoted form of the current syntax mode.
     */
    private String singleToDoubleQuoting(@NotNull final String s) {
        // Text without single quotes is returned unchanged, so plain names pass through with no
        // quoting.
        if (!StringUtils.hasSingleQuotes(s)) {
            return s;
        }

        final String strWithoutQuotes = StringUtils.unapplySingleQuoting(s);

        // After the single quotes are removed, EVAL and STREAMSTATS_EVAL have their own
        // double-quoting helpers and any other mode uses search quoting.
        switch (syntaxMode) {
            case EVAL:
                return StringUtils.applyDoubleQuotingSplV1Eval(strWithoutQuotes);
            case STREAMSTATS_EVAL:
                return StringUtils.applyDoubleQuotingSplV1StreamStatsEval(strWithoutQuotes);
            default:
                return StringUtils.applyDoubleQuotingSplV1Search(strWithoutQuotes);
        }
    }

    @NotNull
    @Override
    public String visit(final BinNode node) {
        final StringBuilder buffer = new StringBuilder();
        final FieldNode binField = node.getField();
        final BinOptionsNode binOptions = node.getBinOptions();

        if (useSpanOptionMode) {
            visitBinNodeCore(buffer, binField, binOptions);
        } else {
            // The function layout supports only a span; a missing span throws instead of writing
            // an incomplete span(...) call.
            if (binOptions == null || binOptions.getSpan() == null) {
                throw new UnsupportedOperationException("The full bin function is not supported yet." +
                        " Currently only span function is supported.");
            } else {
                // The field is quote-converted and the span visited, e.g. "span(_time, 1h)".
                buffer.append("span(").append(this.visit(binField, true)).append(", ").append(binOptions.getSpan().accept(this)).append(')');
            }
        }

        return buffer.toString();
    }

    /**
     * Writes the quote-converted field, then a space and the option text when options are present,
     * e.g. "_time span=1h bins=10".
     */
    protected void visitBinNodeCore(@NotNull final StringBuilder buffer,
                                    @NotNull final FieldNode binField,
                                    @Nullable final BinOptionsNode binOptions) {

        buffer.append(this.visit(binField, true));
        if (binOptions != null) {
            buffer.append(' ').append(binOptions.accept(this));
        }
    }

    @NotNull
    @Override
    public String visit(final BinOptionsNode binOptionsNode) {
        // Options are written in a fixed order (span, minspan, bins, start, end, aligntime), each
        // but the last followed by a space, and the final trim removes the trailing space when
        // aligntime is absent.
        StringBuilder sb = new StringBuilder();
        if (binOptionsNode.getSpan() != null) {
            sb.append("span=").append(binOptionsNode.getSpan().accept(this)).append(' ');
        }
        if (binOptionsNode.getMinspan() != null) {
            sb.append("minspan=").append(binOptionsNode.getMinspan().accept(this)).append(' ');
        }
        if (binOptionsNode.getBins() != null) {
            sb.append("bins=").append(binOptionsNode.getBins().accept(this)).append(' ');
        }
        if (binOptionsNode.getStart() != null) {
            sb.append("start=").append(binOptionsNode.getStart().accept(this)).append(' ');
        }
        if (binOptionsNode.getEnd() != null) {
            sb.append("end=").append(binOptionsNode.getEnd().accept(this)).append(' ');
        }
        if (binOptionsNode.getAligntime() != null) {
            sb.append("aligntime=").append(binOptionsNode.getAligntime().accept(this));
        }

        return sb.toString().trim();
    }

    @Override
    public String visit(final RestCommand restCommand) {
        final StringBuilder buffer = new StringBuilder();

        // A source is followed by " | "; without one the text starts with the command name.
        if (!restCommand.getSources().isEmpty()) {
            buffer.append(restCommand.getSource().accept(this)).append(" | ");
        }

        buffer.append( restCommand.getCommandName() ).append( ' ' ).append( restCommand.getEndpoint() );
        // timeout is always written, count only when positive, then the generic key=value params
        // in list order.
        buffer.append(" timeout=").append(restCommand.getTimeout());

        if (restCommand.getCount() > 0) {
            buffer.append(" count=").append(restCommand.getCount());
        }

        for (final RestCommand.RestParam param : restCommand.getGenericParams()) {
            buffer.append(" ").append(param.getKey()).append("=").append(param.getValue());
        }

        if (!restCommand.getSplunkServer().isEmpty()) {
            buffer.append(" ").append("splunk_server=").append(restCommand.getSplunkServer());
        }
        // Each server group gets its own splunk_server_group term.
        for (final String serverGroup : restCommand.getSplunkServerGroup()) {
            buffer.append(" ").append("splunk_server_group=").append(serverGroup);
        }

        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final TableColumnOptionsNode tableColumnOptionsNode) {
        StringBuilder sb = new StringBuilder();
        // The base class text comes first and these options are appended after it; the trim
        // removes a leading space when the base text is empty.
        sb.append(super.visit(tableColumnOptionsNode));
        if (tableColumnOptionsNode.getUseNull() != null) {
            sb.append(" usenull=").append(tableColumnOptionsNode.getUseNull());
        }
        if (tableColumnOptionsNode.getUseOther() != null) {
            sb.append(" useother=").append(tableColumnOptionsNode.getUseOther());
        }
        if (tableColumnOptionsNode.getNullStr() != null) {
            sb.append(" nullstr=").append(tableColumnOptionsNode.getNullStr().accept(this));
        }
        if (tableColumnOptionsNode.getOtherStr() != null) {
            sb.append(" otherstr=").append(tableColumnOptionsNode.getOtherStr().accept(this));
        }

        return sb.toString().trim();
    }

    @NotNull
    @Override
    public String visit(final TimeSpanNode timeSpanNode) {
        StringBuilder sb = new StringBuilder();
        // The span length takes priority over the snap-to time; a node with neither throws.
        if (timeSpanNode.getSpanLength() != null) {
            sb.append(timeSpanNode.getSpanLength());
        } else if (timeSpanNode.getSnapToTime() != null) {
            sb.append(timeSpanNode.getSnapToTime());
        } else {
            throw new IllegalStateException("Invalid TimeSpanNode: either spanLength or snapToTime needs to be set.");
        }
        return sb.toString();
    }

    @NotNull
    @Override
    public String visit(final RelativeTimeModifierNode relativeTimeModifierNode) {
        StringBuilder sb = new StringBuilder();
        // Each modifier adds its amount and then its snap with no separator, e.g. amount -1d and
        // snap @d give "-1d@d".
        for (final RelativeTimeModifier relativeTimeModifier : relativeTimeModifierNode.getRelativeTimeModifiers()) {
            if (relativeTimeModifier.getTimeAmount() != null) {
                sb.append(relativeTimeModifier.getTimeAmount());
            }
            if (relativeTimeModifier.getTimeSnap() != null) {
                sb.append(relativeTimeModifier.getTimeSnap());
            }
        }
        return sb.toString();
    }

    @NotNull
    @Override
    public String visit(final LogSpanNode logSpanNode) {
        // The coefficient, the literal "log" and the base are concatenated, e.g. coefficient 2 and
        // base 10 give "2log10"; either number may be absent.
        StringBuilder sb = new StringBuilder();
        if (logSpanNode.getCoefficient() != null) {
            sb.append(logSpanNode.getCoefficient().accept(this));
        }
        sb.append("log");
        if (logSpanNode.getBase() != null) {
            sb.append(logSpanNode.getBase().accept(this));
        }
        return sb.toString();
    }

    @NotNull
    @Override
    public String visit(final TimechartCommand node) {
        StringBuilder sb = new StringBuilder();
        sb.append(node.getSources().get(0).accept(this));
        // the command name is taken from the node
        sb.append(" | ").append(node.getCommandName());
        visitTimechartOptions(node, sb);
        sb.append(" ");
        appendAggregates(sb, node.getAggregates());
        if (node.getSplitBy() != null) {
            sb.append(" BY ");
            // The single split-by field is wrapped in a one-element list so it gets the same quote
            // conversion as other BY lists.
            appendStatsByFields(sb, Collections.singletonList(node.getSplitBy()));
        }
        return sb.toString();
    }

    /**
     * Each option is written with a leading space only when set; cont, fixedrange and partial use
     * their raw boolean values while the others are visited.
     */
    protected void visitTimechartOptions(@NotNull final TimechartCommand node, @NotNull final StringBuilder sb) {
        if (node.getAgg() != null) {
            sb.append(" agg=").append(node.getAgg().accept(this));
        }
        if (node.getCont() != null) {
            sb.append(" cont=").append(node.getCont().getValue());
        }
        if (node.getFixedRange() != null) {
            sb.append(" fixedrange=").append(node.getFixedRange().getValue());
        }
        if (node.getFormat() != null) {
            sb.append(" format=").append(node.getFormat().accept(this));
        }
        if (node.getLimit() != null) {
            sb.append(" limit=").append(node.getLimit().accept(this));
        }
        if (node.getPartial() != null) {
            sb.append(" partial=").append(node.getPartial().getValue());
        }
        if (node.getSep() != null) {
            sb.append(" sep=").append(node.getSep().accept(this));
        }

        // Bin options are written last, after a space, and only when non-empty.
        if (node.getBinOptions() != null && !node.getBinOptions().isEmpty()) {
            // bin options are written last
            sb.append(' ').append(node.getBinOptions().accept(this));
        }
    }

    /**
     * Other methods that append a BooleanNode directly to a buffer do not get this "()" suffix.
     */
    @Nullable
    @Override
    public String visit(final BooleanNode booleanNode) {
        // booleans are written as function calls, e.g. true()
        return booleanNode + "()";
    }

    @Override
    public String visit(final NullNode nullNode) {
        // A null literal is written as the null() function call.
        return "null()";
    }

    @Override
    public String visit(final NumberNode numberNode) {
        final Object value = numberNode.getValue();

        // Locale.ROOT symbols fix '.' as the decimal separator and the "#" pattern has no
        // grouping. With at least one integer and one fraction digit and up to 340 fraction
        // digits: 7.0 gives "7.0", 0.5 gives "0.5" and 1.0E20 gives "100000000000000000000.0".
        // Values that are not Double use toString, so Integer 7 gives "7".
        if (value instanceof Double) {
            // doubles are written without scientific notation and always with a fraction digit, e.g. 7.0
            final DecimalFormat df = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
            df.setMinimumIntegerDigits(1);
            df.setMinimumFractionDigits(1);
            df.setMaximumFractionDigits(340);
            return df.format(value);
        }

        return value.toString();
    }

    @Nullable
    @Override
    public String visit(final SortNode sortNode) {
        // The cast selects the private IOrdering overload, which holds the shared ordering format.
        return visit((IOrdering) sortNode);
    }

    @Nullable
    private String visit(final @NotNull IOrdering ordering) {
        // The field is quote-converted, wrapped in its lowercased field type unless the type is
        // AUTO, and prefixed with '-' for descending order, e.g. a DESC NUM size gives
        // "-num(size)".
        String result = visit(ordering.getField(), true);
        if (ordering.getFieldType() != FieldType.AUTO) {
            result = ordering.getFieldType().toString().toLowerCase(Locale.ENGLISH) + '(' + result + ')';
        }
        if (ordering.getSortOrder() == SortOrder.DESC) {
            result = '-' + result;
        }
        return result;
    }

    @Override
    public String visit(final StringNode stringNode) {

        // The literal's value is double-quoted with the helper for the current mode, so the same
        // StringNode prints differently inside eval, streamstats reset options and search.
        switch (syntaxMode) {
            case EVAL:
                // we have a string literal in an eval expression
                return StringUtils.applyDoubleQuotingSplV1Eval(stringNode.getValue());
            case STREAMSTATS_EVAL:
                return StringUtils.applyDoubleQuotingSplV1StreamStatsEval(stringNode.getValue());
            default:
                // we have a string literal in a search expression.
                return StringUtils.applyDoubleQuotingSplV1Search(stringNode.getValue());
        }
    }

    /**
     * STREAMSTATS_EVAL gets its own regex quoting; every other mode uses the general regex
     * quoting.
     */
    @NotNull
    protected String formatRegex(@NotNull final StringNode regexNode) {
        return syntaxMode == SyntaxMode.STREAMSTATS_EVAL
                ? StringUtils.applyStreamStatsRegexQuoting(regexNode.getValue())
                : StringUtils.applyRegexQuoting(regexNode.getValue());
    }

    @Override
    public String visit(final ComparisonNode node) {
        // Both sides are visited and joined by the operator with no spaces, so eval-style
        // comparisons read like a>5.
        return String.format("%1$s%2$s%3$s",
                node.getLhs().accept(this),
                node.getOperator().toSplOperator(),
                node.getRhs().accept(this));
    }

    @NotNull
    @Override
    public String visit(final AddInfoCommand addInfoCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(addInfoCommand.getSources().get(0).accept(this));
        buffer.append(" | addinfo");
        // Each info assignment is written with the plain name=expr form and separated by spaces.
        for (AssignmentNode assignmentNode : addInfoCommand.getInfoNodes()) {
            buffer.append(' ').append(assignmentNode.accept(this));
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final RdOutCommand rdOutCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(rdOutCommand.getSources().get(0).accept(this));
        buffer.append(" | rdout");

        // partition_method is always written and double-quoted.
        buffer.append(" partition_method=" + "\"" + rdOutCommand.getPartitionMethodAsString());
        buffer.append('"');

        // Hash adds quoted hash_keys when keys are set, VirtualPartitioning adds nothing, and any
        // other method throws before workers is written.
        switch(rdOutCommand.getPartitionMethod()) {
            case Hash: {
                if (rdOutCommand.getPartitionkeys() != null) {
                    buffer.append(" hash_keys=\"" + rdOutCommand.getPartitionkeys());
                    buffer.append('"');
                }
                break;
            }
            case VirtualPartitioning : {
                break;
            }
            default : {
                throw new UnsupportedOperationException();
            }
        }
        buffer.append(" workers=\"" + rdOutCommand.getDFSWorkersAsString());
        buffer.append('"');
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final RdInCommand rdInCommand) {
        final StringBuilder buffer = new StringBuilder();
        // The assert only runs with assertions enabled; the command is written as a generating "|
        // rdin" with the remote sid and pushmode.
        assert(rdInCommand.isSourceEmpty());
        buffer.append("| rdin").append(' ')
                .append(rdInCommand.getRemoteSid())
                .append(" pushmode=")
                .append(rdInCommand.isPushMode());
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final NoOpCommand noOpCommand) {
        // The source text is followed directly by the node's own toString, with no separator added
        // here.
        return noOpCommand.getSources().get(0).accept(this) + noOpCommand;
    }


    @NotNull
    @Override
    public String visit(final RenameNode renameNode) {
        // Both names get quote conversion, so a single-quoted 'a b' is written in the double-quote
        // style of the current mode.
        return visit(renameNode.getField(), true) + " AS " + visit(renameNode.getNewField(), true);
    }

    @Nullable
    @Override
    public String visit(final BooleanFunctionNode booleanFunctionNode) {
        switch (booleanFunctionNode.getFunctionName()) {
            // any and all need exactly two arguments, a navigation source and a predicate, and are
            // written in method-call form, e.g. "src.any(pred)".
            case "any":
            case "all":
                if (booleanFunctionNode.getArguments().size() != 2) {
                    throw new IllegalStateException(String.format("The %1$s function has exactly two arguments.", booleanFunctionNode.getFunctionName()));
                }
                return printCollectionFunction(booleanFunctionNode.getFunctionName(), (NavigationNode) booleanFunctionNode.getArguments().get(0), (IPredicate) booleanFunctionNode.getArguments().get(1));
            // match writes the first field without quote conversion; a field second argument is
            // quote-converted, and any other second argument is cast to StringNode and quoted as a
            // regex.
            case "match":
                if (booleanFunctionNode.getArguments().size() != 2) {
                    throw new IllegalStateException(String.format("The %1$s function has exactly two arguments.", booleanFunctionNode.getFunctionName()));
                }
                TypeNode secondArg = booleanFunctionNode.getArguments().get(1);
                return String.format("%1$s(%2$s, %3$s)",
                        booleanFunctionNode.getFunctionName(),
                        visit((FieldNode)booleanFunctionNode.getArguments().get(0), false),
                        secondArg instanceof FieldNode ?
                                visit((FieldNode)booleanFunctionNode.getArguments().get(1), true) :
                                visitRexCommandRegex(secondArg));

            // Any other boolean function is written like an ordinary function call.
            default: return visit((FunctionNode) booleanFunctionNode);
        }
    }

    @Override
    public String visit(final FunctionNode functionNode) {
        // aggregate functions get their own SPL form, otherwise serialize the node as usual
        final FunctionInfo resolvedFunctionInfo = functionNode.getFunctionInfo();
        // Functions whose resolved type is AGGREGATE get the stats-style forms; a null
        // FunctionInfo falls through to the ordinary call form.
        if (resolvedFunctionInfo != null && resolvedFunctionInfo.getFunctionType() == FunctionType.AGGREGATE) {
            return getAggFunctionCall(functionNode);
        }

        final List<String> parameters = new ArrayList<>();

        // serialize each field in the argument list
        for (final TypeNode arg: functionNode.getArguments()) {
            final String fnName = functionNode.getFunctionName();
            String parameter;
            // string arguments of mvfind and replace are formatted as regexes
            if ((fnName.equals("mvfind") || fnName.equals("replace")) && (arg instanceof StringNode)) {
                parameter = formatRegex((StringNode) arg);
            } else {
                parameter = arg.accept(this);
            }

            if (arg instanceof FunctionNode) {
                final FunctionNode fnode = (FunctionNode) arg;

                // we must add parenthesis back for enclosed shorthand function members in a dissimilar function parent.
                // ie a+(b*c)+d - when parsing shorthand, this statement would become A + B * C + D without this parentheses
                // on the second arg of +
                if (functionNode.isShorthand() && fnode.isShorthand() && !functionNode.getFunctionName().equals(fnode.getFunctionName())) {
                    parameter = '(' + parameter + ')';
                }
            }

            parameters.add(parameter);
        }

        // Infix form uses only the first two parameters and no spaces, e.g. a parent "+" with
        // arguments a and the parenthesised b*c gives "a+(b*c)".
        if (functionNode.isShorthand()) {
            // shorthand functions are written as infix operators
            return parameters.get(0) + functionNode.getFunctionName() + parameters.get(1);
        }

        String functionName = functionNode.getFunctionName();

        // For searchmatch the comma-joined parameters are wrapped together in search-style double
        // quotes; every other function gets a plain comma-separated argument list.
        return String.format("%1$s(%2$s)",
                functionName,
                "searchmatch".equals(functionName) ?
                        StringUtils.applyDoubleQuotingSplV1Search(StringUtils.commaSeparate(parameters)) :
                        StringUtils.commaSeparate(parameters));
    }

    @NotNull
    @Override
    public String visit(final NegationNode negationNode) {
        // The minus sign is prepended with no space or parentheses, so the operand text is used as
        // is.
        return '-' + negationNode.getOperand().accept(this);
    }

    @NotNull
    @Override
    public String visit(final XorNode xorNode) {
        // XOR, OR and AND join their children without field quote conversion; nested AndNode or
        // OrNode children are parenthesised, e.g. a AND (b OR c).
        return StringUtils.join(" XOR ", asSplList(xorNode.getArguments(), false));
    }

    @NotNull
    @Override
    public String visit(final OrNode orNode) {
        return StringUtils.join(" OR ", asSplList(orNode.getArguments(), false));
    }

    @NotNull
    @Override
    public String visit(final AndNode andNode) {
        return StringUtils.join(" AND ", asSplList(andNode.getArguments(), false));
    }

    @Nullable
    @Override
    public String visit(final NotNode notNode) {
        // Only the first argument is written, inside "NOT (...)".
        return "NOT (" + notNode.getArguments().get(0).accept(this) + ')';
    }

    @NotNull
    @Override
    public String visit(final MultiValueNode multiValueNode) {
        final List<StringNode> mv = multiValueNode.getValue();
        // An empty list is written as a fixed mvrange call.
        if (mv.isEmpty()) {
            return "mvrange(0, 0.1, \"1s\")";
        } else if (mv.size() == 1) {
            // a single value is built from mvzip over mvrange(0, .1) with the value, then trimmed with ltrim
            final String s = mv.get(0).getValue();
            // A single value is built from mvzip, mvrange, mvappend and nested ltrim calls; values
            // beginning with "0" use a variant with four ltrim calls instead of three.
            if (s.startsWith("0")) {
                return "ltrim(ltrim(ltrim(ltrim(mvzip(mvrange(0, .1), mvappend("
                        + StringUtils.applyDoubleQuotingSplV2(s)
                        + ", \"\")), \"0\"), \".\"), \"0\"), \",\")";
            } else {
                return "ltrim(ltrim(ltrim(mvzip(mvrange(0, .1), mvappend("
                        + StringUtils.applyDoubleQuotingSplV2(s)
                        + ", \"\"), \"\"), \"0\"), \".\"), \"0\")";
            }
        } else {
            // Two or more values become one mvappend call with the values comma-separated and
            // quoted by the commaSeparate flag.
            return "mvappend(" + StringUtils.commaSeparate(mv, true) + ')';
        }
    }

    @NotNull
    @Override
    public String visit(final MvexpandCommand mvexpandCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(mvexpandCommand.getSource().accept(this));
        buffer.append(" | mvexpand");
        final NumberNode limit = mvexpandCommand.getLimit();
        if (limit != null) {
            // The limit is written only when its value parses as a non-zero integer; the field
            // always follows, quote-converted.
            if (Integer.parseInt(limit.getValue().toString()) != 0) {
                buffer.append(" limit=").append(limit.getValue());
            }
        }
        buffer.append(' ');
        buffer.append(this.visit(mvexpandCommand.getFieldNode(), true));
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final MultiReportCommand multiReportCommand) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(multiReportCommand.getSources().get(0).accept(this));
        buffer.append(" | multireport ");
        // Each branch goes through formatSubsearch, so branches are bracketed or written as bare
        // dataset names, separated by single spaces.
        formatSubsearches(multiReportCommand.getBranches(), buffer);
        return buffer.toString();
    }

    @Nullable
    protected String formatSubsearch(final CommandNode node) {
        // Shorthand needs the constructor flag and a FromCommand that supports it; it writes only
        // the dataset text, with no brackets.
        if (enableDatasetSerializationShorthand && node instanceof FromCommand && ((FromCommand) node).supportsShorthand()) {
            return node.getDataset().accept(this);
        } else {
            return '[' + node.accept(this) + ']';
        }
    }

    /**
     * Returns one formatted subsearch per node in iteration order, for callers that join the list
     * themselves.
     */
    @NotNull
    protected List<String> formatSubsearches(@NotNull final Iterable<CommandNode> nodes) {
        final List<String> formatter = new ArrayList<>();
        for (final CommandNode commandNode : nodes) {
            formatter.add(formatSubsearch(commandNode));
        }
        return formatter;
    }

    /**
     * Writes a single space between subsearches and none before the first or after the last.
     */
    private void formatSubsearches(@NotNull final Iterable<CommandNode> nodes, @NotNull final StringBuilder buffer) {
        boolean first = true;
        for (final CommandNode commandNode : nodes) {
            if (!first) {
                buffer.append(' ');
            } else {
                first = false;
            }
            buffer.append(formatSubsearch(commandNode));
        }
    }

    /**
     * The type nodes are visited directly, with no field quote conversion and no added
     * parentheses.
     */
    @NotNull
    protected <T extends IExpression> List<String> asSplList(@NotNull final Iterable<T> args) {
        final List<String> values = new ArrayList<>();
        for (final T arg : args) {
            values.add(arg.getTypeNode().accept(this));
        }
        return values;
    }

    /**
     * FieldNode arguments use the quote-conversion flag; everything else goes through visitChild,
     * which parenthesises nested and/or nodes.
     */
    protected <T extends TypeNode> List<String> asSplList(@NotNull final Iterable<T> args, final boolean fieldQuoteConversion) {
        final List<String> values = new ArrayList<>();

        for (final T arg : args) {
            values.add(arg instanceof FieldNode ?
                    visit((FieldNode) arg, fieldQuoteConversion) :
                    visitChild(arg));
        }

        return values;
    }

    /**
     * Like asSplList, but for selections: a selection that is itself a FieldNode is formatted as a
     * field, and any other is visited through its type node.
     */
    protected <T extends ISelection> List<String> asSplSelectionList(@NotNull final Iterable<T> args, final boolean fieldQuoteConversion) {
        final List<String> values = new ArrayList<>();

        for (final T arg : args) {
            values.add(arg instanceof FieldNode ?
                    visit((FieldNode) arg, fieldQuoteConversion) :
                    visitChild(arg.getTypeNode()));
        }

        return values;
    }

    /**
     * Static so it can be used by the static helpers as well; it keeps the input order.
     */
    @NotNull
    protected static <T extends IExpression> List<TypeNode> asTypeNodeList(@NotNull final Iterable<T> expressions) {
        final List<TypeNode> nodes = new ArrayList<>();
        for (final T expression : expressions) {
            nodes.add(expression.getTypeNode());
        }
        return nodes;
    }

    /**
     * Whitespace anywhere in the name triggers SplV2 double quoting, e.g. "my lookup.csv" is
     * quoted while users.csv is left unchanged.
     */
    private static String applyDoubleQuotingIfContainsWhitespace(@NotNull final String spl) {
        if (StringUtils.PATTERN_WHITESPACE.matcher(spl).find()) {
            return StringUtils.applyDoubleQuotingSplV2(spl);
        }
        return spl;
    }

    protected static String applyModifier(final String spl, @NotNull final SearchModifier modifier) {
        switch(modifier) {
            case NONE:
                return spl;
            case CASE:
                return "CASE(" + spl + ')';
            case TERM:
                return "TERM(" + spl + ')';
            default:
                throw new RuntimeException("Unexpected SearchModifier found.");
        }
    }

    @NotNull
    protected static String applyNegation(@NotNull final String spl, final boolean negate) {
        // Negation is a "NOT " prefix with no parentheses.
        return negate ? "NOT " + spl : spl;
    }

    @Nullable
    private String visitChild(final TypeNode node) {
        // nested and/or nodes are wrapped in parentheses
        if (node instanceof SearchAndNode
                || node instanceof SearchOrNode
                || node instanceof AndNode
                || node instanceof OrNode) {
            return String.format("(%1$s)", node.accept(this));
        } else {
            return node.accept(this);
        }
    }

    protected static void visitJoinCommandOptions(@NotNull final StringBuilder buffer, @NotNull final JoinCommand node) {
        // The join type is written lowercased only when it is not INNER; usetime, earlier and
        // overwrite only when false; max only when not 1. For example a left join with max 0 gives
        // " type=left max=0".
        if (node.getJoinType() != JoinType.INNER) {
            buffer.append(" type=").append(node.getJoinType().toString().toLowerCase());
        }

        if (!node.isUsetime()) {
            buffer.append(" usetime=").append(node.isUsetime() ? "true" : "false");
        }

        if (!node.isEarlier()) {
            buffer.append(" earlier=").append(node.isEarlier() ? "true" : "false");
        }

        if (!node.isOverwrite()) {
            buffer.append(" overwrite=").append(node.isOverwrite() ? "true" : "false");
        }

        if (node.getMax() != 1) {
            buffer.append(" max=").append(node.getMax());
        }
    }

    @NotNull
    private String printCollectionFunction(final String functionName, @NotNull final NavigationNode source, @NotNull final IPredicate predicate) {
        // verify they are non null
        Objects.requireNonNull(functionName);
        Objects.requireNonNull(source);
        Objects.requireNonNull(predicate);
        // The predicate is written through its node inside the parentheses after the function
        // name.
        return source.accept(this) + '.' + functionName + '(' + predicate.getNode().accept(this) + ')';
    }

    @NotNull
    protected static String visitUnionOptions(@NotNull final UnionCommand node) {
        final List<Map.Entry<String, String>> options = node.getOptions();
        // A null option list gives "", so the union text starts directly with the subsearches.
        if (options == null) {
            return "";
        }

        final StringBuilder buffer = new StringBuilder();
        // Each option is written as key=value followed by a space, so the first subsearch follows
        // without an extra separator.
        for (final Map.Entry<String, String> option : options) {
            buffer.append(option.getKey())
                    .append(Operator.EQUAL.toSplOperator())
                    .append(option.getValue())
                    .append(' ');
        }
        return buffer.toString();
    }

    @NotNull
    @Override
    public String visit(final NullCommand nullCommand) {
        return "";
    }

    @NotNull
    @Override
    public String visit(final AliasNode aliasNode) {
        // The alias clause is left out when the expression text equals the alias field name, e.g.
        // count with alias count gives "count" and count with alias total gives "count AS total".
        // The comparison uses the raw alias name, not the quote-converted alias.
        final String expression = aliasNode.getExpression().accept(this);
        final String alias = visit(aliasNode.getAlias(), true);
        return expression + (expression.equals(aliasNode.getAliasFieldName()) ? "" : " AS " + alias);
    }

    /**
     * Static and public, so the timewrap options can be built without a formatter; each piece
     * starts with a space.
     */
    @NotNull
    public static String getRaw(TimewrapCommand command) {
        StringBuilder builder = new StringBuilder();
        // Any non-default alignment is written as align=now.
        if (command.getAlign() != TimewrapCommand.DEFAULT_ALIGN) {
            builder.append(" align=now");
        }

        // A non-default series is written as exact for EXACT and short for any other value.
        if (command.getSeries() != TimewrapCommand.DEFAULT_SERIES) {
            builder.append(" series=");
            builder.append(command.getSeries() == TimewrapSeries.EXACT ? "exact" : "short");
        }

        // The time format is written inside double quotes exactly as stored.
        if (command.getFormat() != null) {
            builder.append(" time_format=");
            builder.append("\"").append(command.getFormat()).append("\"");
        }

        // The span is formatted by a new SplV2Formatter, not by this formatter.
        builder.append(" ").append(command.getSpan().accept(new SplV2Formatter()));
        return builder.toString();
    }

}
