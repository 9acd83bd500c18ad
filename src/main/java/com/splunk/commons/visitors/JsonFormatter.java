/*
 * Turns a parsed search syntax tree into org.json objects. Each visit method builds a JSONObject
 * for one kind of node and calls accept(this) on child nodes, so a whole pipeline becomes nested
 * JSON. Command visits start from the object the base visitor returns and then add their own keys.
 * Expression and search-predicate visits build objects shaped as "type", "value" and, where there
 * are operands, "args". Two final flags, set at construction, are the only state: one picks
 * shorthand or full output for FROM, and the other picks plain-name or full-node output for BY
 * fields in the shared handleByFields helper. Some nodes also embed SPL text produced by
 * SplV1Formatter.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AddInfoCommand;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DatamodelCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GroupByCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.IplocationCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MetadataCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.RdOutCommand;
import com.splunk.commons.ast.nodes.commands.RegexCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReplacementNode;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SelfJoinCommand;
import com.splunk.commons.ast.nodes.commands.SendalertCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentTarget;
import com.splunk.commons.ast.nodes.expressions.AutoSpanNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.MeasureNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.ParamNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TableColumnOptionsNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchLeafNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.search.HostPort;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serializes the AST nodes it visits into {@link JSONObject}s that represent the AST
 */
public class JsonFormatter extends NodeVisitor<JSONObject> {
    /**
     * A flag enabling the shorthand notation behaviour of FROM commands
     */
    private final boolean enableDatasetSerializationShorthand;

    /**
     * A flag enabling the {@link TypeNode} notation behaviour of group by fields.
     * False indicates the old serialization format, where BY fields are formatted as:
     * "by" : [
     *     {"name": $FIELD_NAME}
     * ]
     * <p>
     * True indicates the generalised version, where each BY field is serialized as its concrete TypeNode:
     * "by" : [
     *     {"type" : "field", ...},
     *     ...
     * ]
     * <p>
     * <i>IMPORTANT: BinNode BY fields are always serialized as type nodes, regardless of this flag</i>
     */
    private final boolean enableByFieldsTypeNodeSerializationFormat;

    /**
     * Constructor for JSONFormatter with default shorthand serialization enabled
     */
    public JsonFormatter() {
        // Both flags default to true. FROM commands that support it collapse to their bare dataset
        // object, and every BY field is written as its full node JSON.
        this(true, true);
    }

    /**
     * Constructor for JSONFormatter that allows specification of whether or not the DataSet serialization shorthand
     * should be enabled
     * @param enableDatasetSerializationShorthand whether or not the DataSet serialization shorthand should be enabled
     *                                            <i>IMPORTANT: passing true for this value generates shorthand;
     *                                            passing false will generate normal output even for the FROM command</i>
     */
    public JsonFormatter(boolean enableDatasetSerializationShorthand,
                         boolean enableByFieldsTypeNodeSerializationFormat) {
        // Both flags are final, so one instance always produces one output format. To mix formats,
        // create a second formatter.
        this.enableDatasetSerializationShorthand = enableDatasetSerializationShorthand;
        this.enableByFieldsTypeNodeSerializationFormat = enableByFieldsTypeNodeSerializationFormat;
    }

    /**
     * Catch-all for node kinds this formatter has no dedicated handling for. It fails the whole
     * serialization instead of returning partial JSON.
     */
    @NotNull
    @Override
    public JSONObject visit(Node node) {
        // The message includes the node's string form, which identifies the node that could not be
        // formatted.
        throw new UnsupportedOperationException("JsonFormatter can not format this node: " + node);
    }

    @Override
    public JSONObject visit(RestCommand restCommand) {
        // Starts from the base visitor's object for this command, then adds the REST-specific keys
        // to it.
        JSONObject ret = super.visit(restCommand);
        ret.put("timeout", restCommand.getTimeout());
        ret.put("count", restCommand.getCount());
        ret.put("uri", restCommand.getUri());
        ret.put("endpoint", restCommand.getEndpoint());
        // Each generic parameter becomes its own single-key object in order. For example, params a
        // and b give [{"a":…},{"b":…}] rather than one merged object, so duplicate keys survive.
        JSONArray restParamsAry = new JSONArray();
        int restParamIdx = 0;
        for (RestCommand.RestParam genericParam : restCommand.getGenericParams()) {
            JSONObject restParam = new JSONObject();
            restParam.put(genericParam.getKey(), genericParam.getValue());
            // The index always equals the number of elements already added, so this put behaves as
            // an append.
            restParamsAry.put(restParamIdx, restParam);
            restParamIdx++;
        }
        ret.put("rest_params", restParamsAry);
        // targeting_info is written only when the server or the server group is non-empty. When
        // both are empty the key is absent rather than an empty object.
        if  (!restCommand.getSplunkServer().isEmpty() || !restCommand.getSplunkServerGroup().isEmpty()) {
            JSONObject targetingInfo = new JSONObject();
            // Each inner part is added only when it is non-empty. An object may therefore hold the
            // server, the group, or both.
            if (!restCommand.getSplunkServer().isEmpty()) {
                targetingInfo.put("splunk_server", restCommand.getSplunkServer());
            }
            if (!restCommand.getSplunkServerGroup().isEmpty()) {
                JSONArray serverGroup = new JSONArray(restCommand.getSplunkServerGroup());
                targetingInfo.put("splunk_server_group", serverGroup);
            }
            ret.put("targeting_info", targetingInfo);
        }
        return ret;
    }

    /**
     * Reached from visit(FunctionNode) for functions whose info marks them as aggregates. Produces
     * the agg_function/field/as shape used by aggregate lists instead of type/value/args.
     */
    @NotNull
    private JSONObject visitAggregate(@NotNull FunctionNode node) {
        JSONObject ret = new JSONObject();

        // fromString can return null for a name it does not map. In that case no agg_function key
        // is written, and the numeric-suffix folding below is skipped.
        AggregateFunction function = AggregateFunction.fromString(node.getFunctionName());
        if (function != null) {
            ret.put("agg_function", function.toString());
        }

        // A sparkline is delegated to a separate builder that creates its own object from scratch.
        // The keys put on ret above are therefore not part of a sparkline's result.
        if (function == AggregateFunction.SPARKLINE) {
            return parseSparklineAggregate(node);
        }

        List<TypeNode> arguments = node.getArguments();
        // Only the first argument becomes "field". It is serialized as its full node JSON, so it
        // may be a field, a function or any other node.
        if (!arguments.isEmpty()) {
            ret.put("field", arguments.get(0).accept(this));
        } else {
            // an aggregate without arguments is serialized with an empty field
            JSONObject emptyField = new JSONObject();
            emptyField.put("type", "field");
            emptyField.put("value", "");
            ret.put("field", emptyField);
        }
        // The default output name comes from the node's output field. The two-argument case below
        // can replace it.
        ret.put("as", node.getOutputField().getFieldName());
        // a numeric second argument is folded into the function name, e.g. perc + 95 -> perc95
        if (function != null && arguments.size() == 2) {
            // This cast requires the second argument of a two-argument aggregate to be a
            // NumberNode. Any other node type throws ClassCastException here.
            TypeNode argNode = arguments.get(1);
            String funcName = function.toString() + ((NumberNode) argNode).getValue().toString();
            ret.put("agg_function", funcName);
            // Worked example: perc with arguments latency and 95 gives agg_function "perc95" and
            // as "perc95(" + latency's string form + ")". Both keys overwrite the values written
            // above.
            ret.put("as", String.format("%1$s(%2$s)", funcName, arguments.get(0).toString()));
        }
        return ret;
    }

    /**
     * Builds the JSONObject representing a sparkline aggregate function
     */
    @NotNull
    private JSONObject parseSparklineAggregate(@NotNull FunctionNode node) {
        // The outer function is expected to wrap an inner aggregate as argument 0 and an optional
        // StringNode time span as argument 1. A missing argument becomes null and its key is left
        // out.
        JSONObject ret = new JSONObject();

        AggregateFunction function = AggregateFunction.fromString(node.getFunctionName());
        // The casts throw ClassCastException when the arguments are present but of other node
        // types.
        FunctionNode sparklineAggregateNode = (FunctionNode) (node.getArguments().size() > 0 ? node.getArguments().get(0) : null);
        StringNode timeSpan = (StringNode) (node.getArguments().size() > 1 ? node.getArguments().get(1) : null);
        AggregateFunction sparklineAggregateFunction = null;
        FieldNode field = null;
        if (sparklineAggregateNode != null) {
            sparklineAggregateFunction = AggregateFunction.fromString(sparklineAggregateNode.getFunctionName());
            // The field is the inner aggregate's first argument, cast to FieldNode. It is null
            // when the inner aggregate has no arguments, and then the "field" key is omitted.
            field = sparklineAggregateNode.getArguments().size() > 0 ? (FieldNode) sparklineAggregateNode.getArguments().get(0) : null;
        }

        if (function != null) {
            ret.put("agg_function", function.toString());
        }

        if (sparklineAggregateFunction != null) {
            // sparkline_agg_function names the inner aggregate, while agg_function above names the
            // outer sparkline function.
            ret.put("sparkline_agg_function", sparklineAggregateFunction.toString());
        }

        if (field != null) {
            ret.put("field", field.accept(this));
        }

        if (timeSpan != null) {
            ret.put("timespan", timeSpan.getValue());
        }

        // Unlike the other keys, "as" is always written, taken from the outer node's output field.
        ret.put("as", node.getOutputField().getFieldName());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(Branch branch) {
        // A branch is one arm of a BranchCommand: an optional filter expression plus a pipeline
        // serialized recursively.
        JSONObject ret = new JSONObject();
        ret.put("type", "branch");
        if (branch.getFilter() == null) {
            // org.json's putOpt ignores a null value, so a branch without a filter has no "filter"
            // key at all rather than a JSON null.
            ret.putOpt("filter", null);
        } else {
            ret.put("filter", branch.getFilter().getNode().accept(this));
        }
        ret.put("pipeline", branch.getPipeline().accept(this));
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(FieldNode node) {
        // is_indexed is always written. A source, when present, is serialized recursively under
        // "source", so a qualified field nests its qualifier's JSON.
        JSONObject ret = new JSONObject();
        ret.put("type", "field");
        ret.put("value", node.getFieldName());
        ret.put("is_indexed", node.isIndexed());
        if (node.getSource() != null) {
            ret.put("source", node.getSource().getNode().accept(this));
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(NavigationNode node) {
        // Unlike a plain field, the "type" comes from the node itself, and the cardinality enum is
        // written through toString.
        JSONObject ret = new JSONObject();
        ret.put("type", node.getType());
        ret.put("name", node.getName());
        ret.put("cardinality", node.getCardinality().toString());
        if (node.getSource() != null) {
            ret.put("source", node.getSource().getNode().accept(this));
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(MeasureNode measureNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", "measure");
        // The measure reference is written as its string form, not as nested JSON.
        ret.put("value", measureNode.getReference().toString());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(BooleanNode booleanNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", booleanNode.getType());
        ret.put("value", booleanNode.getValue());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(NullNode nullNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", nullNode.getType());
        // Uses the shared INSTANCE's value rather than the visited node's. Every NullNode
        // therefore serializes to the same value.
        ret.put("value", NullNode.INSTANCE.getValue());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(NumberNode numberNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", numberNode.getType());
        ret.put("value", numberNode.getValue());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(ParamNode paramNode) {
        JSONObject ret = new JSONObject();
        // The camel-case keys paramName and paramValue are the same shape visit(FitCommand) builds
        // by hand for its options.
        ret.put("paramName", paramNode.getParamName());
        ret.put("paramValue", paramNode.getParamValue());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SortNode node) {
        JSONObject ret = new JSONObject();
        // The field-type and sort-order enums are lower-cased, so consumers see lower-case
        // function and mode names.
        ret.put("function", node.getFieldType().toString().toLowerCase(Locale.ENGLISH));
        ret.put("name", node.getField().getFieldName());
        ret.put("mode", node.getSortOrder().toString().toLowerCase());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(StringNode stringNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", "string");
        ret.put("value", stringNode.getValue());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(FunctionNode node) {
        JSONObject ret = new JSONObject();

        // A function must be resolved before we can reason about it.
        if (node.getFunctionInfo() == null) {
            // An unresolved function has no info to tell aggregate from scalar, so the shape of
            // its output cannot be chosen.
            throw new IllegalStateException("Cannot format unresolved function: " + node);
        }

        // Aggregates take a different shape entirely, handled by visitAggregate, and return before
        // any type/value/args keys are added.
        if (node.getFunctionInfo().isAggregate()) {
            return visitAggregate(node);
        }

        ret.put("type", "function");
        ret.put("value", node.getFunctionName());
        // Arguments are serialized recursively in their declared order, so argument positions are
        // kept.
        JSONArray args = new JSONArray();
        for (int i = 0; i < node.getArguments().size(); ++i) {
            args.put(node.getArguments().get(i).accept(this));
        }
        ret.put("args", args);
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(SearchSubSearchPredicateNode searchSubSearchPredicateNode) {
        // Adds the nested subsearch, serialized with this same formatter, under "search" on top of
        // the base visitor's object.
        JSONObject ret = super.visit(searchSubSearchPredicateNode);
        ret.put("search", searchSubSearchPredicateNode.getSubsearch().accept(this));
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(ComparisonNode node) {
        // A comparison is written as a two-argument function. For example, a=1 gives
        // {"type":"function","value":"==","args":[<a>,<1>]}.
        JSONObject ret = new JSONObject();
        ret.put("type", "function");
        // Only EQUAL is renamed to "=="; every other operator keeps its enum's string form.
        ret.put("value",node.getOperator() == Operator.EQUAL  ? "==" : node.getOperator().toString());

        JSONArray args = new JSONArray();
        args.put(node.getLhs().accept(this));
        args.put(node.getRhs().accept(this));
        ret.put("args", args);
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(AndNode node) {
        // Reuses the generic boolean-function layout and then pins "value" to "AND". The output
        // name therefore does not depend on the function name stored in the node.
        JSONObject ret = visit((BooleanFunctionNode) node);
        ret.put("value","AND");
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(XorNode node) {

        // Same layout as AND and OR, with "value" pinned to "XOR".
        JSONObject ret = visit((BooleanFunctionNode) node);
        ret.put("value","XOR");
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(OrNode node) {
        // Same layout, with "value" pinned to "OR".
        JSONObject ret = visit((BooleanFunctionNode) node);
        ret.put("value", "OR");
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(NotNode notNode) {
        // NOT is rewritten as XOR(true, operand), since true XOR x equals NOT x. For example, NOT
        // a gives {"value":"XOR","args":[<true>,<a>]}. Only the first argument is used.
        BooleanFunctionNode xorNode = new BooleanFunctionNode("XOR", BooleanNode.TRUE, notNode.getArguments().get(0));
        JSONObject ret = visit(xorNode);
        ret.put("value", "XOR");
        return ret;
    }

    @Override
    public JSONObject visit(BooleanFunctionNode booleanFunctionNode) {
        // Generic boolean function: "type" is function, "value" is the node's own name, and args
        // holds every argument in order. AND, OR, XOR and NOT all build on this.
        JSONObject ret = new JSONObject();
        ret.put("type", "function");
        ret.put("value", booleanFunctionNode.getFunctionName());
        JSONArray args = new JSONArray();
        for (int i = 0; i < booleanFunctionNode.getArguments().size(); ++i) {
            args.put(booleanFunctionNode.getArguments().get(i).accept(this));
        }
        ret.put("args", args);
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchComparisonNode node) {
        // Builds on the plain search-node object ("type" only) and adds the term flags.
        JSONObject ret = visit((SearchNode) node);
        ret.put("is_case_sensitive", node.isCaseSensitive());
        ret.put("is_indexed", node.isIndexed());
        ret.put("is_literal_term", node.isLiteralTerm());
        ret.put("is_negated", node.isNegated());
        ret.put("is_numeric", node.isNumeric());
        ret.put("type", node.getType());
        ret.put("value", node.getOperator() == Operator.EQUAL  ? "==" : node.getOperator().toString());
        // The quoted flags are written only when true, so a missing key means false.
        if (node.isLhsQuoted()) {
            ret.put("is_lhs_quoted", node.isLhsQuoted());
        }
        if (node.isRhsQuoted()) {
            ret.put("is_rhs_quoted", node.isRhsQuoted());
        }

        // args always holds exactly two entries, left then right, each serialized recursively.
        JSONArray args = new JSONArray();
        args.put(node.getLhs().accept(this));
        args.put(node.getRhs().accept(this));
        ret.put("args", args);
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchNode searchNode) {
        // Base layout for search predicates, holding only "type". The leaf, quotable, comparison
        // and IN visits extend this object.
        JSONObject ret = new JSONObject();
        ret.put("type", searchNode.getType());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchLeafNode searchLeafNode) {
        // Adds the flags shared by leaf terms. SearchQuotableNode then builds on this object,
        // forming a chain SearchNode → SearchLeafNode → SearchQuotableNode.
        JSONObject ret = visit((SearchNode) searchLeafNode);
        ret.put("is_case_sensitive", searchLeafNode.isCaseSensitive());
        ret.put("is_negated", searchLeafNode.isNegated());
        ret.put("is_literal_term", searchLeafNode.isLiteralTerm());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchQuotableNode searchQuotableNode) {
        JSONObject ret = visit((SearchLeafNode) searchQuotableNode);
        ret.put("value", searchQuotableNode.getValue());
        // is_quoted appears only when true, the same omit-when-false rule as the comparison flags.
        if (searchQuotableNode.is_quoted()) {
            ret.put("is_quoted", searchQuotableNode.is_quoted());
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(FieldProperties fieldProperties) {
        // "name" is always written. Each boolean property is added only when true, so an unflagged
        // field serializes to just its name.
        JSONObject ret = new JSONObject();

        ret.put("name", fieldProperties.getName());
        if (fieldProperties.getModified()) {
            ret.put("modified", fieldProperties.getModified());
        }
        if (fieldProperties.getReferenced()) {
            ret.put("referenced", fieldProperties.getReferenced());
        }
        if (fieldProperties.getRemoved()) {
            ret.put("removed", fieldProperties.getRemoved());
        }
        if (fieldProperties.getFilterable()) {
            ret.put("filterable", fieldProperties.getFilterable());
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(RenameNode renameNode) {
        JSONObject ret = new JSONObject();
        // Both sides are plain names, not nested field JSON.
        ret.put("field", renameNode.getFieldName());
        ret.put("newField", renameNode.getNewFieldName());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchAndNode node) {
        // Reuses the search-function layout and pins "value" to "AND".
        JSONObject ret = visit((SearchFunctionNode) node);
        ret.put("value","AND");
        return ret;
    }

    @Override
    public JSONObject visit(SearchNotNode searchNotNode) {
        // No wrapper object is emitted. The single operand's own JSON is returned with is_negated
        // forced to true, which overwrites any is_negated the operand wrote. For example, NOT foo
        // becomes foo's leaf object with is_negated true.
        JSONObject ret = searchNotNode.getArguments().get(0).accept(this);
        ret.put("is_negated", true);
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchOrNode searchOrNode) {
        // Reuses the search-function layout and pins "value" to "OR".
        JSONObject ret = visit((SearchFunctionNode) searchOrNode);
        ret.put("value", "OR");
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchFunctionNode searchFunctionNode) {
        JSONObject ret = new JSONObject();
        // When there are no arguments, "args" is omitted entirely, so the result is just
        // {"type":…}.
        ret.put("type", searchFunctionNode.getType());
        int length = searchFunctionNode.getArguments().size();
        if (length > 0) {
            JSONArray args = new JSONArray();
            for (int i = 0; i < searchFunctionNode.getArguments().size(); ++i) {
                args.put(searchFunctionNode.getArguments().get(i).accept(this));
            }
            ret.put("args", args);
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SearchInNode node) {
        // args puts the left side first, then each candidate value. For example, x IN (a,b) gives
        // args [<x>,<a>,<b>].
        JSONObject ret = visit((SearchNode) node);
        ret.put("value", "in");

        JSONArray args = new JSONArray();
        args.put(node.getLhs().accept(this));
        for (int i = 0; i < node.getRhs().size(); ++i) {
            args.put(node.getRhs().get(i).accept(this));
        }
        ret.put("args", args);
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(AssignmentNode assignmentNode) {
        // The target is serialized first. Which keys are read from its JSON depends on whether the
        // assignment name is constant or a field template.
        JSONObject ret = new JSONObject();
        AssignmentTarget assignmentNodeField = assignmentNode.getField();
        JSONObject fieldJson = assignmentNodeField.getTypeNode().accept(this);

        if (assignmentNodeField.hasConstantAssignmentName()) {
            // For a constant name, the target's "value" (the field name) becomes "field".
            // JSONObject.get throws JSONException if the key is missing.
            ret.put("field", fieldJson.get("value"));
        }
        else {
            // For a template target, the JSON comes from visit(FieldTemplateNode), which supplies
            // both "raw" and "bracket_index".
            ret.put("field", fieldJson.get("raw"));
            ret.put("bracket_index", fieldJson.get("bracket_index"));
        }

        // The expression is serialized twice: as a JSON tree under "value" and as SPL text under
        // "expression". The SPL text uses a SplV1Formatter that shares this instance's shorthand
        // flag.
        ret.put("value", assignmentNode.getExpression().accept(this));
        ret.put("expression", assignmentNode.getExpression().accept(new SplV1Formatter(enableDatasetSerializationShorthand)));
        return ret;
    }

    @Override
    public JSONObject visit(FieldTemplateNode fieldTemplateNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", "fieldtemplate");
        // "raw" is the template re-rendered as SPL text by a default-constructed SplV1Formatter.
        ret.put("raw", fieldTemplateNode.accept(new SplV1Formatter()));

        // Compute the bracket index: the combined length of the leading string parts of the template,
        // i.e. the position where a custom assignment should be inserted.
        int bracketIndex = 0;
        for (TypeNode part : fieldTemplateNode.getTemplateExpressionParts()) {
            if (!(part instanceof StringNode)) {
                break;
            }
            // Worked example: parts "ab", "c", <field>, "d" give 2 + 1 = 3. The loop stops at the
            // field, so the trailing "d" is not counted. A template that starts with a non-string
            // part gives 0.
            bracketIndex += ((StringNode) part).getValue().length();
        }
        ret.put("bracket_index", bracketIndex);

        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(CommandNode node) {
        // Builds the command keys that the command visits above receive from super.visit: name,
        // command type and order sensitivity.
        JSONObject ret = new JSONObject();
        ret.put("command", node.getCommandName());
        ret.put("type", node.getCommandType().toString());
        ret.put("order_sensitive", node.isOrderSensitive());

        // fields_and_properties is always present, even as an empty array.
        JSONArray fieldsAndProperties = new JSONArray();
        for (int i = 0; i < node.getFieldProperties().size(); ++i) {
            fieldsAndProperties.put(node.getFieldProperties().get(i).accept(this));
        }
        ret.put("fields_and_properties", fieldsAndProperties);

        // "sources" appears only when the command has at least one source.
        if (!node.getSources().isEmpty()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < node.getSources().size(); ++i) {
                array.put(node.getSources().get(i).accept(this));
            }
            ret.put("sources", array);
        }
        // The pipeline is written as whatever toPipeline returns, not through this visitor.
        ret.put("pipeline", node.getPipeline().toPipeline());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(AddInfoCommand addInfoCommand) {
        // Each info assignment with a constant name becomes a top-level key. Its value is the
        // expression's type, not its value. Assignments with templated names are skipped.
        JSONObject ret = super.visit(addInfoCommand);
        List<AssignmentNode> assignmentNodes = addInfoCommand.getInfoNodes();
        for (AssignmentNode assignmentNode : assignmentNodes) {
            if (assignmentNode.getField().hasConstantAssignmentName()) {
                ret.put(assignmentNode.getField().getAssignmentField().getFieldName(), assignmentNode.getExpression().getType());
            }
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(JobPartitionerCommand jobPartitionerCommand) {
        JSONObject ret = super.visit(jobPartitionerCommand);
        // isInternal uses camel case, unlike most snake-case keys in this formatter.
        ret.put("jobpartition", jobPartitionerCommand.getJobPartitionName());
        ret.put("isInternal", jobPartitionerCommand.isInternalJob());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(BinCommand binCommand) {
        // Bin options are flattened onto the command object, one top-level key per option that is
        // set. This differs from visit(BinOptionsNode), which nests them.
        JSONObject ret = super.visit(binCommand);
        ret.put("bin_field", binCommand.getBinNode().getField().getFieldName());
        BinOptionsNode binOpts = binCommand.getBinNode().getBinOptions();

        if (binOpts != null) {
            if (binOpts.getBins() != null) {
                ret.put("bins", binOpts.getBins().getValue());
            }
            if (binOpts.getStart() != null) {
                ret.put("start", binOpts.getStart().getValue());
            }
            if (binOpts.getEnd() != null) {
                ret.put("end", binOpts.getEnd().getValue());
            }
            if (binOpts.getSpan() != null) {
                ret.put("span", binOpts.getSpan().getValue());
            }
            if (binOpts.getMinspan() != null) {
                ret.put("minspan", binOpts.getMinspan().getValue());
            }
        }
        // "rename" appears only when the bin writes to a new field.
        if (binCommand.getNewField() != null) {
            ret.put("rename", binCommand.getNewField().getFieldName());
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(DatamodelCommand datamodelCommand) {
        JSONObject ret = super.visit(datamodelCommand);
        JSONObject object = new JSONObject();
        object.put("datasettype", "datamodel");
        // The dataset name joins model and object with a dot. For example, model dm and object obj
        // give "dm.obj".
        object.put("dataset", datamodelCommand.getDatamodelName() + '.' + datamodelCommand.getObjectName());

        JSONObject search =  new JSONObject();
        // The command's SPL is nested as {"search":{"spl":…}} inside the object, the same shape
        // visit(SavedsearchCommand) writes with an empty spl.
        search.put("spl", datamodelCommand.getSpl());
        object.put("search", search);
        ret.put("object", object);
        ret.put("mode", datamodelCommand.getMode());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(EvalCommand node) {
        // Assignments are kept in order, each serialized through visit(AssignmentNode).
        JSONObject ret = super.visit(node);
        JSONArray assignments = new JSONArray();
        for (int i = 0; i < node.getAssignments().size(); ++i) {
            assignments.put(node.getAssignments().get(i).accept(this));
        }
        ret.put("assignments", assignments);
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(EventStatsCommand node) {
        JSONObject ret = super.visit(node);
        SplV1Formatter splV1Formatter = new SplV1Formatter(enableDatasetSerializationShorthand);
        ret.put("allnum", node.isAllnum());
        // "aggregates" and "by" are always written here, possibly as empty arrays. StatsCommand
        // instead omits them when empty.
        ret.put("aggregates", handleAggregates(node.getAggregates()));
        ret.put("by", handleByFields(node.getByFields()));
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(FieldsCommand node) {
        JSONObject ret = super.visit(node);
        // "table" is false and "keep_underscored" is true, the opposite of visit(TableCommand).
        // Consumers can tell the two commands apart within one shared shape.
        ret.put("remove_attributes", node.isRemoveFields());
        ret.put("table", false);
        ret.put("keep_underscored", true);
        ret.put("keep_column_order", node.isKeepColumnOrder());

        JSONArray fieldList = new JSONArray();
        for (int i = 0; i < node.getFields().size(); ++i) {
            // Only field names are written, not full field JSON.
            fieldList.put(node.getFields().get(i).getFieldName());
        }
        ret.put("field_list", fieldList);
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(FromCommand node) {

        // The dataset object is built first because, depending on the shorthand rule, it is either
        // the whole result or nested under "object". A kind of "unknown" becomes JSON null.
        JSONObject dataset = new JSONObject();
        dataset.put("datasettype", node.getDataset().getKind().equals("unknown") ? JSONObject.NULL : node.getDataset().getKind());

        if (node.getDataset() instanceof TransientDataset) {
            // A transient dataset has no name. Its source node is serialized recursively in place
            // of one.
            JSONObject datasetNode  = ((TransientDataset) node.getDataset()).getSource().accept(this);
            dataset.put("dataset", datasetNode);
        } else {
            // Every dataset that is not transient is cast to Dataset for its name, so other
            // implementations would throw ClassCastException here.
            dataset.put("dataset", ((Dataset)node.getDataset()).getName());
        }

        // Return the dataset alone for commands that support the short-forms.
        if (enableDatasetSerializationShorthand && node.supportsShorthand()) {
            // Returns before super.visit, so none of the command keys or query clauses below
            // appear. Shorthand needs both the flag and the node's own support.
            return dataset;
        }

        // Full form: the base command object carries the dataset under "object", plus each query
        // clause that is present.
        JSONObject ret = super.visit(node);
        ret.put("object", dataset);

        if (node.getWhere() != null) {
            ret.put("predicate", node.getWhere().getNode().accept(this));
        }
        if (!node.getGroupBy().isEmpty()) {
            ret.put("groupby", handleByFields(node.getGroupBy()));
        }
        if (!node.getSelect().isEmpty()) {
            ret.put("select", handleAggregates(node.getSelect()));
        }
        // "distinct" is written only when true.
        if (node.getDistinct()) {
            ret.put("distinct", true);
        }
        if (node.getHaving() != null) {
            ret.put("having", node.getHaving().getNode().accept(this));
        }
        if (!node.getOrderBy().isEmpty()) {
            JSONArray orderby = new JSONArray();
            // The array is attached before it is filled. org.json stores the array reference, so
            // the orderings added next still appear in the output.
            ret.put("orderby", orderby);
            for (int i = 0; i < node.getOrderBy().size(); ++i) {
                orderby.put(node.getOrderBy().get(i).getTypeNode().accept(this));
            }
        }
        // A limit or offset of 0 is treated as unset and leaves the key out.
        if (node.getLimit() != 0) {
            ret.put("limit", node.getLimit());
        }
        if (node.getOffset() != 0) {
            ret.put("offset", node.getOffset());
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(GroupByCommand groupByCommand) {
        // GROUP BY has no JSON form of its own here, and formatting it always throws.
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public JSONObject visit(HeadCommand headCommand) {
        // "limit" appears only when the head has a numeric limit.
        JSONObject ret = super.visit(headCommand);
        NumberNode limit = headCommand.getLimit();
        if (limit != null) {
            ret.put("limit", limit.getValue());
        }

        IWherePredicate conditions = headCommand.getPredicate();
        if (conditions != null) {
            // The predicate's own JSON object gets the keeplast and null flags added to it
            // directly, and is then stored under eval_expression.
            JSONObject evalExpression = conditions.getTypeNode().accept(this);
            BooleanNode keeplast = headCommand.getKeeplast();
            if (keeplast != null) {
                evalExpression.put("keeplast", keeplast.getValue());
            }
            BooleanNode nullsMatch = headCommand.getNullIsMatch();
            if (nullsMatch != null) {
                evalExpression.put("null", nullsMatch.getValue());
            }

            ret.put("eval_expression", evalExpression);
        }

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(DedupCommand dedupCommand) {
        JSONObject ret = super.visit(dedupCommand);
        // "N" is always written. field_list is attached only when fields were given, although the
        // array is created either way.
        ret.put("N", dedupCommand.getLimit());
        JSONArray fieldList = new JSONArray();
        if (!dedupCommand.getFields().isEmpty()) {
            for (int i = 0; i < dedupCommand.getFields().size(); ++i) {
                fieldList.put(dedupCommand.getFields().get(i).getFieldName());
            }
            ret.put("field_list", fieldList);
        }
        ret.put("keepevents", dedupCommand.isKeepEvents());
        ret.put("keepempty", dedupCommand.isKeepEmpty());
        ret.put("consecutive", dedupCommand.isConsecutive());
        if (!dedupCommand.getSortBy().isEmpty()) {
            // Sort orderings are written under "by", each as its ordering's node JSON.
            JSONArray orderby = new JSONArray();
            ret.put("by", orderby);
            for (IOrdering ordering : dedupCommand.getSortBy()) {
                orderby.put(ordering.getTypeNode().accept(this));
            }
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(BranchCommand node) {
        // Each branch goes through visit(Branch), giving filter and pipeline pairs under
        // "conditions".
        JSONObject ret = super.visit(node);

        JSONArray conditions = new JSONArray();
        for (int i = 0; i < node.getBranches().size(); ++i) {
            conditions.put(node.getBranches().get(i).accept(this));
        }
        ret.put("conditions", conditions);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(LoadJobCommand loadJobCommand) {
        JSONObject ret = super.visit(loadJobCommand);
        // "job" holds the search id.
        ret.put("job", loadJobCommand.getSid());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(InputlookupCommand inputlookupCommand) {
        JSONObject ret = super.visit(inputlookupCommand);
        ret.put("table", inputlookupCommand.getLookupName());
        ret.put("start", inputlookupCommand.getStart());
        ret.put("max", inputlookupCommand.getMax());
        // "predicate" appears only when a where clause exists.
        if (inputlookupCommand.getWhere() != null) {
            ret.put("predicate", inputlookupCommand.getWhere().getNode().accept(this));
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(ThruCommand node) {
        // THRU and INTO produce the same JSON apart from the base command keys, through one shared
        // helper.
        JSONObject thruCommandJsonObj = super.visit(node);
        return processThruCommandObject(thruCommandJsonObj, node);
    }

    @NotNull
    @Override
    public JSONObject visit(IntoCommand node) {
        JSONObject intoCommandJsonObject = super.visit(node);
        // Passing an IntoCommand as a ThruCommand compiles only because IntoCommand is a subtype
        // of ThruCommand.
        return processThruCommandObject(intoCommandJsonObject, node);
    }

    private static JSONObject processThruCommandObject(@NotNull JSONObject thruCommandJsonObj,
                                                       @NotNull ThruCommand node) {
        JSONObject dataset = new JSONObject();
        dataset.put("datasettype", node.getTarget().getKind());
        // The target is cast to DatasetReference for its name, so other target types would throw
        // ClassCastException.
        dataset.put("dataset", ((DatasetReference) node.getTarget()).getName());
        thruCommandJsonObj.put("object", dataset);

        ThruCommand.ThruMode intoMode = node.getMode();
        // "mode" is omitted when no mode was given.
        if (intoMode != null) {
            thruCommandJsonObj.put("mode", node.getMode().toString());
        }
        return thruCommandJsonObj;
    }

    @Nullable
    @Override
    public JSONObject visit(IplocationCommand iplocationCommand) {
        JSONObject ret = super.visit(iplocationCommand);
        ret.put("ip", iplocationCommand.getIpField());
        ret.put("lang", iplocationCommand.getLang());
        ret.put("prefix", iplocationCommand.getPrefix());
        ret.put("allfields", iplocationCommand.isAllFields());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(JoinCommand joinCommand) {
        JSONObject ret = super.visit(joinCommand);
        // The join type is lower-cased. Both aliases are written as-is.
        ret.put("jointype", joinCommand.getJoinType().toString().toLowerCase());
        ret.put("usetime", joinCommand.isUsetime());
        ret.put("earlier", joinCommand.isEarlier());
        ret.put("overwrite", joinCommand.isOverwrite());
        ret.put("max", joinCommand.getMax());
        ret.put("lhsalias", joinCommand.getLhsAlias());
        ret.put("rhsalias", joinCommand.getRhsAlias());

        JSONArray joinClauses = new JSONArray();
        // Each condition goes through visit(JoinCondition), giving an object with full node JSON
        // on both sides.
        for (int i = 0; i < joinCommand.getConditions().size(); ++i) {
            joinClauses.put(joinCommand.getConditions().get(i).accept(this));
        }
        ret.put("joinClauses", joinClauses);

        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(JoinNode joinNode) {
        JSONObject join = new JSONObject();
        // Writes plain field names, whereas visit(JoinCondition) uses the same key names but
        // nested node JSON.
        join.put("joinField", joinNode.getLeftSide().getFieldName());
        join.put("sourceField", joinNode.getRightSide().getFieldName());
        return join;
    }

    @NotNull
    @Override
    public JSONObject visit(JoinCondition joinCondition) {
        JSONObject join = new JSONObject();
        join.put("joinField", joinCondition.getLhs().accept(this));
        join.put("sourceField", joinCondition.getRhs().accept(this));
        return join;
    }

    @Nullable
    @Override
    public JSONObject visit(LookupCommand lookupCommand) {
        // The lookup table is wrapped as a dataset object with datasettype "lookup", the same
        // shape FROM uses.
        JSONObject ret = super.visit(lookupCommand);

        JSONObject object = new JSONObject();
        object.put("datasettype", "lookup");
        object.put("dataset", lookupCommand.getLookupName());
        ret.put("object", object);

        JSONArray joins = new JSONArray();
        // Join keys are JoinNodes, so each becomes a {joinField, sourceField} pair of names.
        for (int i = 0; i < lookupCommand.getJoinKeys().size(); ++i) {
            joins.put(lookupCommand.getJoinKeys().get(i).accept(this));
        }
        ret.put("joins", joins);

        // For any mode other than ALL, the mode and the explicit output selections are written.
        // The selections use field/newField keys, so they are built inline rather than through
        // visit(JoinNode).
        if (lookupCommand.getMode() != LookupCommand.LookupMode.ALL) {
            ret.put("mode", lookupCommand.getMode().toString().toLowerCase());

            JSONArray selections = new JSONArray();
            for (int i = 0; i < lookupCommand.getSelections().size(); ++i) {
                JoinNode selection = lookupCommand.getSelections().get(i);
                JSONObject join = new JSONObject();
                join.put("field", selection.getLeftSide().getFieldName());
                join.put("newField", selection.getRightSide().getFieldName());
                selections.put(join);
            }
            ret.put("selections", selections);
        }

        ret.put("local", lookupCommand.isLocal());
        ret.put("update", lookupCommand.isUpdate());

        // These two keys are constants and do not depend on the command.
        ret.put("required", true);
        ret.put("forceIndexed", false);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(MetadataCommand metadataCommand) {
        JSONObject ret = super.visit(metadataCommand);
        // The metadata type is written under "type", replacing any "type" key the base object
        // already holds.
        ret.put("type", metadataCommand.getType().toString());

        JSONArray indexes = new JSONArray();
        // Index constraints are copied as plain strings, in order.
        for (String index : metadataCommand.getIndexConstraints()) {
            indexes.put(index);
        }
        ret.put("indexes", indexes);

        ret.put("splunk_server", metadataCommand.getServer());
        ret.put("splunk_server_group", metadataCommand.getServerGroup());

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(MStatsCommand node) {
        JSONObject ret = super.visit(node);

        // Aggregates are always written. "by" is written only when non-empty, and "predicate" only
        // when present.
        ret.put("aggregates", handleAggregates(node.getAggregates()));
        if (!node.getByFields().isEmpty()) {
            ret.put("by", handleByFields(node.getByFields()));
        }
        if (node.getPredicate() != null) {
            ret.put("predicate", node.getPredicate().getNode().accept(this));
        }

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(McatalogCommand mcatalogCommand) {
        JSONObject ret = super.visit(mcatalogCommand);
        if (mcatalogCommand.getAppendNode() != null) {
            // The append and prestats flags appear only when they were given.
            ret.put("append", mcatalogCommand.getAppendNode().getValue());
        }
        if (mcatalogCommand.getPrestatsNode() != null) {
            ret.put("prestats", mcatalogCommand.getPrestatsNode().getValue());
        }

        ret.put("aggregates", handleAggregates(mcatalogCommand.getAggregates()));
        // Only a null check guards "by" here, so an empty list still writes an empty array.
        if (mcatalogCommand.getByFields() != null) {
            ret.put("by", handleByFields(mcatalogCommand.getByFields()));
        }
        if (mcatalogCommand.getPredicate() != null) {
            ret.put("predicate", mcatalogCommand.getPredicate().getNode().accept(this));
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(MvexpandCommand mvexpandCommand) {
        JSONObject ret = super.visit(mvexpandCommand);
        NumberNode limit = mvexpandCommand.getLimit();
        // "limit" appears only when the command has one.
        if (limit != null) {
            ret.put("limit", limit.getValue());
        }
        ret.put("field", mvexpandCommand.getFieldNode().getFieldName());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(OutputlookupCommand outputlookupCommand) {
        JSONObject ret = super.visit(outputlookupCommand);
        ret.put("table", outputlookupCommand.getLookupName());
        ret.put("append", outputlookupCommand.isAppend());
        ret.put("create_empty", outputlookupCommand.isCreateEmpty());
        ret.put("createinapp", outputlookupCommand.isCreateInApp());
        // key_field is serialized as node JSON and appears only when set.
        if (outputlookupCommand.getKeyField() != null) {
            ret.put("key_field", outputlookupCommand.getKeyField().accept(this));
        }
        ret.put("max", outputlookupCommand.getMax());
        ret.put("override_if_empty", outputlookupCommand.isOverrideIfEmpty());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(RdOutCommand rdOutCommand) {
        JSONObject ret = super.visit(rdOutCommand);
        List<HostPort> dfsWorkerNodes = rdOutCommand.getDfsWorkerNodes();
        // The worker list is handed to org.json as a collection, so each HostPort element is
        // converted by org.json's own rules.
        JSONArray workerNodeArray = new JSONArray(dfsWorkerNodes);
        ret.put("dfs_nodes", workerNodeArray);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(RegexCommand regexCommand) {
        JSONObject ret = super.visit(regexCommand);
        ret.put("field", regexCommand.getFieldName());
        // The operator is normalized to one of two values: EQUAL stays EQUAL and every other
        // operator becomes NOT_EQUAL, and the result is rendered in SPL form.
        ret.put("op", (regexCommand.getOperator() == Operator.EQUAL ? Operator.EQUAL : Operator.NOT_EQUAL).toSplOperator());
        ret.put("regex_expression", regexCommand.getRegex());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(RenameCommand renameCommand) {
        JSONObject ret = super.visit(renameCommand);

        JSONArray renames = new JSONArray();
        for (int i = 0; i < renameCommand.getRenames().size(); ++i) {
            renames.put(renameCommand.getRenames().get(i).accept(this));
        }
        ret.put("renames", renames);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(RexCommand rexCommand) {
        JSONObject ret = super.visit(rexCommand);
        // "field" appears only when an explicit field was given.
        if (rexCommand.getField() != null) {
            ret.put("field", rexCommand.getField().getFieldName());
        }
        ret.put("sed_mode", rexCommand.isSedMode());
        // Sed mode writes only sed_expression. Regex mode writes the regex, optional offset_field
        // and max_match instead.
        if (rexCommand.isSedMode()) {
            ret.put("sed_expression", rexCommand.getSedExpression().getValue());
        }
        else {
            assert rexCommand.getRegexExpression().getTypeNode().getType().equals("string");
            // The regex is cast to StringNode, so this requires a string literal. The assert above
            // is checked only when assertions are enabled.
            ret.put("regex_expression", ((StringNode) rexCommand.getRegexExpression()).getValue());
            if (rexCommand.getOffsetField() != null) {
                ret.put("offset_field", rexCommand.getOffsetField().getFieldName());
            }
            ret.put("max_match", rexCommand.getMaxMatch());
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(SavedsearchCommand savedsearchCommand) {
        JSONObject ret = super.visit(savedsearchCommand);

        JSONObject object = new JSONObject();
        // The saved search's SPL is not resolved here. The nested search.spl is always an empty
        // string.
        object.put("dataset", savedsearchCommand.savedsearchName());
        object.put("datasettype", "savedsearch");

        JSONObject search =  new JSONObject();
        search.put("spl", "");
        object.put("search", search);
        ret.put("object", object);

        JSONArray replacements = new JSONArray();
        for (int i = 0; i < savedsearchCommand.getReplacements().size(); ++i) {
            // Each replacement becomes a {placeholder, replacement} object in order.
            replacements.put(savedsearchCommand.getReplacements().get(i).accept(this));
        }
        ret.put("replacements", replacements);
        ret.put("nosubstitution", savedsearchCommand.isNosubstitution());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(StreamStatsCommand node) {
        JSONObject ret = super.visit(node);

        SplV1Formatter splV1Formatter = new SplV1Formatter(enableDatasetSerializationShorthand);

        // "raw" holds the whole command re-rendered by SplV1Formatter with the shared shorthand
        // flag.
        ret.put("raw", splV1Formatter.formatRaw(node));
        ret.put("allnum", node.isAllnum());
        if (node.getTimeWindow() != null) {
            ret.put("time_window", node.getTimeWindow().getValue());
        }
        ret.put("global", node.isGlobal());
        ret.put("current", node.isCurrent());
        ret.put("reset_on_change", node.isResetOnChange());
        // An expression form takes priority over a plain reset value. It is written twice: as SPL
        // text wrapped in parentheses (text T becomes "(T)") and as a JSON tree under
        // reset_before_expression.
        if (node.getResetBeforeExpression() != null) {
            TypeNode resetBeforeTypeNode = node.getResetBeforeExpression().getTypeNode();
            ret.put("reset_before", '(' + resetBeforeTypeNode.accept(splV1Formatter) + ')');
            ret.put("reset_before_expression", resetBeforeTypeNode.accept(this));
        }
        else if (node.getResetBefore() != null) {
            // Without an expression, the plain reset_before value is copied as-is. When neither is
            // set, the key is absent.
            ret.put("reset_before", node.getResetBefore());
        }

        // Same rule as reset_before: the expression form wins and is written as parenthesized SPL
        // text plus a JSON tree.
        if (node.getResetAfterExpression() != null) {
            TypeNode resetAfterTypeNode = node.getResetAfterExpression().getTypeNode();
            ret.put("reset_after", '(' + resetAfterTypeNode.accept(splV1Formatter) + ')');
            ret.put("reset_after_expression", resetAfterTypeNode.accept(this));
        }
        else if (node.getResetAfter() != null) {
            ret.put("reset_after", node.getResetAfter());
        }

        // "window", "aggregates" and "by" are always written, possibly as empty arrays.
        ret.put("window", node.getWindow());
        ret.put("aggregates", handleAggregates(node.getAggregates()));
        ret.put("by", handleByFields(node.getByFields()));

        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(ReplacementNode replacementNode) {
        JSONObject ret = new JSONObject();
        ret.put("placeholder", replacementNode.getPlaceholder());
        ret.put("replacement", replacementNode.getReplacement());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(SelfJoinCommand node) {
        JSONObject ret = super.visit(node);
        ret.put("overwrite", node.isOverwrite());
        ret.put("max", node.getMax());
        ret.put("keepsingle", node.isKeepsingle());

        JSONArray joinClauses = new JSONArray();
        // Join conditions are serialized as full node pairs, the same as in JoinCommand.
        for (JoinCondition joinCondition : node.getConditions()) {
            joinClauses.put(joinCondition.accept(this));
        }
        ret.put("joinClauses", joinClauses);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(SearchCommand node) {
        JSONObject object = super.visit(node);
        // The predicate is required here, since it is dereferenced without a null check.
        object.put("predicate", node.getPredicate().getNode().accept(this));
        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(SendalertCommand sendalertCommand) {
        JSONObject object = super.visit(sendalertCommand);
        // The name, results link and results path are each serialized as node JSON.
        object.put("alert_action_name", sendalertCommand.getName().accept(this));

        JSONArray params = new JSONArray();
        object.put("results_link", sendalertCommand.getResultsLink().accept(this));
        object.put("results_path", sendalertCommand.getResultsPath().accept(this));
        // Parameters are kept in order, each as its own node's JSON.
        for (int i = 0; i < sendalertCommand.getParams().size(); ++i) {
            params.put(sendalertCommand.getParams().get(i).accept(this));
        }
        object.put("params", params);
        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(ApplyCommand applyCommand) {
        JSONObject object = super.visit(applyCommand);
        // "model_name" is always written. "output_field" is written only when set.
        object.put("model_name", applyCommand.getModelName().accept(this));

        if (applyCommand.getOutputField() != null) {
            object.put("output_field", applyCommand.getOutputField().accept(this));
        }

        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(FitCommand fitCommand) {
        JSONObject object = super.visit(fitCommand);
        // The algorithm is always written. The target field, model name and output field appear
        // only when set.
        object.put("algorithm", fitCommand.getAlgorithm().accept(this));
        if (fitCommand.getTargetField() != null) {
            object.put("target_field", fitCommand.getTargetField().accept(this));
        }

        JSONArray featureFields = new JSONArray();
        // feature_fields is always present, even when empty.
        for (FieldNode feature : fitCommand.getFeatureFields()) {
            featureFields.put(feature.accept(this));
        }
        object.put("feature_fields", featureFields);

        if (!fitCommand.getOptions().isEmpty()) {
            JSONArray params = new JSONArray();
            // Each option becomes {paramName, paramValue} with the value's string form, matching
            // the shape of visit(ParamNode). "params" is written only when there are options.
            for (CommandOption commandOption : fitCommand.getOptions()) {
                JSONObject param = new JSONObject();
                param.put("paramName", commandOption.getName());
                param.put("paramValue", commandOption.getValue().toString());
                params.put(param);
            }
            object.put("params", params);
        }
        if (fitCommand.getModelName() != null) {
            object.put("model_name", fitCommand.getModelName().accept(this));
        }
        if (fitCommand.getOutputField() != null) {
            object.put("output_field", fitCommand.getOutputField().accept(this));
        }

        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(SortCommand sortCommand) {
        JSONObject object = super.visit(sortCommand);
        // "count" and "by" are always written. Each ordering is written as its node's JSON.
        object.put("count", sortCommand.getCount());
        JSONArray by = new JSONArray();
        for (int i = 0; i < sortCommand.getBy().size(); ++i) {
            by.put(sortCommand.getBy().get(i).getTypeNode().accept(this));
        }
        object.put("by", by);

        return object;
    }

    @NotNull
    @Override
    public JSONObject visit(BinOptionsNode binOptionsNode) {
        // Nested form of bin options, used for a BinNode's "binoptions". Each option is written
        // only when set, so a node with no options gives {}.
        JSONObject binOptions = new JSONObject();
        if (binOptionsNode.getBins() != null) {
            binOptions.put("bins", binOptionsNode.getBins().getValue());
        }
        if (binOptionsNode.getStart() != null) {
            binOptions.put("start", binOptionsNode.getStart().getValue());
        }
        if (binOptionsNode.getEnd() != null) {
            binOptions.put("end", binOptionsNode.getEnd().getValue());
        }
        // A span is written only when present and not an AutoSpanNode.
        if (binOptionsNode.getSpan() != null && !(binOptionsNode.getSpan() instanceof AutoSpanNode)) {
            // Auto spans are serialized as a missing span
            binOptions.put("span", binOptionsNode.getSpan().getValue());
        }
        if (binOptionsNode.getMinspan() != null) {
            binOptions.put("minspan", binOptionsNode.getMinspan().getValue());
        }
        // Table-column options extend bin options with the null and other labels and their on/off
        // flags, each written only when set.
        if (binOptionsNode instanceof TableColumnOptionsNode) {
            TableColumnOptionsNode node = (TableColumnOptionsNode) binOptionsNode;
            if (node.getNullStr() != null) {
                binOptions.put("nullstr", node.getNullStr());
            }
            if (node.getOtherStr() != null) {
                binOptions.put("otherstr", node.getOtherStr());
            }
            if (node.getUseNull() != null) {
                binOptions.put("usenull", node.getUseNull().getValue());
            }
            if (node.getUseOther() != null) {
                binOptions.put("useother", node.getUseOther().getValue());
            }
        }
        return binOptions;
    }

    @Nullable
    @Override
    public JSONObject visit(TimechartCommand node) {
        JSONObject object = super.visit(node);

        // Every option is written only when set. "by" alone is always present, possibly as an
        // empty array.
        if (node.getAgg() != null) {
            object.put("agg", node.getAgg().toString());
        }
        if (node.getLimit() != null) {
            object.put("limit", node.getLimit().getValue());
        }
        if (node.getCont() != null) {
            object.put("cont", node.getCont().getValue());
        }
        if (node.getFixedRange() != null) {
            object.put("fixedrange", node.getFixedRange().getValue());
        }
        if (node.getPartial() != null) {
            object.put("partial", node.getPartial().getValue());
        }
        if (node.getFormat() != null) {
            object.put("format", node.getFormat().toString());
        }
        if (node.getSep() != null) {
            object.put("sep", node.getSep().toString());
        }
        if (node.getAggregates() != null) {
            object.put("aggregates", handleAggregates(node.getAggregates()));
        }

        object.put("by", handleByFields(node.getByFields()));

        return object;
    }

    @Override
    public JSONObject visit(TimewrapCommand timewrapCommand) {
        JSONObject object = super.visit(timewrapCommand);

        // "_raw" comes from SplV1Formatter's static getRaw. It does not depend on this instance's
        // shorthand flag.
        object.put("_raw", SplV1Formatter.getRaw(timewrapCommand));
        object.put("span", timewrapCommand.getSpan().getValue());
        object.put("series", timewrapCommand.getSeries().toString());
        // A missing format is written as an explicit JSON null, so the time_format key is always
        // present.
        object.put("time_format", timewrapCommand.getFormat() == null ? JSONObject.NULL : timewrapCommand.getFormat());
        // The alignment is lower-cased.
        object.put("align", timewrapCommand.getAlign().toString().toLowerCase());

        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(StatsCommand node) {
        JSONObject object = super.visit(node);

        BooleanNode bNode = node.getAllnum();
        NumberNode nNode = node.getPartitions();
        StringNode sNode = node.getDelim();

        // allnum comes from the boolean's value, while delim and partitions are written through
        // toString.
        if (bNode != null) {
            object.put("allnum", bNode.getValue());
        }
        if (sNode != null) {
            object.put("delim", sNode.toString());
        }
        if (nNode != null) {
            object.put("partitions", nNode.toString());
        }
        // "aggregates" and "by" are omitted when empty, unlike EventStats, which always writes
        // both.
        if (!node.getAggregates().isEmpty()) {
            object.put("aggregates", handleAggregates(node.getAggregates()));
        }
        if (!node.getByFields().isEmpty()) {
            object.put("by", handleByFields(node.getByFields()));
        }
        return object;
    }

    @Nullable
    @Override
    public JSONObject visit(TableCommand tableCommand) {
        JSONObject ret = super.visit(tableCommand);

        JSONArray fieldList = new JSONArray();
        for (int i = 0; i < tableCommand.getFields().size(); ++i) {
            fieldList.put(tableCommand.getFields().get(i).getFieldName());
        }
        ret.put("field_list", fieldList);
        // The fixed flags are the opposite of FieldsCommand's, which marks this output as
        // table-style.
        ret.put("table", true);
        ret.put("keep_underscored", false);
        ret.put("keep_column_order", false);

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(TailCommand tailCommand) {
        JSONObject ret = super.visit(tailCommand);
        // "limit" is written as returned by the command.
        ret.put("limit", tailCommand.getLimit());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(TStatsCommand tstatsCommand) {
        JSONObject ret = super.visit(tstatsCommand);

        ret.put("aggregates", handleAggregates(tstatsCommand.getAggregates()));
        // "by" is guarded only by a null check, so an empty list still writes an empty array.
        if (tstatsCommand.getByFields() != null) {
            ret.put("by", handleByFields(tstatsCommand.getByFields()));
        }
        if (tstatsCommand.getPredicate() != null) {
            ret.put("predicate", tstatsCommand.getPredicate().getNode().accept(this));
        }
        if (tstatsCommand.getNamespace() != null) {
            JSONObject from = new JSONObject();
            // The namespace is split by prefix. For example, "datamodel=Net.All" gives from.object
            // {dataset "Net.All", datasettype "datamodel"} and "sid=123" gives from.sid "123". Any
            // other namespace is written under from.namespace unchanged.
            if (tstatsCommand.getNamespace().startsWith("datamodel=")) {
                JSONObject object = new JSONObject();
                // String.replace removes every occurrence of the prefix text, not only the leading
                // one.
                object.put("dataset", tstatsCommand.getNamespace().replace("datamodel=", ""));
                object.put("datasettype", "datamodel");
                from.put("object", object);
            }
            else if (tstatsCommand.getNamespace().startsWith("sid=")) {
                from.put("sid", tstatsCommand.getNamespace().replace("sid=", ""));
            }
            else {
                from.put("namespace", tstatsCommand.getNamespace());
            }
            ret.put("from", from);
        }
        // fillnull_value appears only when set. The options written below are always present.
        if (tstatsCommand.getOptions().getFillNullValue() != null) {
            ret.put("fillnull_value", tstatsCommand.getOptions().getFillNullValue());
        }

        ret.put("append", tstatsCommand.isAppend());
        ret.put("prestats", tstatsCommand.getOptions().isPrestats());
        ret.put("chunk_size", tstatsCommand.getOptions().getChunksize());
        ret.put("allow_old_summaries", tstatsCommand.getOptions().isAllowOldSummaries());
        ret.put("local", tstatsCommand.getOptions().isLocal());
        ret.put("summariesonly", tstatsCommand.getOptions().isSummariesonly());

        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(UnionCommand node) {
        JSONObject ret = super.visit(node);

        List<Map.Entry<String, String>> options = node.getOptions();

        // Each option becomes a top-level key. A later entry with the same key overwrites an
        // earlier one, and a key can also replace a key from the base object.
        if (options != null) {
            for (Map.Entry<String, String> option : options) {
                ret.put(option.getKey(), option.getValue());
            }
        }
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(UnknownCommand unknownCommand) {
        JSONObject ret = super.visit(unknownCommand);
        // The command's arguments are written as-is under "raw".
        ret.put("raw", unknownCommand.getArguments());
        return ret;
    }

    @Nullable
    @Override
    public JSONObject visit(WhereCommand node) {
        JSONObject ret = super.visit(node);
        // The predicate is required, since there is no null check.
        ret.put("predicate", node.getPredicate().getNode().accept(this));
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(MultiValueNode multiValueNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", "multivalue");
        JSONArray mv = new JSONArray();
        // "value" is omitted for a null list. Elements are put as raw values, not as node JSON.
        if (multiValueNode.getValue() != null) {
            for (int i = 0; i < multiValueNode.getValue().size(); ++i) {
                mv.put(multiValueNode.getValue().get(i));
            }
            ret.put("value", mv);
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(BinNode node) {
        // Unlike other functions, "args" here is an object, not an array. It is attached before
        // being filled, which works because org.json keeps the reference.
        JSONObject ret = new JSONObject();
        ret.put("type", "function");
        ret.put("value", node.getFunctionName());

        JSONObject args = new JSONObject();
        ret.put("args", args);

        args.put("field", node.getField().getFieldName());
        if (node.getBinOptions() != null) {
            // Options are nested through visit(BinOptionsNode), so auto spans are dropped here.
            args.put("binoptions", node.getBinOptions().accept(this));
        }
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(SpanNode spanNode) {
        JSONObject ret = new JSONObject();
        ret.put("type", spanNode.getType());
        // "value" is the span's string form.
        ret.put("value", spanNode.toString());
        return ret;
    }

    @NotNull
    @Override
    public JSONObject visit(AliasNode node) {
        // No wrapper is emitted. "as" is added to the aliased expression's own JSON; for an
        // aggregate, it overwrites the name visitAggregate derived.
        JSONObject expression = node.getExpression().accept(this);
        expression.put("as", node.getAliasFieldName());
        return expression;
    }

    @Nullable
    @Override
    public JSONObject visit(SplV1Fragment splV1Fragment) {
        JSONObject ret = super.visit(splV1Fragment);
        // The fragment's SPL text is copied unchanged under "splv1".
        ret.put("splv1", splV1Fragment.getSplV1());
        return ret;
    }

    @NotNull
    private JSONArray handleAggregates(@NotNull Iterable<ISelection> aggregates) {
        JSONArray aggregatesJson = new JSONArray();
        for (ISelection aggregate : aggregates) {
            aggregatesJson.put(aggregate.getTypeNode().accept(this));
        }
        return aggregatesJson;
    }

    @NotNull
    private JSONArray handleByFields(@NotNull Iterable<IGroupBy> byFields) {
        // Each BY field is written either as its full node JSON or in the legacy name-only shape,
        // per the flag rule in the comment below. The cast to Node requires every IGroupBy given
        // here to also be a Node.
        JSONArray by = new JSONArray();
        for (IGroupBy byField : byFields) {
            // Bin nodes are always serialized as type nodes; other BY fields only when the type node format is enabled
            if (enableByFieldsTypeNodeSerializationFormat || byField instanceof BinNode) {
                by.put(((Node) byField).accept(this));
            } else {
                JSONObject field = new JSONObject();
                // Legacy shape: only the group-by name, with no type information.
                field.put("name", byField.getByName());
                by.put(field);
            }
        }
        return by;
    }

    /**
     * Package-private read access to the BY-field format flag. The shorthand flag has no accessor.
     */
    boolean getEnableByFieldsTypeNodeSerializationFormat() {
        return this.enableByFieldsTypeNodeSerializationFormat;
    }
}
