/*
 * Rebuilds a query AST of CommandNode and TypeNode objects from a JSON serialization held in
 * org.json objects. parse picks a loader from the keys present; loadCommandNode then switches on
 * the "command" name to one loader per command, and each loader recurses through getSources,
 * getOptionalSource or getRequiredSource for upstream pipelines and through loadTypeNode,
 * loadPredicate or loadSearchPredicate for expressions. A boolean inSearch flag passed down the
 * expression loaders chooses search-language nodes (SearchAndNode, SearchComparisonNode,
 * SearchInNode) over where/eval nodes. Two constructor flags shape the accepted format, and
 * loadStreamStatsCommand switches the by-field flag off for a while and restores it afterwards.
 * Required keys are read with org.json getters, which throw JSONException when a key is missing or
 * has the wrong kind; optional keys use opt* defaults.
 */
package com.splunk.commons.ast;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.CommandInfo;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.AppendCommand;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.FieldsAndProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.RegexCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReplacementNode;
import com.splunk.commons.ast.nodes.commands.RestCommand;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SelfJoinCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsOptions;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapAlign;
import com.splunk.commons.ast.nodes.commands.TimewrapCommand;
import com.splunk.commons.ast.nodes.commands.TimewrapSeries;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.Cardinality;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.LogSpanNode;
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
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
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
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.util.StringUtils;
import com.splunk.commons.util.VisitorUtil;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful only through the two format flags; every loader below is either static or reads those
 * flags, and all nested content is reached by recursion back into loadCommandNode or loadTypeNode.
 */
public class JsonParser extends NodeParser<JSONObject> {

  /**
   * When true, a JSON object with no "command" key is read as a from command, and an object
   * holding only a dataset is accepted as a FromCommand. When false, "command" must be present or
   * getString throws.
   */
  private final boolean enableDatasetSerializationShorthand;
  /**
   * Chooses the layout that loadGroupBy expects: true means type-node objects ("type":"field" or
   * "function"), false means the older {"name", "span"} objects. It is not final because
   * loadStreamStatsCommand clears it while loading aggregates and then restores it.
   */
  private boolean enableByFieldsTypeNodeSerializationFormat;

  /**
   * Enables both the dataset shorthand and the type-node by-field format.
   */
  public JsonParser() {
    this(true, true);
  }

  public JsonParser(boolean enableDatasetSerializationShorthand,
      boolean enableByFieldsTypeNodeSerializationFormat) {
    this.enableDatasetSerializationShorthand = enableDatasetSerializationShorthand;
    this.enableByFieldsTypeNodeSerializationFormat = enableByFieldsTypeNodeSerializationFormat;
  }

  /**
   * Runs only when the JVM has assertions enabled. The arguments are still evaluated in every
   * case, so a call such as assertEquals("rest", json.getString("command")) still throws
   * JSONException on a missing "command" key even when assertions are off. The extra null test
   * adds nothing to Objects.equals; the pair must simply be equal.
   */
  private static void assertEquals(@Nullable Object a, @Nullable Object b) {
    assert (a != null || b == null) && Objects.equals(a, b);
  }

  /**
   * Loads any Node from the JSON object.
   */
  @Override
  public @Nullable Node parse(JSONObject source) {

    // Keys are tested in a fixed order, so an object carrying both "command" and "type" loads as a
    // command, and one carrying both "type" and "mode" loads as a type node rather than a sort
    // clause.
    if (source.has("command") || source.has("datasettype")) {
      // Easy. Commands are identified by command name
      return this.loadCommandNode(source);
    } else if (source.has("ast")) {
      // Easy. ast wraps a command node
      return this.loadCommandNode(source.getJSONObject("ast"));
    } else if (source.has("type")) {
      // The tricky bit is distinguishing between TypeNodes, IGroupbys, and ISelections (quack)
      return this.loadTypeNode(source);
    } else if (source.has("mode")) {
      // A bare sort clause is recognised only by its "mode" key; loadSortBy also needs "name" and
      // falls back to the default order if mode is absent.
      return this.loadSortBy(source);
    }

    // Objects matching none of the four shapes yield null instead of an exception, so callers must
    // handle a null result.
    return null;

  }

  @Nullable
  private CommandNode loadCommandNode(@NotNull JSONObject json) {
    // With the shorthand enabled, a missing "command" is treated as "from"; for example
    // {"datasettype":"index","dataset":"main"} reaches loadFromCommand and becomes a FromCommand
    // on that dataset. Without it, getString throws JSONException.
    String command = enableDatasetSerializationShorthand ? json.optString("command", "from") : json.getString("command");
    switch (command) {
      case "append":
        return this.loadAppendCommand(json);
      case "apply":
        return this.loadApplyCommand(json);
      case "bin":
        return this.loadBinCommand(json);
      case "eval":
        return this.loadEvalCommand(json);
      case "eventstats":
        return this.loadEventStatsCommand(json);
      case "fields":
        return this.loadFieldsCommand(json);
      case "fit":
        return this.loadFitCommand(json);
      case "from":
        return this.loadFromCommand(json);
      case "head":
        return this.loadHeadCommand(json);
      case "branch":
        return this.loadBranchCommand(json);
      case "inputlookup":
        return this.loadInputlookupCommand(json);
      case "thru":
        return this.loadThruCommand(json);
      case "into":
        return this.loadIntoCommand(json);
      case "iplocation":
        return this.loadIplocationCommand(json);
      case "join":
        return this.loadJoinCommand(json);
      case "loadjob":
        return this.loadLoadJobCommand(json);
      case "lookup":
        return this.loadLookupCommand(json);
      case "mstats":
        return this.loadMstatsCommand(json);
      case "mcatalog":
        return this.loadMcatalogCommand(json);
      // nullcommand carries no data, so the shared singleton is returned and any other keys,
      // including sources, are ignored.
      case "nullcommand":
        return NullCommand.INSTANCE;
      case "outputlookup":
        return this.loadOutputlookupCommand(json);
      case "regex":
        return this.loadRegexCommand(json);
      case "rename":
        return this.loadRenameCommand(json);
      case "rest":
        return this.loadRestCommand(json);
      case "reverse":
        return this.loadReverseCommand(json);
      case "rex":
        return this.loadRexCommand(json);
      case "savedsearch":
        return this.loadSavedsearchCommand(json);
      case "search":
        return this.loadSearchCommand(json);
      case "selfjoin":
        return this.loadSelfJoinCommand(json);
      case "sendalert":
        return this.loadSendalertCommand(json);
      case "sort":
        return this.loadSortCommand(json);
      case "stats":
        return this.loadStatsCommand(json);
      case "streamstats":
        return this.loadStreamStatsCommand(json);
      case "timechart":
        return this.loadTimechartComand(json);
      case "timewrap":
        return this.loadTimewrapCommand(json);
      case "table":
        return this.loadTableCommand(json);
      case "tail":
        return this.loadTailCommand(json);
      case "tstats":
        return this.loadTstatsCommand(json);
      case "union":
        return this.loadUnionCommand(json);
      case "where":
        return this.loadWhereCommand(json);
      case "dedup":
        return this.loadDedupCommand(json);
      case "mvexpand":
        return this.loadMvexpandCommand(json);
      case "splv1Fragment":
        return this.loadSplV1Fragment(json);
      // Any command name not listed above, including names that differ only in case, is kept as an
      // UnknownCommand rather than rejected.
      default:
        return this.loadUnknownCommand(json);
    }
  }

  /**
   * Reads timeout, count, uri, endpoint and rest_params as required keys, so a missing one throws
   * JSONException; only targeting_info is optional.
   */
  private static CommandNode loadRestCommand(JSONObject restCommand) {
    assertEquals("rest", restCommand.getString("command"));
    
    int timeout = restCommand.getInt("timeout");
    int count = restCommand.getInt("count");
    String uri = restCommand.getString("uri");
    String endpoint = restCommand.getString("endpoint");
    JSONArray genericParamsAry = restCommand.getJSONArray("rest_params");
    List<RestCommand.RestParam> genericParamsList = new ArrayList<>();
    for (int i = 0; i < genericParamsAry.length(); i++) {
      JSONObject param = genericParamsAry.getJSONObject(i);
      // Each rest_params element is an object, and every key/value pair in it becomes its own
      // RestParam. Pairs within one object follow the JSONObject keySet iteration, which org.json
      // does not tie to the order in the input text.
      for (String genericParamKey: param.keySet()) {
        String genericParamValue = param.getString(genericParamKey);
        genericParamsList.add(RestCommand.RestParam.of(genericParamKey, genericParamValue));
      }
    }
    
    // Without targeting_info, or without either of its keys, the server is an empty string and the
    // group list is empty; neither is ever null.
    String splunkServer = "";
    List<String> splunkServerGroup = new ArrayList<>();
    if (restCommand.has("targeting_info")) {
      JSONObject targetingInfoNode = restCommand.getJSONObject("targeting_info");
      if (targetingInfoNode.has("splunk_server")) {
        splunkServer = targetingInfoNode.getString("splunk_server");
      }
      if (targetingInfoNode.has("splunk_server_group")) {
        JSONArray serverGroupNode = targetingInfoNode.getJSONArray("splunk_server_group");
        for (int i = 0; i < serverGroupNode.length(); i++) {
          splunkServerGroup.add(serverGroupNode.getString(i));
        }
      }
    }

    // The builder receives every value, including the defaults above, so the RestCommand always
    // has a non-null server and server group.
    return RestCommand.builder()
            .uri(uri)
            .endpoint(endpoint)
            .timeout(timeout)
            .count(count)
            .genericParams(genericParamsList)
            .splunkServer(splunkServer)
            .splunkServerGroup(splunkServerGroup)
            .build();
  }

  private TypeNode loadTypeNode(@NotNull JSONObject json) {
    return this.loadTypeNode(json, false);
  }

  /**
   * inSearch is handed only to the bool and function branches; the leaf types (field, number,
   * string, term, and so on) load the same way in both modes.
   */
  private TypeNode loadTypeNode(@NotNull JSONObject json, boolean inSearch) {
    // The agg_function test comes before the type switch, so an aggregate such as
    // {"type":"function","agg_function":"count"} goes through loadAggregateNode. The result is
    // cast to TypeNode and throws ClassCastException if the returned selection is not one.
    if (json.has("agg_function")) {
      return (TypeNode) this.loadAggregateNode(json);
    }

    String type = json.getString("type");
    switch (type) {
      case "bool":
        return this.loadBooleanNode(json, inSearch);
      case "branch":
        return this.loadBranch(json);
      case "field":
        return JsonParser.loadField(json);
      case "invalid":
        // An invalid node keeps the raw "value" as text through toString, whatever JSON kind that
        // value has.
        return NullNode.load(json.get("value").toString());
      case "navigation":
        return JsonParser.loadNavigation(json);
      case "function":
        return this.loadFunctionNode(json, inSearch);
      case "measure":
        return new MeasureNode(json.getString("value"));
      case "number":
        // getNumber keeps the parsed JSON numeric type (Integer, Long, BigDecimal and so on)
        // instead of converting it to one fixed type.
        return Expression.number(json.getNumber("value"));
      case "string":
        return Expression.string(json.getString("value"));
      case "term":
      case "phrase":
        return JsonParser.loadQuotableNode(json);
      case "multivalue":
        return JsonParser.loadMultiValue(json);
      case "timespan":
        return new TimeSpanNode(json.getString("value"));
      case "logspan":
        return new LogSpanNode(json.getString("value"));
      default:
        // An unrecognised type name throws UnsupportedOperationException with no message, so the
        // whole parse fails.
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Builds a field reference from {"type":"field","value":name}, optionally qualified by a
   * "source" navigation chain and an is_indexed flag that defaults to false.
   */
  private static FieldNode loadField(@NotNull JSONObject json) {
    Objects.requireNonNull(json);

    assert json.getString("type").equals("field");
    String fieldName = json.getString("value");

    // An empty field name yields null, so callers such as the outputlookup key_field or fit
    // target_field get null for "".
    if (fieldName.isEmpty()) {
      return null;
    }

    boolean indexed = json.optBoolean("is_indexed", false);
    // A "source" object must itself be a navigation node; the field is then placed under that path
    // instead of standing alone.
    if (json.has("source")) {
      NavigationNode source = JsonParser.loadNavigation(json.getJSONObject("source") );
      return Expression.field(source, fieldName, indexed);
    }

    return Expression.field(fieldName, indexed);

  }

  /**
   * Recurses through nested "source" objects and builds the innermost node first. For example
   * {"name":"b","source":{"name":"a",...}} yields navigation(navigation(a), b).
   */
  private static NavigationNode loadNavigation(@NotNull JSONObject json) {
    Objects.requireNonNull(json);
    assert json.getString("type").equals("navigation");

    String name = json.getString("name");
    // Enum.valueOf needs the exact constant name and case; any other string throws
    // IllegalArgumentException.
    Cardinality cardinality = Enum.valueOf(Cardinality.class, json.getString("cardinality"));

    if (json.has("source")) {
      NavigationNode source = JsonParser.loadNavigation(json.getJSONObject("source"));
      return Expression.navigation(source, name, cardinality);
    }

    return Expression.navigation(name, cardinality);

  }

  /**
   * Needs a "pipeline" command object. The optional "filter" is loaded as a where-style predicate,
   * which loadPredicate reads with inSearch false.
   */
  private @NotNull Branch loadBranch(@NotNull JSONObject json) {
    Objects.requireNonNull(json);
    assert json.getString("type").equals("branch");

    JSONObject pipelineJSON = json.getJSONObject("pipeline");
    CommandNode pipeline = this.loadCommandNode(pipelineJSON);

    // optJSONObject returns null both when "filter" is absent and when it is not an object, and
    // both cases give an unfiltered Branch.
    JSONObject filterJSON = json.optJSONObject("filter");
    if (filterJSON != null) {
      return new Branch(this.loadPredicate(filterJSON), pipeline);
    }
    return new Branch(pipeline);
  }

  /**
   * Builds a sort key from name, mode and function. Mode and function are upper-cased before the
   * enum lookup, and each falls back to the SortNode default constant when missing.
   */
  private static SortNode loadSortBy(@NotNull JSONObject json) {
    Objects.requireNonNull(json);
    assert json.has("name");

    String fieldName = json.getString("name");

    // A mode such as "desc" is looked up as "DESC"; a value with no matching constant throws
    // IllegalArgumentException.
    SortOrder order = SortOrder.valueOf(json.optString("mode", SortNode.DEFAULT_ORDER.name()).toUpperCase());
    FieldType function = FieldType.valueOf(json.optString("function", SortNode.DEFAULT_FIELD_TYPE.name()).toUpperCase());

    return new SortNode(fieldName, order, function);

  }

  /**
   * Operators that need structured operands (AND, OR, XOR, comparisons, in, bin) get their own
   * loaders; every other name becomes a generic function over its loaded args.
   */
  private @NotNull TypeNode loadFunctionNode(@NotNull JSONObject json, boolean inSearch) {
    Objects.requireNonNull(json);

    // A missing "value" gives the empty name, which drops to the default branch and makes a
    // function named "".
    String functionName = json.optString("value", "");
    assertEquals("function", json.getString("type"));

    switch (functionName) {
      // all of these need special handling to get the args
      case "AND":
        return this.loadAndNode(json, inSearch);
      case "OR":
        return this.loadOrNode(json, inSearch);
      case "=":
      case "==":
      case "!=":
      case ">":
      case ">=":
      case "<":
      case "<=":
        return this.loadComparisonNode(json, inSearch);
      case "in":
        return this.loadInNode(json, inSearch);
      case "XOR":
        return this.loadXorNode(json, inSearch);
      case "searchmatch": {
        // searchmatch args are always loaded in search mode, whatever inSearch the caller passed,
        // so its operand is read as a search predicate.
        List<TypeNode> args = this.loadTypeNodesFromArgs(json, true);
        return Function.create("searchmatch", args);
      }
      case "bin":
        // bin ignores inSearch; its args object has its own field/binoptions layout instead of an
        // array of type nodes.
        return this.loadBinNode(json);
      // "." concatenation is loaded as "+"
      case ".": {
        List<TypeNode> args = this.loadTypeNodesFromArgs(json, inSearch);
        return Function.create("+", args.toArray(new TypeNode[0]));
      }
      // same handling for the rest: Just grab the args
      default: {
        List<TypeNode> args = this.loadTypeNodesFromArgs(json, inSearch);
        return Function.create(functionName, args.toArray(new TypeNode[0]));
      }
    }

  }

  /**
   * The node comes only from the "value" text through BooleanNode.load; inSearch plays no part.
   */
  private TypeNode loadBooleanNode(JSONObject json, boolean inSearch) {
    Objects.requireNonNull(json);

    String value = json.optString("value", "");
    assertEquals("bool", json.getString("type"));

    return BooleanNode.load(value);

  }

  /**
   * Reads {"args":{"field":..., "binoptions":{...}}}. The plain bin options (span, minspan, bins,
   * start, end) and the table-column options (nullstr, otherstr, usenull, useother) are read
   * separately.
   */
  private static BinNode loadBinNode(@NotNull JSONObject json) {

    FieldNode field = null;
    BinOptionsNode binOptions = null;

    if (json.has("args")) {
      JSONObject args = json.getJSONObject("args");

      // When args is present, "field" must be a string; it becomes a plain FieldNode with no
      // source or index flag.
      field = new FieldNode(args.getString("field"));

      if (args.has("binoptions")) {
        JSONObject binOpts = args.getJSONObject("binoptions");

        SpanNode span = null;
        TimeSpanNode minspan = null;
        NumberNode bins = null;
        NumberNode start = null;
        NumberNode end = null;
        StringNode nullstr = null;
        StringNode otherstr = null;
        BooleanNode usenull = null;
        BooleanNode useother = null;

        if (binOpts.has("span")) {
          span = SpanNode.getSpanNode(binOpts.getString("span"));
        }
        if (binOpts.has("minspan")) {
          minspan = new TimeSpanNode(binOpts.getString("minspan"));
        }
        if (binOpts.has("bins")) {
          // bins is read as an int while start and end keep whatever numeric type the JSON holds.
          bins = new NumberNode(binOpts.getInt("bins"));
        }

        if (binOpts.has("start")) {
          start = new NumberNode(binOpts.getNumber("start"));
        }
        if (binOpts.has("end")) {
          end = new NumberNode(binOpts.getNumber("end"));
        }

        // The plain options are built before the table-column ones so that they can become the
        // inner node of a TableColumnOptionsNode.
        binOptions = new BinOptionsNode(span, minspan, bins, start, end, null);

        if (binOpts.has("nullstr")) {
          nullstr = new StringNode(binOpts.getString("nullstr"));
        }
        if (binOpts.has("otherstr")) {
          otherstr = new StringNode(binOpts.getString("otherstr"));
        }
        if (binOpts.has("usenull")) {
          usenull = BooleanNode.load(binOpts.getBoolean("usenull"));
        }
        if (binOpts.has("useother")) {
          useother = BooleanNode.load(binOpts.getBoolean("useother"));
        }

        // A wrapper is added only if at least one of the four table-column keys was present;
        // otherwise the plain BinOptionsNode is used.
        if (!VisitorUtil.allNull(nullstr, otherstr, usenull, useother)) {
          binOptions = new TableColumnOptionsNode(binOptions, usenull, useother, nullstr, otherstr);
        }

      }

    }

    // With no "args", both field and options stay null and the BinNode is built from two nulls.
    return new BinNode(field, binOptions);

  }

  private List<TypeNode> loadTypeNodesFromArgs(@NotNull JSONObject json, boolean inSearch) {
    return this.loadTypeNodesFromArgs(json, 0, inSearch);
  }

  /**
   * Skips the first start elements of an args array. For example, with start 1 and args [status,
   * 200, 404] the result is [200, 404], which loadInNode uses to drop the field operand.
   */
  private List<TypeNode> loadTypeNodesFromArgs(@NotNull JSONObject json, int start, boolean inSearch) {
    List<TypeNode> argNodes = new ArrayList<>();

    if (json.has("args")) {
      // A single args object, not wrapped in an array, becomes a one-element list, and start is
      // not applied to it.
      if (json.get("args") instanceof JSONObject) {
        argNodes.add(0, this.loadTypeNode(json.getJSONObject("args"), inSearch));
      } else {
        JSONArray array = json.getJSONArray("args");
        for (int i = start; i < array.length(); i++) {
          argNodes.add(i-start, this.loadTypeNode(array.getJSONObject(i), inSearch));
        }
      }
    } else {
      // The empty case returns Collections.emptyList(), which cannot be modified, while the other
      // paths return a mutable ArrayList.
      argNodes = Collections.emptyList();
    }

    return argNodes;

  }

  /**
   * In search mode the args become ISearchPredicate children of a SearchAndNode; otherwise they
   * become IWherePredicate children of an AndNode.
   */
  private @NotNull TypeNode loadAndNode(@NotNull JSONObject json, boolean inSearch) {
    Objects.requireNonNull(json);
    assertEquals("function", json.getString("type"));
    assertEquals("AND", json.getString("value"));


    if (inSearch) {
      if (!json.has("args")) {
        return new SearchAndNode();
      }
      return new SearchAndNode(this.loadSearchPredicateArray(json.getJSONArray("args")));
    }

    // A missing args key gives an AndNode with an empty child list, not an error.
    if (!json.has("args")) {
      return new AndNode(Collections.emptyList());
    }
    return new AndNode(this.loadPredicateArray(json.getJSONArray("args")));

  }

  /**
   * Mirrors loadAndNode for OR: the search and where node families are kept apart by inSearch.
   */
  private @NotNull TypeNode loadOrNode(@NotNull JSONObject json, boolean inSearch) {
    Objects.requireNonNull(json);

    assertEquals("function", json.getString("type"));
    assertEquals("OR", json.getString("value"));

    if (inSearch) {
      if (!json.has("args")) {
        // An OR with no args is represented as a negated empty AND, in both the search and the
        // where form, instead of an empty OR node.
        return new SearchNotNode(new SearchAndNode());
      }
      return new SearchOrNode(this.loadSearchPredicateArray(json.getJSONArray("args")));
    }

    if (!json.has("args")) {
      return new NotNode(new AndNode(Collections.emptyList()));
    }

    return new OrNode(this.loadPredicateArray(json.getJSONArray("args")));
  }

  private @NotNull TypeNode loadXorNode(@NotNull JSONObject json, boolean inSearch) {

    Preconditions.checkNotNull(json);
    assertEquals("function", json.getString("type"));
    assertEquals("XOR", json.getString("value"));

    JSONArray xorArgsJson = json.getJSONArray("args");
    JSONObject firstArg = xorArgsJson.getJSONObject(0);

    // (XOR (bool true) X) -> NOT X
    if (firstArg.getString("type").equals("bool") && firstArg.getBoolean("value")) {
      // The second operand must be a function object, because it goes straight to
      // loadFunctionNode, and its result must be an IPredicate, or the cast throws.
      IPredicate notPredicate = (IPredicate) this.loadFunctionNode(xorArgsJson.getJSONObject(1), inSearch);
      return new NotNode(notPredicate);
    }

    // Outside the bool-true shorthand, XOR exists only as a where predicate, and all args,
    // including the first, become XorNode children.
    assertEquals(false, inSearch);
    return new XorNode(this.loadPredicateArray(xorArgsJson));
  }

  /**
   * Search mode builds a SearchInNode; where mode builds a generic boolean "in" function over all
   * args.
   */
  private @NotNull TypeNode loadInNode(@NotNull JSONObject json, boolean inSearch) {
    Objects.requireNonNull(json);
    assertEquals("function", json.getString("type"));
    assertEquals("in", json.getString("value"));
    assert json.has("args");

    if (inSearch) {
      JSONArray args = json.getJSONArray("args");
      assert args.length() > 1 : "Must have >1 args";

      // In search mode the first arg contributes only its "value" text as a field name; the
      // remaining args are loaded as search-mode type nodes. For example in(status, 200, 404)
      // becomes SearchInNode(status, [200, 404]).
      String fieldName = args.getJSONObject(0).getString("value");
      return new SearchInNode(Expression.field(fieldName), this.loadTypeNodesFromArgs(json, 1, true));

    }

    // Outside search, the field operand stays in the argument list as an ordinary type node.
    return new BooleanFunctionNode("in", this.loadTypeNodesFromArgs(json, false));

  }

  /**
   * Search mode reduces the operands to a field name and a literal value and carries the search
   * flags; where mode loads both sides as full expressions.
   */
  private @NotNull TypeNode loadComparisonNode(@NotNull JSONObject json, boolean inSearch) {

    Objects.requireNonNull(json);
    assertEquals("function", json.getString("type"));

    String operator = json.getString("value");
    JSONArray args = json.getJSONArray("args");
    // Exactly two operands are expected. Only the assertion checks this, and with assertions off
    // any extra args are ignored.
    assertEquals(2, args.length());

    if (inSearch) {
      boolean isNegated = json.optBoolean("is_negated", false);
      boolean isLiteralTerm = json.optBoolean("is_literal_term", false);
      boolean isCaseSensitive = json.optBoolean("is_case_sensitive", false);
      boolean isIndexed = json.optBoolean("is_indexed", false);
      boolean isLhsQuoted = json.optBoolean("is_lhs_quoted", false);
      boolean isRhsQuoted = json.optBoolean("is_rhs_quoted", false);
      String fieldName = args.getJSONObject(0).getString("value");
      Object value = args.getJSONObject(1).get("value");
      SearchModifier modifier;
      // If both is_case_sensitive and is_literal_term are set, CASE wins and TERM is dropped.
      if (isCaseSensitive) {
        modifier = SearchModifier.CASE;
      }
      else if (isLiteralTerm) {
        modifier = SearchModifier.TERM;
      } else {
        modifier = SearchModifier.NONE;
      }
      // is_numeric asks for the value to be re-parsed as a number even when the JSON holds it as a
      // string.
      boolean isNumeric = json.optBoolean("is_numeric", false);
      TypeNode valueNode = null;
      if (isNumeric) {
        // NumberFormat uses the US locale and parses only a leading prefix: "1,234" gives 1234
        // and "12abc" gives 12. A ParseException only occurs when no digits lead, and then the
        // code falls back below.
        try {
          valueNode = Expression.number(NumberFormat.getInstance(Locale.US).parse(value.toString()));
        } catch (ParseException e) {
          valueNode = null;
        }
      }
      // Reached when is_numeric is false or when parsing failed: a JSON number stays numeric, and
      // anything else, including booleans, becomes a string node from its toString.
      if (valueNode == null) {
        valueNode = (value instanceof Number ) ? Expression.number((Number) value) : Expression.string(value.toString());
      }

      return new SearchComparisonNode(
          Operator.load(operator),
          Expression.field(fieldName),
          valueNode,
          isNegated,
          isLhsQuoted,
          isRhsQuoted,
          isIndexed,
          modifier);

    }
    // Both operands are loaded through the one-argument loadTypeNode, so nested operands are
    // always read in non-search mode.
    return new ComparisonNode(
        Operator.load(operator),
        this.loadTypeNode(args.getJSONObject(0)),
        this.loadTypeNode(args.getJSONObject(1)));

  }


  /**
   * Loads each element as a where predicate and keeps the array order, which AND, OR and XOR use
   * as child order.
   */
  private @NotNull List<IWherePredicate> loadPredicateArray(@NotNull JSONArray array) {
    Objects.requireNonNull(array);

    List<IWherePredicate> ret = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      // optJSONObject yields null for an element that is not an object, and loadPredicate then
      // fails on requireNonNull.
      ret.add(this.loadPredicate(array.optJSONObject(i)));
    }
    return ret;

  }

  /**
   * Only function and bool objects can be where predicates; the casts throw ClassCastException if
   * a function loads to a node that is not an IWherePredicate.
   */
  private @NotNull IWherePredicate loadPredicate(@NotNull JSONObject object) {
    Objects.requireNonNull(object);

    // An object with no "type" key stands for an always-true predicate instead of being rejected.
    if (!object.has("type")) {
      return BooleanNode.TRUE;
    }

    switch (object.getString("type")) {
      case "function":
        return (IWherePredicate) this.loadFunctionNode(object, false);
      case "bool":
        return (IWherePredicate) this.loadBooleanNode(object, false);
      default:
        throw new UnsupportedOperationException();
    }

  }

  /**
   * A fixed-size array sized to the input; a non-object element becomes null and fails
   * requireNonNull in loadSearchPredicate.
   */
  private @NotNull ISearchPredicate[] loadSearchPredicateArray(@NotNull JSONArray array) {
    Objects.requireNonNull(array);

    ISearchPredicate[] ret = new ISearchPredicate[array.length()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = this.loadSearchPredicate(array.optJSONObject(i));
    }
    return ret;

  }

  /**
   * Search predicates are terms, phrases, search-mode functions or subsearches; unlike
   * loadPredicate, a missing "type" throws JSONException instead of defaulting to true.
   */
  private @NotNull ISearchPredicate loadSearchPredicate(@NotNull JSONObject object) {
    Objects.requireNonNull(object);

    switch (object.getString("type")) {
      case "term":
      case "phrase":
        return JsonParser.loadQuotableNode(object);
      case "function":
        return (ISearchPredicate) this.loadFunctionNode(object, true);
      case "subsearch":
        return this.loadSubsearchPredicateNode(object);
      default:
        throw new UnsupportedOperationException();
    }

  }

  /**
   * The nested "search" object is loaded as a full command pipeline; is_negated defaults to false.
   */
  private @NotNull SearchSubSearchPredicateNode loadSubsearchPredicateNode(@NotNull JSONObject json) {

    Objects.requireNonNull(json);

    CommandNode subsearch = this.loadCommandNode(json.getJSONObject("search"));
    boolean isNegated = json.optBoolean("is_negated", false);

    return new SearchSubSearchPredicateNode(subsearch, isNegated);
  }

  /**
   * Both "placeholder" and "replacement" are required strings.
   */
  private static ReplacementNode loadReplacementNode(@NotNull JSONObject jsonObject) {
    return new ReplacementNode(jsonObject.getString("placeholder"), jsonObject.getString("replacement"));
  }

  /**
   * Terms and phrases share flags and differ only in the node class built; is_negated, is_quoted
   * and the modifier flags all default to false.
   */
  private static SearchQuotableNode loadQuotableNode(@NotNull JSONObject object) {
    Objects.requireNonNull(object);
    String type = object.getString("type");
    assert(type.equals("term") || type.equals("phrase"));

    String value = object.getString("value");
    boolean isNegated = object.optBoolean("is_negated", false);
    boolean isQuoted = object.optBoolean("is_quoted",false);

    boolean isLiteralTerm = object.optBoolean("is_literal_term", false);
    boolean isCaseSensitive = object.optBoolean("is_case_sensitive", false);
    SearchModifier modifier;
    // Same precedence as for comparisons: the case-sensitive flag overrides the literal-term flag.
    if (isCaseSensitive) {
      modifier = SearchModifier.CASE;
    } else if (isLiteralTerm) {
      modifier = SearchModifier.TERM;
    } else {
      modifier = SearchModifier.NONE;
    }

    // Any type other than "term" is built as a phrase, which is why the assertion above is the
    // only guard on the type.
    if (type.equals("term")) {
      return new SearchTermNode(value, isNegated, isQuoted, modifier);
    }

    return new SearchPhraseNode(value, isNegated, isQuoted, modifier);

  }

  /**
   * Reads one "paramName"/"paramValue" pair; both must be strings.
   */
  private static ParamNode loadParamNode(@NotNull JSONObject object) {
    Objects.requireNonNull(object);
    String name = object.getString("paramName");
    String value = object.getString("paramValue");
    return new ParamNode(name, value);
  }

  /**
   * Same keys as loadParamNode, but the value is wrapped as a field reference inside a
   * CommandOption.
   */
  private static CommandOption loadFitOption(@NotNull JSONObject object) {
    Preconditions.checkNotNull(object);
    String name = object.getString("paramName");
    String value = object.getString("paramValue");
    return new CommandOption(name, new FieldNode(value));
  }

  /**
   * Takes the first two entries of "sources" as the two sides of the append.
   */
  private @NotNull CommandNode loadAppendCommand(@NotNull JSONObject json) {

    List<CommandNode> sources = this.getSources(json);
    // The size check is only an assertion; with assertions off, fewer than two sources throw
    // IndexOutOfBoundsException and extra sources are ignored.
    assert sources.size() == 2;

    return new AppendCommand(sources.get(0), sources.get(1));

  }

  /**
   * Reads the bin options as flat keys on the command object, unlike loadBinNode, which reads them
   * from a nested binoptions object.
   */
  private @NotNull CommandNode loadBinCommand(@NotNull JSONObject json) {

    assertEquals("bin", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    FieldNode field = new FieldNode(json.getString("bin_field"));

    SpanNode span = null;
    TimeSpanNode minspan = null;
    NumberNode bins = null;
    NumberNode start = null;
    NumberNode end = null;

    // optString returns "" for a missing key, so an absent or empty span leaves span null.
    if (!json.optString("span").isEmpty()) {
      span = SpanNode.getSpanNode(json.getString("span"));
    }
    if (!json.optString("minspan").isEmpty()) {
      minspan = new TimeSpanNode(json.getString("minspan"));
    }
    // optInt returns 0 when bins is missing, so "bins":0 is treated the same as no bins option.
    if (json.optInt("bins") != 0) {
      bins = new NumberNode(json.getInt("bins"));
    }
    // optString turns a numeric start into its text, so any present number passes the emptiness
    // test and is then read with getNumber.
    if (!json.optString("start").isEmpty()) {
      start = new NumberNode(json.getNumber("start"));
    }
    if (!json.optString("end").isEmpty()) {
      end = new NumberNode(json.getNumber("end"));
    }

    BinOptionsNode binOptions = new BinOptionsNode(span, minspan, bins, start, end, null);
    BinNode binNode = new BinNode(field, binOptions);
    // "rename" names the output field; without it the BinCommand receives null.
    FieldNode newField = json.has("rename") ? new FieldNode(json.getString("rename")) : null;
    return new BinCommand(source, binNode, newField);

  }

  /**
   * Assignments are loaded in array order and never in search mode.
   */
  private @NotNull CommandNode loadEvalCommand(@NotNull JSONObject json) {
    assertEquals("eval", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);

    JSONArray array = json.getJSONArray("assignments");
    List<AssignmentNode> assignments = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      assignments.add(this.loadAssignmentNode(array.getJSONObject(i), false));
    }

    return new EvalCommand(source, assignments);
  }

  /**
   * Helper function to load assignments present in the eval SPL2 CommandNode
   * from respective JSON nodes.
   * @param jsonObject JSONObject from which to read AssignmentNode data from.
   * @param inSearch Boolean to decide parsing type. Set in search to be parsing search predicates.
   * @return AssignmentNode.
   */
  private @NotNull AssignmentNode loadAssignmentNode(@NotNull JSONObject jsonObject,
                                                     boolean inSearch) {
    // Both keys are required; "value" is loaded as a full expression in the given mode.
    String fieldName = jsonObject.getString("field");
    JSONObject expression = jsonObject.getJSONObject("value");
    TypeNode value = this.loadTypeNode(expression, inSearch);
    // bracket_index marks a templated name such as "a{b}c", where the braced part names the field
    // whose value forms the target name.
    if (jsonObject.has("bracket_index")) {
      return Expression.assignment(
          this.loadFieldTemplateNode(fieldName, jsonObject.getInt("bracket_index")),
          value);
    } else {
      return Expression.assignment(fieldName, value);
    }
  }

  /** Loads a FieldTemplateNode given the raw field name and the index of the starting brace*/
  private @NotNull FieldTemplateNode loadFieldTemplateNode(String raw, int bracketIndex) {
    // Splits the raw name around the braces. For example raw "a{b}c" with bracketIndex 1 yields
    // [string "a", field "b", string "c"]; "{b}" yields only [field "b"].
    List<TypeNode> parts = new ArrayList<>();

    if (bracketIndex > 0) {
      parts.add(Expression.string( raw.substring(0, bracketIndex)));
    }

    // The search starts at the opening brace; if no "}" follows, indexOf returns -1 and the
    // substring call throws StringIndexOutOfBoundsException.
    int endBraceIndex = raw.indexOf("}", bracketIndex);
    parts.add(Expression.field(raw.substring(bracketIndex + 1, endBraceIndex)));

    // A trailing literal is added only if characters follow the closing brace.
    if (endBraceIndex < raw.length() - 1) {
      parts.add(Expression.string( raw.substring(endBraceIndex + 1)));
    }

    return new FieldTemplateNode(parts);
  }

  /**
   * Builds the command through source.eventstats rather than a constructor, so the source pipeline
   * decides how eventstats is attached.
   */
  private @NotNull CommandNode loadEventStatsCommand(@NotNull JSONObject json) {

    assertEquals("eventstats", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    List<ISelection> aggregates = this.getStatsAggregates(json.getJSONArray("aggregates"));
    List<IGroupBy> byFields = null;

    if (json.has("by")) {
      byFields = this.getStatsByFields(json.getJSONArray("by"));
    }

    // allnum is read with getBoolean and is therefore required here, unlike streamstats, where it
    // defaults to false.
    boolean allnum = json.getBoolean("allnum");

    return source.eventstats(aggregates, byFields, allnum);
  }

  /**
   * Both flags default to false; field_list is a required array of plain strings, each turned into
   * a FieldNode.
   */
  private @NotNull CommandNode loadFieldsCommand(@NotNull JSONObject command) {

    assertEquals("fields", command.getString("command"));

    boolean removeAttributes = command.optBoolean("remove_attributes", false);
    boolean keepColumnOrder = command.optBoolean("keep_column_order", false);

    JSONArray fieldList = command.getJSONArray("field_list");
    List<FieldNode> fields = new ArrayList<>();
    for (int i = 0; i < fieldList.length(); i++) {
      fields.add(new FieldNode(fieldList.getString(i)));
    }

    return new FieldsCommand(this.getRequiredSource(command), fields, removeAttributes, keepColumnOrder);

  }

  /**
   * Turns a {"datasettype","dataset"} pair into a dataset. Transient datasets hold a nested
   * pipeline; the others hold a name that is rewritten for datamodel and federated kinds.
   */
  private @NotNull AbstractDataset loadDataset(@NotNull JSONObject json) {
    String kind = null;
    // A non-string datasettype leaves kind null, and the object falls through to a plain Dataset
    // with a null kind.
    if (json.get("datasettype") instanceof String) {
      kind = json.getString("datasettype");
    }
    // For transient datasets, "dataset" is a command object, not a name, so it is loaded
    // recursively.
    if ("transient".equals(kind)) {
      return new TransientDataset(this.loadCommandNode(json.getJSONObject("dataset")));
    }
    String name = json.getString("dataset");
    // Drops " flat" and turns each remaining space into a dot; for example "dm obj flat" becomes
    // "dm.obj".
    if ("datamodel".equals(kind)) {
      name = name.replace(" flat", "").replace(" ", ".");
    } else if ("federated".equals(kind) && name.contains(":")) {
      String[] parts = name.split(":", 2); // split on first :
      if (parts[1].contains(" ")) {
        StringBuilder builder = new StringBuilder();
        builder.append(parts[0]).append(':');
        if (StringUtils.hasDoubleQuotes(parts[1])) {
          builder.append(parts[1]);
        } else {
          builder.append('"').append(parts[1]).append('"');
        }
        name = builder.toString();
      }
    }
    return new Dataset(kind, name);
  }

  /**
   * Handles both the shorthand, where the object is itself a dataset, and the full form with
   * "object" and optional SQL-like clauses.
   */
  private @NotNull CommandNode loadFromCommand(@NotNull JSONObject fromCommand) {
    String commandName = fromCommand.optString("command", "");

    // The shorthand applies only when "command" is missing or empty; an explicit "from" always
    // takes the full path below.
    if (enableDatasetSerializationShorthand && commandName.isEmpty()) {
      return new FromCommand(this.loadDataset(fromCommand));
    }

    assertEquals("from", commandName);

    IWherePredicate predicate = null;
    List<IGroupBy> groupBy = null;
    List<ISelection> selections = null;
    List<IOrdering> orderByList = null;
    IWherePredicate having = null;
    int limit = 0, offset = 0;
    boolean distinct = false;

    // "object" is required in the full form, and its dataset goes through the same normalisation
    // as the shorthand.
    AbstractDataset dataset = this.loadDataset(fromCommand.getJSONObject("object"));

    if (fromCommand.has("predicate")) {
      predicate = this.loadPredicate(fromCommand.getJSONObject("predicate"));
    }

    if (fromCommand.has("groupby")) {
      JSONArray array = fromCommand.getJSONArray("groupby");
      groupBy = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        groupBy.add(this.loadGroupBy(array.getJSONObject(i)));
      }
    }

    if (fromCommand.has("select")) {
      JSONArray array = fromCommand.getJSONArray("select");
      selections = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject selection = array.getJSONObject(i);
        selections.add(this.loadSelection(selection));
      }
    }

    if (fromCommand.has("distinct")) {
      distinct = fromCommand.getBoolean("distinct");
    }

    if (fromCommand.has("having")) {
      having = this.loadPredicate(fromCommand.getJSONObject("having"));
    }

    if (fromCommand.has("orderby")) {
      JSONArray array = fromCommand.getJSONArray("orderby");
      orderByList = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        JSONObject ordering = array.getJSONObject(i);
        orderByList.add(JsonParser.loadSortBy(ordering));
      }
    }

    if (fromCommand.has("limit")) {
      limit = fromCommand.getInt("limit");
    }

    if (fromCommand.has("offset")) {
      offset = fromCommand.getInt("offset");
    }

    // Absent clauses are passed as null lists or predicates; limit and offset default to 0 and
    // distinct to false.
    return new FromCommand(dataset, null, predicate, groupBy, selections, having, orderByList, limit, offset, distinct);

  }

  /**
   * Without eval_expression the limit is the only parameter, defaulting to
   * HeadCommand.DEFAULT_LIMIT.
   */
  private @NotNull CommandNode loadHeadCommand(@NotNull JSONObject json) {

    assertEquals("head", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);

    boolean hasLimit = json.has("limit");
    int limit = json.optInt("limit", HeadCommand.DEFAULT_LIMIT);

    if (json.has("eval_expression")) {
      JSONObject evalExpression = json.getJSONObject("eval_expression");
      boolean keeplast = evalExpression.optBoolean("keeplast", false);
      boolean nullIsMatch = evalExpression.optBoolean("null", false);
      // The eval_expression object itself is the predicate (it carries "type"), and keeplast and
      // null sit on that same object next to the predicate fields.
      IWherePredicate predicate = this.loadPredicate(evalExpression);
      // An explicit limit is passed only when it is non-zero; for example
      // {"limit":0,"eval_expression":{...}} takes the predicate-only overload.
      if (hasLimit && (limit != 0)) {
        return source.head(limit, predicate, keeplast, nullIsMatch);
      }
      return source.head(predicate, keeplast, nullIsMatch);
    }
    return source.head(limit);

  }

  /**
   * Each condition must be a "branch" type object with its own pipeline; the conditions keep the
   * array order.
   */
  private @NotNull CommandNode loadBranchCommand(@NotNull JSONObject json) {
    assertEquals("branch", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);

    JSONArray conditionsJSON = json.getJSONArray("conditions");
    List<Branch> conditions = new ArrayList<>();
    for (int i = 0; i < conditionsJSON.length(); i++) {
      conditions.add(this.loadBranch(conditionsJSON.getJSONObject(i)));
    }
    return new BranchCommand(source, conditions);
  }

  /**
   * start and max fall back to the InputlookupCommand defaults; the predicate, if present, is a
   * search predicate.
   */
  private @NotNull CommandNode loadInputlookupCommand(@NotNull JSONObject json) {
    assertEquals("inputlookup", json.getString("command"));

    String inputlookupName = json.getString("table");

    int start = json.optInt("start", InputlookupCommand.DEFAULT_START);
    int max = json.optInt("max", InputlookupCommand.DEFAULT_MAX);
    ISearchPredicate predicate = null;
    if (json.has("predicate")) {
      predicate = this.loadSearchPredicate(json.getJSONObject("predicate"));
    }

    // With no source the command starts a pipeline; with one it reads from that source. More than
    // one source throws.
    CommandNode source = this.getOptionalSource(json);
    if (source == null) {
      return new InputlookupCommand(inputlookupName, predicate, start, max);
    }
    return new InputlookupCommand(source, inputlookupName, predicate, start, max);
  }

  /**
   * "object" must hold both dataset and datasettype; they go straight into a Dataset without the
   * normalisation in loadDataset.
   */
  private @NotNull CommandNode loadThruCommand(@NotNull JSONObject json) {
    assertEquals("thru", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);
    // ThruMode.valueOf needs the exact constant name; mode is not upper-cased here, and a missing
    // mode passes null.
    ThruCommand.ThruMode mode = json.has("mode") ? ThruCommand.ThruMode.valueOf(json.getString("mode")) : null;
    JSONObject object = json.getJSONObject("object");
    String dataset = object.getString("dataset");
    String provider = object.getString("datasettype");
    return new ThruCommand(source, new Dataset(provider, dataset), mode);
  }

  /**
   * Same layout and mode handling as thru, but builds an IntoCommand.
   */
  private @NotNull CommandNode loadIntoCommand(@NotNull JSONObject json) {
    assertEquals("into", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);
    ThruCommand.ThruMode mode = json.has("mode") ? ThruCommand.ThruMode.valueOf(json.getString("mode")) : null;
    JSONObject object = json.getJSONObject("object");
    String dataset = object.getString("dataset");
    String provider = object.getString("datasettype");
    return new IntoCommand(source, new Dataset(provider, dataset), mode);
  }

  /**
   * ip is required; prefix defaults to "" and allfields to false.
   */
  private @NotNull CommandNode loadIplocationCommand(@NotNull JSONObject json) {
    assertEquals("iplocation", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);
    String ip = json.getString("ip");
    String lang = json.optString("lang", "en-US");
    // An explicitly empty lang is treated like a missing one and becomes "en-US".
    lang = lang.isEmpty() ? "en-US" : lang;
    String prefix = json.optString("prefix", "");

    boolean allfields = json.optBoolean("allfields", false);
    return source.iplocation(ip, prefix, lang, allfields);
  }

  /**
   * The two sources are the left and right sides of the join, in that order.
   */
  private @NotNull CommandNode loadJoinCommand(@NotNull JSONObject json) {

    assertEquals("join", json.getString("command"));

    List<CommandNode> sources = this.getSources(json);

    if (sources.size() != 2) {
      throw new IllegalArgumentException(
              "Incorrect usage of the 'join' command: it must contains a main search and a subsearch.");
    }

    CommandNode lhs = sources.get(0);
    CommandNode rhs = sources.get(1);

    // "jointype" is tried before "join_type"; either is upper-cased for the enum lookup, and the
    // default type is used only when both are missing.
    JoinType type = json.has("jointype") ? JoinType.valueOf(json.getString("jointype").toUpperCase())
            : json.has("join_type") ? JoinType.valueOf(json.getString("join_type").toUpperCase())
            : JoinCommand.DEFAULT_JOIN_TYPE;
    // usetime, earlier and overwrite default to true; max defaults to
    // JoinCommand.DEFAULT_MAX_JOIN_CARDINALITY; both aliases default to "".
    boolean usetime = json.optBoolean("usetime", true);
    boolean earlier = json.optBoolean("earlier", true);
    boolean overwrite = json.optBoolean("overwrite", true);
    int max = json.optInt("max", JoinCommand.DEFAULT_MAX_JOIN_CARDINALITY);
    String lhsAlias = json.optString("lhsalias", "");
    String rhsAlias = json.optString("rhsalias", "");

    // Explicit joinClauses objects take priority; the "joins" list is read only when joinClauses
    // is absent or not an array.
    JSONArray joinClauses = json.optJSONArray("joinClauses");

    if (joinClauses == null) {
      joinClauses = new JSONArray();

      // Each plain field name becomes a clause joining that name on both sides. For example
      // "joins":["id"] with aliases L and R yields a JoinCondition between L's id and R's id.
      if(json.has("joins")) {
        JSONArray array = json.getJSONArray("joins");
        for(int i = 0; i < array.length(); i++) {
          String joinClause = array.getString(i);
          JSONObject obj = new JSONObject();
          obj.put("sourceField", joinClause);
          obj.put("joinField", joinClause);
          joinClauses.put(obj);
        }
      }
    }

    List<JoinCondition> clauses = new ArrayList<>();
    for (int i = 0; i < joinClauses.length(); i++) {
      clauses.add(JsonParser.loadJoinCondition(joinClauses.getJSONObject(i), lhsAlias, rhsAlias));
    }

    // The eighth argument is always false from this loader; no JSON key feeds it.
    return new JoinCommand(lhs,rhs,clauses, type, usetime, earlier, overwrite, false, max, lhsAlias, rhsAlias);

  }

  /**
   * Needs no source; the job name alone identifies what to load.
   */
  private static CommandNode loadLoadJobCommand(@NotNull JSONObject json) {
    assertEquals("loadjob", json.getString("command"));

    if (!json.has("job")) {
      throw new IllegalArgumentException("LOADJOB command JSON AST missing job field.");
    }

    String jobName = json.getString("job");
    return new LoadJobCommand(jobName);
  }

  /**
   * "object.dataset" names the lookup table, and joins pair lookup fields with source fields.
   */
  private @NotNull CommandNode loadLookupCommand(@NotNull JSONObject json) {

    assertEquals("lookup", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);
    String dataset = json.getJSONObject("object").getString("dataset");
    List<JoinNode> selections = null;

    // A missing "joins" key gives an empty list of join fields rather than an error.
    JSONArray array = json.has("joins") ? json.getJSONArray("joins") : new JSONArray();
    List<JoinNode> joins = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      joins.add(JsonParser.loadJoinNode(array.getJSONObject(i)));
    }

    boolean local = json.optBoolean("local", false);
    boolean update = json.optBoolean("update", false);
    // Mode defaults to "all" and is upper-cased before the enum lookup.
    LookupCommand.LookupMode mode = LookupCommand.LookupMode.valueOf(json.optString("mode", "all").toUpperCase());

    // Any mode other than ALL requires a "selections" array (getJSONArray throws without one);
    // with ALL, selections stays null.
    if (mode != LookupCommand.LookupMode.ALL) {
      array = json.getJSONArray("selections");
      selections = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        selections.add(JsonParser.loadSelectionNodeIntoJoinNode(array.getJSONObject(i)));
      }
    }

    // required defaults to true, while forceIndexed, local and update default to false.
    boolean required = json.optBoolean("required", true);
    boolean forceIndexed = json.optBoolean("forceIndexed", false);

    return new LookupCommand(source, dataset, joins, mode, selections, update, local, required, forceIndexed);

  }

  /**
   * Reads no sources: mstats always starts its own pipeline. by and predicate are optional.
   */
  private @Nullable CommandNode loadMstatsCommand(@NotNull JSONObject json) {

    assertEquals("mstats", json.getString("command"));

    ISearchPredicate predicate = null;

    List<ISelection> aggregates = this.getStatsAggregates(json.getJSONArray("aggregates"));
    List<IGroupBy> byFields = null;

    if(json.has("by")) {
      byFields = this.getStatsByFields(json.getJSONArray("by"));
    }

    if( json.has("predicate") ) {
      predicate = this.loadSearchPredicate(json.getJSONObject("predicate"));
    }

    // The final argument is always null from this loader.
    return new MStatsCommand(aggregates, byFields, predicate, null);

  }

  /**
   * Loads aggregates and by-fields directly rather than through the stats helpers; prestats and
   * append default to false.
   */
  private @NotNull CommandNode loadMcatalogCommand(@NotNull JSONObject json) {

    assertEquals("mcatalog", json.getString("command"));

    List<IGroupBy> byFields = null;
    ISearchPredicate predicate = null;
    JSONArray array = json.getJSONArray("aggregates");
    List<ISelection> aggregates = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      aggregates.add(this.loadAggregateNode(array.getJSONObject(i)));
    }

    if(json.has("by")){
      array = json.getJSONArray("by");
      byFields = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        byFields.add(this.loadGroupBy(array.getJSONObject(i)));
      }
    }

    if( json.has("predicate") ) {
      predicate = this.loadSearchPredicate(json.getJSONObject("predicate"));
    }

    boolean prestats = json.has("prestats") ? json.getBoolean("prestats") : false;
    boolean append = json.has("append") ? json.getBoolean("append") : false;
    return new McatalogCommand(aggregates, predicate, byFields, prestats, append);

  }

  /**
   * The field defaults to _raw; without "limit" the constructor without a limit is used.
   */
  private @NotNull CommandNode loadMvexpandCommand(@NotNull JSONObject json) {

    assertEquals("mvexpand", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);

    String fieldName = json.optString("field","_raw");
    if(json.has("limit")) {
      int limit = json.getInt("limit");
      return new MvexpandCommand(source, new FieldNode(fieldName), limit);
    }
    return new MvexpandCommand(source, new FieldNode(fieldName));

  }

  /**
   * Only "table" and a source are required; every other option has a default.
   */
  private @NotNull CommandNode loadOutputlookupCommand(@NotNull JSONObject json) {

    assertEquals("outputlookup", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);

    String outputlookupName = json.getString("table");
    // Defaults: append true, create_empty false, createinapp true, max -1, override_if_empty true.
    boolean append = json.has("append") ? json.getBoolean("append") : true;
    boolean createEmpty = json.has("create_empty") ? json.getBoolean("create_empty") : false;
    boolean createInApp = json.has("createinapp") ? json.getBoolean("createinapp") : true;
    // key_field is a field type object, not a plain name, so an empty value yields a null key
    // field.
    FieldNode keyField = json.has("key_field") ? JsonParser.loadField(json.getJSONObject("key_field")) : null;
    int max = json.has("max") ? json.getInt("max") : -1;
    boolean overrideIfEmpty = json.has("override_if_empty") ? json.getBoolean("override_if_empty") : true;

    return new OutputlookupCommand(source, outputlookupName, append, createEmpty, createInApp, keyField, max,
        overrideIfEmpty);

  }

  /**
   * regex_expression, field and op are all required strings, and the source is required.
   */
  private @NotNull CommandNode loadRegexCommand(@NotNull JSONObject regexCommand) {

    assertEquals("regex", regexCommand.getString("command"));

    String regex = regexCommand.getString("regex_expression");
    String field = regexCommand.getString("field");
    Operator op = Operator.EQUAL.equals(regexCommand.getString("op")) ? Operator.EQUAL : Operator.NOT_EQUAL;

    return new RegexCommand(this.getRequiredSource(regexCommand), field, op, regex);

  }

  /**
   * Each rename pairs "field" with "newField" and keeps the array order.
   */
  private @NotNull CommandNode loadRenameCommand(@NotNull JSONObject renameCommand) {

    assertEquals("rename", renameCommand.getString("command"));

    JSONArray jsonRenames = renameCommand.getJSONArray("renames");
    List<RenameNode> renames = new ArrayList<>();
    for (int i = 0; i < jsonRenames.length(); i++) {
      renames.add(JsonParser.loadRenameNode(jsonRenames.getJSONObject(i)));
    }

    return new RenameCommand(this.getRequiredSource(renameCommand), renames);
  }

  /**
   * Reverse takes no parameters; it is built through source.reverse().
   */
  private @NotNull CommandNode loadReverseCommand(@NotNull JSONObject json) {

    assertEquals("reverse", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);

    return source.reverse();

  }

  /**
   * The field defaults to _raw. sed_mode is required and picks one of two factory methods with
   * different required keys.
   */
  private @NotNull CommandNode loadRexCommand(@NotNull JSONObject rexCommand) {

    assertEquals("rex", rexCommand.getString("command"));

    FieldNode field = new FieldNode(rexCommand.optString("field", "_raw"));
    // In sed mode only sed_expression is read; max_match and offset_field are ignored.
    boolean sedMode = rexCommand.getBoolean("sed_mode");

    if (sedMode) {
      String sedExpression = rexCommand.getString("sed_expression");
      return RexCommand.sed(this.getRequiredSource(rexCommand), Expression.string(sedExpression), field);
    }

    String regexExpression = rexCommand.getString("regex_expression");
    // max_match defaults to 1.
    int maxMatch = rexCommand.optInt("max_match",1);
    FieldNode offsetField = null;
    if (rexCommand.has("offset_field")) {
      String offsetFieldStr = rexCommand.getString("offset_field");
      // An explicitly empty offset_field counts as no offset field.
      if (!offsetFieldStr.equals("")) {
        offsetField = new FieldNode(offsetFieldStr);
      }
    }

    return RexCommand.rex(this.getRequiredSource(rexCommand), Expression.string(regexExpression), field, offsetField, maxMatch);
  }

  /**
   * The dataset type in "object" must be "savedsearch"; the name comes from its "dataset" key.
   */
  private static CommandNode loadSavedsearchCommand(@NotNull JSONObject json) {

    assertEquals("savedsearch", json.getString("command"));

    JSONObject object = json.getJSONObject("object");
    assertEquals("savedsearch", object.getString("datasettype"));
    String savedSearchName = object.getString("dataset");

    boolean nosubstitution = json.optBoolean("nosubstitution", false);

    // With "replacements" present, even as an empty array, the constructor taking a replacement
    // list is used.
    if (json.has("replacements")) {

      JSONArray array = json.getJSONArray("replacements");
      List<ReplacementNode> replacements = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        replacements.add(JsonParser.loadReplacementNode(array.getJSONObject(i)));
      }

      return new SavedsearchCommand(savedSearchName, nosubstitution, replacements);
    }

    return new SavedsearchCommand(savedSearchName, nosubstitution);
  }

  /**
   * The predicate is required; the source is optional.
   */
  private @NotNull CommandNode loadSearchCommand(@NotNull JSONObject command) {

    assertEquals("search", command.getString("command"));

    ISearchPredicate predicate = this.loadSearchPredicate(command.getJSONObject("predicate"));
    CommandNode source = this.getOptionalSource(command);

    if (source == null) {
      return new SearchCommand(predicate);
    }
    // With a source, the search is chained through searchAgain instead of building a fresh
    // SearchCommand.
    return source.searchAgain(predicate);

  }

  /**
   * overwrite, max, keepsingle and joinClauses are all required here, unlike join, which has
   * defaults.
   */
  private @NotNull CommandNode loadSelfJoinCommand(@NotNull JSONObject json) {

    assertEquals("selfjoin", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);
    boolean overwrite = json.getBoolean("overwrite");
    int max = json.getInt("max");
    boolean keepsingle = json.getBoolean("keepsingle");

    JSONArray joinClauses = json.getJSONArray("joinClauses");

    List<JoinCondition> clauses = new ArrayList<>();
    for (int i = 0; i < joinClauses.length(); i++) {
      // With empty aliases, plain-name clauses are qualified by a navigation named "".
      clauses.add(JsonParser.loadJoinCondition(joinClauses.getJSONObject(i), "", ""));
    }

    return new SelfJoinCommand(source, clauses, keepsingle, max, overwrite);

  }

  /**
   * The alert name must load as a StringNode, for example {"type":"string","value":...}; any other
   * type throws ClassCastException.
   */
  private @NotNull CommandNode loadSendalertCommand(@NotNull JSONObject json) {
    assertEquals("sendalert", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    StringNode name = (StringNode) this.loadTypeNode(json.getJSONObject("alert_action_name"));

    StringNode link = json.has("results_link") ? (StringNode) this.loadTypeNode(json.getJSONObject("results_link")) : null;

    StringNode path = json.has("results_path") ? (StringNode) this.loadTypeNode(json.getJSONObject("results_path")) : null;

    // A missing params key gives an empty parameter list.
    JSONArray array = json.has("params") ? json.getJSONArray("params") : new JSONArray();
    List<ParamNode> params = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      params.add(JsonParser.loadParamNode(array.getJSONObject(i)));
    }

    return source.sendalert(name, link, path, params);
  }

  /**
   * Loads the aggregates with the by-field flag cleared, then reads window, reset and flag
   * options, each with its own default.
   */
  private @NotNull CommandNode loadStreamStatsCommand(@NotNull JSONObject json) {
    assertEquals("streamstats", json.getString("command"));
    CommandNode source = this.getRequiredSource(json);

    // The flag is instance state, so it is saved, cleared only around the aggregate loading, and
    // put back before the by-fields are read with the caller's setting.
    boolean oldEnableByFieldsTypeNodeSerializationFormat = this.enableByFieldsTypeNodeSerializationFormat;
    this.enableByFieldsTypeNodeSerializationFormat = false;
    List<ISelection> aggregates;
    try {
      aggregates = this.getStatsAggregates(json.getJSONArray("aggregates"));
    } finally {
      // Restored in finally so that a failure while loading aggregates does not leave the parser
      // with the flag cleared.
      this.enableByFieldsTypeNodeSerializationFormat = oldEnableByFieldsTypeNodeSerializationFormat;
    }
    List<IGroupBy> byFields = null;

    if (json.has("by")) {
      byFields = this.getStatsByFields(json.getJSONArray("by"));
    }

    boolean allnum = json.optBoolean("allnum", false);
    // window defaults to StreamStatsCommand.DEFAULT_WINDOW when missing.
    int window = json.optInt("window", StreamStatsCommand.DEFAULT_WINDOW);

    String timeWindowStr = json.optString("time_window", "");
    // A missing or empty time_window uses StreamStatsCommand.DEFAULT_TIME_WINDOW.
    TimeSpanNode timeWindow = (timeWindowStr != null && !timeWindowStr.isEmpty()) ?
        new TimeSpanNode(timeWindowStr) : StreamStatsCommand.DEFAULT_TIME_WINDOW;
    // global and current default to true; reset_on_change defaults to false.
    boolean global = json.optBoolean("global", true);
    boolean current = json.optBoolean("current", true);
    boolean resetOnChange = json.optBoolean("reset_on_change", false);

    String resetBeforeString = null;
    IWherePredicate resetBeforeExpression = null;
    // A structured reset_before_expression wins; the raw reset_before string is parsed only when
    // that key is absent, and in that case the raw string is kept as well.
    if (json.has("reset_before_expression")){
      resetBeforeExpression = (IWherePredicate) this.loadTypeNode(json.getJSONObject("reset_before_expression"), false);
    } else if (json.has("reset_before") && !json.getString("reset_before").isEmpty()) {
      resetBeforeString = json.getString("reset_before");
      // Strip the first and last character before parsing the expression.
      String resetBeforeParseableString = resetBeforeString.substring(1,resetBeforeString.length() - 1);
      try {
        // The raw string must have at least two characters. For example "'x>1'" is parsed as x>1.
        // If the parsed node is not an IWherePredicate, the expression stays null and only the raw
        // string is kept.
        resetBeforeExpression = (IWherePredicate) parseBooleanExpression(resetBeforeParseableString);
      } catch (ClassCastException ignored) { }
    }

    String resetAfterString = null;
    IWherePredicate resetAfterExpression = null;
    // Same precedence and text handling as reset_before: the structured form wins, otherwise the
    // trimmed raw string is parsed.
    if (json.has("reset_after_expression")){
      resetAfterExpression = (IWherePredicate) this.loadTypeNode(json.getJSONObject("reset_after_expression"), false);
    } else if (json.has("reset_after") && !json.getString("reset_after").isEmpty()) {
      resetAfterString = json.getString("reset_after");
      // Strip the first and last character before parsing the expression.
      String resetAfterParseableString = resetAfterString.substring(1,resetAfterString.length() - 1);
      try {
        resetAfterExpression = (IWherePredicate) parseBooleanExpression(resetAfterParseableString);
      } catch (ClassCastException ignored) { }
    }

    // Each reset condition is passed both as raw text and as a parsed expression; either may be
    // null.
    return new StreamStatsCommand(source, aggregates, byFields, resetOnChange, resetBeforeString, resetAfterString,
        resetBeforeExpression, resetAfterExpression, current, window, timeWindow, global, allnum);

  }

  /**
   * model_name must load as a StringNode; output_field is optional and goes through loadField.
   */
  private @NotNull CommandNode loadApplyCommand(@NotNull JSONObject json) {
    assertEquals("apply", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    if (json.has("model_name")) {
      StringNode modelName = (StringNode) this.loadTypeNode(json.getJSONObject("model_name"));
      FieldNode outputField = null;
      if (json.has("output_field")) {
        outputField = loadField(json.getJSONObject("output_field"));
      }
      return source.apply(modelName, outputField);
    }

    // Reached only when model_name is missing.
    throw new IllegalArgumentException("APPLY command JSON AST missing required 'model_name' field");
  }

  /**
   * The algorithm must load as a StringNode; feature_fields is required, while target_field,
   * params, model_name and output_field are optional.
   */
  private @NotNull CommandNode loadFitCommand(@NotNull JSONObject json) {
    assertEquals("fit", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    StringNode algorithm = (StringNode) this.loadTypeNode(json.getJSONObject("algorithm"));

    FieldNode targetField = null;
    if (json.has("target_field")) {
      targetField = loadField(json.getJSONObject("target_field"));
    }

    if (json.has("feature_fields")) {
      JSONArray featureFieldsJson = json.getJSONArray("feature_fields");
      List<FieldNode> featureFields = new ArrayList<>();
      for (int i = 0; i < featureFieldsJson.length(); i++) {
        featureFields.add(loadField(featureFieldsJson.getJSONObject(i)));
      }

      // Without "params" the options list is null, not empty.
      List<CommandOption> commandOptions = null;
      if(json.has("params")){
        JSONArray paramsJson = json.getJSONArray("params");
        commandOptions = new ArrayList<>();
        for (int i = 0; i < paramsJson.length(); i++) {
          commandOptions.add(JsonParser.loadFitOption(paramsJson.getJSONObject(i)));
        }
      }

      StringNode modelName = null;
      if (json.has("model_name")) {
        modelName = (StringNode) this.loadTypeNode(json.getJSONObject("model_name"));
      }

      FieldNode outputField = null;
      if (json.has("output_field")) {
        outputField = loadField(json.getJSONObject("output_field"));
      }

      return source.fit(algorithm, targetField, featureFields, commandOptions, modelName, outputField);
    }

    // Reached only when feature_fields is missing, and only after the algorithm and target field
    // were loaded.
    throw new IllegalArgumentException("FIT command JSON AST missing required 'feature_fields' field.");
  }

  /**
   * "by" is a required array of sort clauses; count falls back to SortCommand.DEFAULT_COUNT.
   */
  private @NotNull CommandNode loadSortCommand(@NotNull JSONObject command) {

    assertEquals("sort", command.getString("command"));

    CommandNode source = this.getRequiredSource(command);
    int count = command.optInt("count", SortCommand.DEFAULT_COUNT);

    JSONArray byClauses = command.getJSONArray("by");
    List<IOrdering> by = new ArrayList<>();
    for (int i = 0; i < byClauses.length(); i++) {
      by.add(JsonParser.loadSortBy(byClauses.getJSONObject(i)));
    }

    return new SortCommand(source, by, count);

  }

  /**
   * The splv1 text is kept verbatim; it is not parsed here.
   */
  private @NotNull CommandNode loadSplV1Fragment(@NotNull JSONObject json) {

    assertEquals("splv1Fragment", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    String splv1 = json.getString("splv1");

    return new SplV1Fragment(source, splv1);

  }

  private static @Nullable BinOptionsNode loadBinOptionsNode(@NotNull JSONObject json) {
    SpanNode span = json.has("span") ? new TimeSpanNode(json.getString("span")) : null;
    TimeSpanNode minspan = json.has("minspan") ? new TimeSpanNode(json.getString("minspan")) : null;
    NumberNode bins = json.has("bins") ? new NumberNode(json.getInt("bins")) : null;
    NumberNode start = json.has("start") ? new NumberNode(json.getNumber("start")) : null;
    NumberNode end = json.has("end") ? new NumberNode(json.getNumber("end")) : null;

    BinOptionsNode binOptions = new BinOptionsNode(span, minspan, bins, start, end, null);
    StringNode nullstr = json.has("nullstr") ? new StringNode(json.getString("nullstr")) : null;
    StringNode otherstr = json.has("otherstr") ? new StringNode(json.getString("otherstr")) : null;
    BooleanNode usenull = json.has("usenull") ? BooleanNode.load(json.getBoolean("usenull")) : null;
    BooleanNode useother = json.has("useother") ? BooleanNode.load(json.getBoolean("useother")) : null;

    return VisitorUtil.allNull(nullstr, otherstr, usenull, useother)
        ? binOptions : new TableColumnOptionsNode(binOptions, usenull, useother, nullstr, otherstr);
  }

  /**
   * Every option is optional and stays null when absent; aggregates and by are required arrays.
   */
  private @NotNull CommandNode loadTimechartComand(@NotNull JSONObject json) {

    assertEquals("timechart", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    StringNode sep = json.has("sep") ? new StringNode(json.getString("sep")) : null;
    StringNode format = json.has("format") ? new StringNode(json.getString("format")) : null;

    FieldNode agg = json.has("agg") ? new FieldNode(json.getString("agg")) : null;
    NumberNode limit = json.has("limit") ? new NumberNode(json.getInt("limit")) : null;
    BooleanNode cont = json.has("cont") ? BooleanNode.load(json.getBoolean("cont")) : null;
    BooleanNode fixedRange = json.has("fixedrange") ? BooleanNode.load(json.getBoolean("fixedrange")) : null;
    BooleanNode partial = json.has("partial") ? BooleanNode.load(json.getBoolean("partial")) : null;

    JSONArray array = json.getJSONArray("aggregates");
    List<ISelection> aggregates = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      aggregates.add(this.loadAggregateNode(array.getJSONObject(i)));
    }

    // The by list carries the time bin first and an optional split-by field second.
    array = json.getJSONArray("by");
    List<IGroupBy> byFields = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      byFields.add(this.loadGroupBy(array.getJSONObject(i)));
    }

    // Only the assertion enforces one or two entries; with assertions off, an empty list makes
    // get(0) throw and a third entry is ignored.
    assert byFields.size() > 0 && byFields.size() < 3;
    // The first entry must load as a BinNode, so a plain field there throws ClassCastException.
    BinNode defaultTimeBinNode = (BinNode) byFields.get(0);
    assert defaultTimeBinNode != null;
    IGroupBy splitBy = null;
    if (byFields.size() == 2) {
      splitBy = byFields.get(1);
    }

    // Only the bin options of the time bin are kept; its field is dropped.
    return new TimechartCommand(source, sep, format, partial, cont, fixedRange, limit, agg,
        defaultTimeBinNode.getBinOptions(), splitBy, aggregates);

  }

  /**
   * Loads each aggregate through loadAggregateNode, so eval functions, sparklines and percentiles
   * are all accepted, in array order.
   */
  private @NotNull List<ISelection> getStatsAggregates(@NotNull JSONArray aggregatesJson) {

    List<ISelection> aggregates = new ArrayList<>();
    for (int i = 0; i < aggregatesJson.length(); i++) {
      ISelection node = this.loadAggregateNode(aggregatesJson.getJSONObject(i));
      aggregates.add(node);
    }

    return aggregates;

  }

  /**
   * Each entry goes through loadGroupBy and so follows the current by-field format flag.
   */
  private @NotNull List<IGroupBy> getStatsByFields(@NotNull JSONArray byFieldsJson) {
    List<IGroupBy> byFields = new ArrayList<>();
    for (int i = 0; i < byFieldsJson.length(); i++) {
      byFields.add(this.loadGroupBy(byFieldsJson.getJSONObject(i)));
    }

    return byFields;

  }

  /**
   * series, span, time_format and align must all be present; series and align are upper-cased for
   * the enum lookup.
   */
  private @NotNull CommandNode loadTimewrapCommand(@NotNull JSONObject json) {

    assertEquals("timewrap", json.getString("command"));
    final CommandNode source = this.getRequiredSource(json);

    TimeSpanNode span = null;
    TimewrapSeries series = TimewrapCommand.DEFAULT_SERIES;
    TimewrapAlign align = TimewrapCommand.DEFAULT_ALIGN;
    String format = TimewrapCommand.DEFAULT_FORMAT;

    // If any one of the four keys is missing, the defaults declared above are never used and the
    // method throws.
    if (json.has("series") && json.has("span") && json.has("time_format") && json.has("align")) {
      span = new TimeSpanNode(json.getString("span"));
      series = TimewrapSeries.valueOf(json.getString("series").toUpperCase());
      format = json.optString("time_format", null);
      align = TimewrapAlign.valueOf(json.getString("align").toUpperCase());

      return new TimewrapCommand(source, span, align, series, format);
    }
    throw new UnsupportedOperationException("Currently loading from _raw is not supported.");
  }

  /**
   * allnum, delim and partitions stay null when absent; aggregates is required and by optional.
   */
  private @NotNull CommandNode loadStatsCommand(@NotNull JSONObject json) {

    assertEquals("stats", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);

    // jsonKey is reused for each optional key so that the has/get pair in each block names the
    // same key.
    String jsonKey = "allnum";
    BooleanNode allnum = null;
    if (json.has(jsonKey)) {
      allnum = BooleanNode.load(json.getBoolean(jsonKey));
    }

    StringNode delim = null;
    jsonKey = "delim";
    if (json.has(jsonKey)) {
      delim = new StringNode(json.getString(jsonKey));
    }

    NumberNode partitions = null;
    jsonKey = "partitions";
    if (json.has(jsonKey)) {
      partitions = new NumberNode(json.getInt(jsonKey));
    }

    List<ISelection> aggregates = this.getStatsAggregates(json.getJSONArray("aggregates"));
    List<IGroupBy> byFields = null;
    if (json.has("by")) {
      byFields = this.getStatsByFields(json.getJSONArray("by"));
    }

    FieldsAndProperties fieldsAndProperties = new FieldsAndProperties();

    if (json.has("fields_and_properties")) {
      JSONArray array = json.getJSONArray("fields_and_properties");
      fieldsAndProperties = new FieldsAndProperties();
      for (int i = 0; i < array.length(); i++) {
        JSONObject field = array.getJSONObject(i);

        boolean modified = field.optBoolean("modified", false);
        boolean removed = field.optBoolean("removed", false);
        boolean referenced = field.optBoolean("referenced", false);
        boolean filterable = field.optBoolean("filterable", false);
        boolean isIndexed = field.optBoolean("isIndexed", false);

        // Each entry needs "name"; its five flags default to false.
        fieldsAndProperties.field(field.getString("name"), modified, referenced, removed, filterable, isIndexed);
      }
    }

    // The constructor that takes the field-property list is used only if at least one entry was
    // read.
    if (fieldsAndProperties.size() > 0) {
      return new StatsCommand(
          source,
          aggregates,
          byFields,
          partitions,
          allnum,
          delim,
          false,
          fieldsAndProperties.toList(),
          false
      );
    } else {
      return new StatsCommand(
          source,
          aggregates,
          byFields,
          partitions,
          allnum,
          delim,
          false
      );
    }

  }

  /**
   * field_list is a required array of plain names, kept in order.
   */
  private @NotNull CommandNode loadTableCommand(@NotNull JSONObject command) {

    assertEquals("table", command.getString("command"));

    JSONArray fieldList = command.getJSONArray("field_list");
    List<FieldNode> fields = new ArrayList<>();
    for (int i = 0; i < fieldList.length(); i++) {
      fields.add(new FieldNode(fieldList.getString(i)));
    }

    return new TableCommand(this.getRequiredSource(command), fields);

  }

  /**
   * limit defaults to TailCommand.DEFAULT_LIMIT.
   */
  private @NotNull CommandNode loadTailCommand(@NotNull JSONObject json) {
    assertEquals("tail", json.getString("command"));

    CommandNode source = this.getRequiredSource(json);
    int limit = json.optInt("limit", TailCommand.DEFAULT_LIMIT);

    return source.tail(limit);
  }

  /**
   * Unlike mstats, tstats may have a source; options, predicate, by and from are all optional.
   */
  private @Nullable CommandNode loadTstatsCommand(@NotNull JSONObject json) {
    assertEquals("tstats", json.getString("command"));
    CommandNode source = this.getOptionalSource(json);
    ISearchPredicate predicate = null;
    String namespace = null;

    TStatsOptions options = JsonParser.loadTStatsOptions(json);

    if (json.has("predicate")) {
      predicate = this.loadSearchPredicate(json.getJSONObject("predicate"));
    }

    List<ISelection> aggregates = this.getStatsAggregates(json.getJSONArray("aggregates"));
    List<IGroupBy> byFields = null;
    if (json.has("by")) {
      byFields = this.getStatsByFields(json.getJSONArray("by"));
    }

    // The namespace text is built from the first matching key, tried in order. For example
    // {"sid":"abc"} becomes "sid=abc" and {"object":{"dataset":"dm"}} becomes "datamodel=dm".
    if (json.has("from")) {
      JSONObject from = json.getJSONObject("from");
      if (from.has("namespace")) {
        namespace = from.getString("namespace");
      } else if (from.has("object")) {
        namespace = "datamodel=" + from.getJSONObject("object").getString("dataset");
      } else if (from.has("sid")) {
        namespace = "sid=" + from.getString("sid");
      } else {
        throw new RuntimeException("Unexpected namespace type detected.");
      }
    }

    // With no source, the constructor form that starts its own pipeline is used, with a null final
    // argument.
    if (source == null) {
      return new TStatsCommand(aggregates, byFields, predicate, namespace, options, null);
    }
    return new TStatsCommand(source, aggregates, byFields, predicate, namespace, options);
  }

  /**
   * Loads every source and combines them only when there are two or more.
   */
  private CommandNode loadUnionCommand(@NotNull JSONObject command) {
    assertEquals("union", command.getString("command"));
    List<CommandNode> sources = this.getSources(command);
    if (sources.size() >= 2) {
      return new UnionCommand(sources);
    }
    // A single source is returned as is, so no UnionCommand appears in the tree; with no sources,
    // get(0) throws IndexOutOfBoundsException.
    return sources.get(0);
  }

  /**
   * The source is required; the predicate is optional.
   */
  private @NotNull CommandNode loadWhereCommand(@NotNull JSONObject command) {

    assertEquals("where", command.getString("command"));

    JSONObject predicateJson = command.optJSONObject("predicate");
    // A missing or non-object predicate means an always-true filter.
    IWherePredicate predicate = predicateJson == null ? BooleanNode.TRUE : this.loadPredicate(predicateJson);
    return new WhereCommand(this.getRequiredSource(command), predicate);

  }

  /**
   * Load dedup command from json node.
   * Args :
   * N: number of dedup'd events to return, by default 1;
   * keepevents: by default false;
   * keepempty: by default false;
   * consecutive: by default false.
   */
  private @NotNull CommandNode loadDedupCommand(@NotNull JSONObject command) {
    // field_list is required; "by" is an optional sort list that stays null when absent.
    assertEquals("dedup", command.getString("command"));

    int limit = command.optInt("N", 1);
    boolean keepEvents = command.optBoolean("keepevents", false);
    boolean keepEmpty = command.optBoolean("keepempty", false);
    boolean consecutive = command.optBoolean("consecutive", false);

    JSONArray fieldList = command.getJSONArray("field_list");
    List<FieldNode> fields = new ArrayList<>();
    for (int i = 0; i < fieldList.length(); i++) {
      fields.add(new FieldNode(fieldList.getString(i)));
    }
    List<IOrdering> by = null;
    if (command.has("by")) {
      JSONArray byClauses = command.getJSONArray("by");
      by = new ArrayList<>();
      for (int i = 0; i < byClauses.length(); i++) {
        by.add(JsonParser.loadSortBy(byClauses.getJSONObject(i)));
      }
    }

    // The final argument is always false from this loader.
    return new DedupCommand(this.getRequiredSource(command), limit, fields, keepEvents, keepEmpty, consecutive,
            by, false);
  }

  /**
   * CommandInfo pulls the command name, raw text, type and metadata from the JSON; all sources are
   * still loaded so that the pipeline stays complete.
   */
  private @NotNull CommandNode loadUnknownCommand(@NotNull JSONObject unknownCommand) {
    CommandInfo info = new CommandInfo(unknownCommand);
    return new UnknownCommand(this.getSources(unknownCommand),
            info.getCommand(), info.getRaw(), info.getType(), info.getMetadata());
  }

  /**
   * Selections in a from command are either plain fields or aggregates; anything else throws
   * UnsupportedOperationException.
   */
  private @Nullable ISelection loadSelection(@NotNull JSONObject json) {

    // A plain field here keeps only its name; is_indexed and source are not read.
    if (json.has("type") && json.getString("type").equals("field")) {
      return Expression.field(json.getString("value"));
    }

    if (json.has("agg_function")) {
      return this.loadAggregateNode(json);
    }

    throw new UnsupportedOperationException();

  }

  private IGroupBy loadGroupBy(@NotNull JSONObject json) {
    Objects.requireNonNull(json);
    // A bin function object is always read in the type-node format, even when the flag selects the
    // older layout, so bins still load inside streamstats aggregates.
    if (enableByFieldsTypeNodeSerializationFormat || (json.has("type") && json.has("value") &&
        "function".equals(json.getString("type")) && "bin".equals(json.getString("value")))) {
      switch (json.getString("type")) {
        case "field":
          return Expression.field(json.getString("value"));
        case "function": {
          // The function must produce an IGroupBy, such as a BinNode; otherwise the cast fails and
          // is reported as UnsupportedOperationException naming the node.
          TypeNode node = this.loadFunctionNode(json, false);
          try {
            return (IGroupBy) node;
          } catch (ClassCastException ex) {
            throw new UnsupportedOperationException("Invalid group-by node specified: " + node);
          }
        }
        default:
          throw new UnsupportedOperationException();
      }
    } else {
      // Older name/span format
      if (json.has("span")) {
        // The older layout: {"name":"_time","span":"1h"} becomes a bin of _time with a 1h time
        // span, and without "span" it becomes a plain field.
        return new BinNode(Expression.field(json.getString("name")),
            new BinOptionsNode(new TimeSpanNode(json.getString("span"))));
      }
      return Expression.field(json.getString("name"));
    }
  }

  /**
   * "c" in any case becomes COUNT; every other name goes to fromString with its original case.
   */
  private AggregateFunction normalizeAggregateFunction(String functionName) {
    switch (functionName.toUpperCase()) {
      case "C":
        return AggregateFunction.COUNT;
      default:
        return AggregateFunction.fromString(functionName);
    }
  }

  /**
   * Builds one aggregate selection. Eval-function objects and "eval" agg_functions are handled
   * first, then sparkline, then field-based aggregates (including percentiles), then
   * function-based ones. The result is aliased only when an "as" name differs from the default
   * output name.
   */
  private @Nullable ISelection loadAggregateNode(@NotNull JSONObject json) {
    // An aggregate written as a function named "eval" is loaded as a where-mode function node.
    if (json.has("type") && json.getString("type").equals("function") &&
        json.has("value") && json.getString("value").equals("eval")) {
      FunctionNode evalAggregateNode = (FunctionNode) this.loadFunctionNode(json, false);
      String as = json.optString("as", null);
      // An alias is added only if "as" differs from the function's own output field name.
      if (as != null && !evalAggregateNode.getOutputField().getFieldName().equals(as)) {
        return new AliasNode(evalAggregateNode, new FieldNode(as));
      } else {
        return evalAggregateNode;
      }
    }

    String aggFunction = json.getString("agg_function");
    TypeNode typeNode = null;

    FunctionNode aggregateNode = null;
    String as = json.optString("as", null);
    // The field operand is loaded as a full where-mode expression, so it can be a field or a
    // function.
    if (json.has("field")) {
      typeNode = this.loadTypeNode(json.getJSONObject("field"), false);

    }
    // Sparkline arguments are built in a fixed order: the inner aggregate (if given) first, then
    // the timespan as a string node.
    if (aggFunction.equals("sparkline")) {
      List<TypeNode> arguments = new ArrayList<>();
      //sparkline options agg function
      if (json.has("sparkline_agg_function")) {
        // The inner aggregate takes the field as its operand when one is present; otherwise it has
        // no arguments.
        AggregateFunction sparklineAggFunction = normalizeAggregateFunction(json.getString("sparkline_agg_function"));
        if (typeNode == null) {
          arguments.add(Function.create(sparklineAggFunction));
        }
        else {
          arguments.add(Function.create(sparklineAggFunction, typeNode));
        }
      }
      //sparkline options timespan
      if (json.has("timespan")) {
        String timespan = json.getString("timespan");
        arguments.add(new StringNode(timespan));
      }
      // The result then passes through the shared alias check at the end.
      aggregateNode = Function.create(AggregateFunction.SPARKLINE, arguments.toArray(new TypeNode[0]));

    }
    else if (aggFunction.equals("eval")) {
      // Unlike the other aggregates, the eval operand is loaded in search mode. Aliasing here
      // happens whenever "as" is present, even if it equals the default name.
      typeNode = this.loadTypeNode(json.getJSONObject("field"), true);
      if (as != null) {
        return new AliasNode(typeNode, new FieldNode(as));
      }
      return (ISelection) typeNode;
    }
    else if (typeNode == null || typeNode.getType().equals("field")) {
      FieldNode field = (FieldNode) typeNode;

      // Splits a lowercase name followed by digits, for example "perc95" into "perc" and 95. find
      // is not anchored, so the match can start inside the name.
      String regex = "([a-z]+)(\\d+)";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(aggFunction);
      if (matcher.find()) {
        String aggFunctionString =  matcher.group(1);
        int percentage = Integer.parseInt(matcher.group(2));
        AggregateFunction aggFunc = normalizeAggregateFunction(aggFunctionString);
        // Only the three percentile kinds take the number as a second argument; for others, such
        // as a name ending in digits, the number is dropped.
        if (aggFunc == AggregateFunction.EXACTPERC_X || aggFunc == AggregateFunction.UPPERPERC_X || aggFunc == AggregateFunction.PERC_X) {
          aggregateNode = Function.create(normalizeAggregateFunction(aggFunctionString), field, new NumberNode(percentage));
          // The default percentile name is built from the function, the number and the field text;
          // an alias is added only if "as" is non-empty and differs from it.
          String expectedDefaultAsField = String.format("%1$s%2$d(%3$s)", aggFunc, percentage, field);
          if (as != null && !as.isEmpty() && !as.equals(expectedDefaultAsField)) {
            return new AliasNode(aggregateNode, new FieldNode(as));
          }
          return aggregateNode;
        } else {
          aggregateNode = Function.create(normalizeAggregateFunction(aggFunctionString), field);
        }
      }
      else if (field == null) {
        // With no field and no digit suffix, the aggregate has no arguments; for example "count"
        // becomes count().
        aggregateNode = Function.create(normalizeAggregateFunction(aggFunction));
      }
      else {
        aggregateNode = Function.create(normalizeAggregateFunction(aggFunction), field);
      }
    }
    else if (typeNode.getType().equals("function")) {
      // A function operand is nested whole, so the aggregate applies to the function's result.
      FunctionNode functionNode = (FunctionNode) typeNode;
      aggregateNode = Function.create(normalizeAggregateFunction(aggFunction), functionNode);
    }

    // Reached when the field loaded to some type other than a field or function.
    if (aggregateNode == null) {
      throw new UnsupportedOperationException("Unable to construct aggregate function node for: " + json);
    }

    // An empty "as" counts as no alias, as does one equal to the default output name.
    if (as != null && !as.isEmpty() && !aggregateNode.getOutputField().getFieldName().equals(as)) {
      return new AliasNode(aggregateNode, new FieldNode(as));
    }

    return aggregateNode;

  }

  private static JoinCondition loadJoinCondition(@NotNull JSONObject json, @NotNull String lhsAlias, @NotNull String rhsAlias) {
    JSONObject joinField = json.optJSONObject("joinField");
    JSONObject sourceField = json.optJSONObject("sourceField");

    if (joinField == null && sourceField == null) {
      // Plain field names, qualified by the join aliases
      return new JoinCondition(
          Expression.field(Expression.navigation(lhsAlias, Cardinality.UNKNOWN), json.getString("joinField")),
          Expression.field(Expression.navigation(rhsAlias, Cardinality.UNKNOWN), json.getString("sourceField"))
      );
    } else {
      // Object-form clauses are loaded with loadField; the aliases are not applied to them.
      return new JoinCondition(JsonParser.loadField(joinField), JsonParser.loadField(sourceField));
    }
  }

  /**
   * Lookup join pairs are plain names: joinField first, then sourceField.
   */
  private static JoinNode loadJoinNode(@NotNull JSONObject json) {
    return new JoinNode(json.getString("joinField"), json.getString("sourceField"));
  }
  /**
   * Output selections for non-ALL lookups pair "field" with "newField".
   */
  private static JoinNode loadSelectionNodeIntoJoinNode(@NotNull JSONObject json) {
    return new JoinNode(json.getString("field"), json.getString("newField"));
  }

  /**
   * Both names are required strings.
   */
  private static RenameNode loadRenameNode(@NotNull JSONObject jsonObject) {
    return new RenameNode(jsonObject.getString("field"), jsonObject.getString("newField"));
  }

  /**
   * Every option is optional: the booleans default to false, chunk_size to
   * TStatsOptions.DEFAULT_CHUNK_SIZE, and fillnull_value to null.
   */
  private static TStatsOptions loadTStatsOptions(@NotNull JSONObject json) {
    Objects.requireNonNull(json);

    boolean isPrestats = json.optBoolean("prestats", false);
    int chunkSize = json.optInt("chunk_size", TStatsOptions.DEFAULT_CHUNK_SIZE);
    boolean allowOldSummaries = json.optBoolean("allow_old_summaries", false);
    boolean local = json.optBoolean("local", false);
    boolean summariesonly = json.optBoolean("summariesonly", false);
    String fillNullValue = json.optString("fillnull_value", null);

    // The constructor order differs from the read order: prestats, local, summariesonly,
    // allow_old_summaries, chunk size, fill value.
    return new TStatsOptions(isPrestats, local, summariesonly, allowOldSummaries, chunkSize, fillNullValue);

  }

  private static MultiValueNode loadMultiValue(@NotNull JSONObject json) {
    Objects.requireNonNull(json);

    assertEquals("multivalue", json.getString("type"));
    List<StringNode> mv = null;
    // A missing "value" passes a null list rather than an empty one.
    if (json.has("value")) {
      JSONArray array = json.getJSONArray("value");
      mv = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        Object obj = array.get(i);
        if (obj instanceof String) {
          mv.add(new StringNode((String) obj));
        } else if (obj instanceof StringNode) {
          mv.add((StringNode) obj);
        } else {
          // Any element that is neither a String nor an existing StringNode throws JSONException
          // with the element's index, so numbers are not converted.
          throw new JSONException("JSONArray[" + i + "] not a string.");
        }
      }
    }
    return new MultiValueNode(mv);
  }

  /**
   * Loads every element of "sources" as a command, keeping the order; a missing key gives an empty
   * list that cannot be modified.
   */
  private @NotNull List<CommandNode> getSources(@NotNull JSONObject command) {
    if(!command.has("sources")) {
      return Collections.emptyList();
    }
    JSONArray array = command.getJSONArray("sources");
    List<CommandNode> sources = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) {
      JSONObject jsonObject = array.getJSONObject(i);
      sources.add(this.loadCommandNode(jsonObject));
    }
    return sources;
  }

  /**
   * Turns a missing source into a RuntimeException, so callers can use the result without a null
   * test.
   */
  private @Nullable CommandNode getRequiredSource(@NotNull JSONObject command) {
    CommandNode source = this.getOptionalSource(command);
    if (source == null) {
      throw new RuntimeException("Expected a source, none found.");
    }
    return source;
  }

  /**
   * Returns null for a missing or empty "sources", loads a single source, and rejects two or more.
   */
  private @Nullable CommandNode getOptionalSource(@NotNull JSONObject command) {

    if (!command.has("sources")) {
      return null;
    }

    JSONArray array = command.getJSONArray("sources");

    if(array.length() == 0) {
      return null;
    }

    if (array.length() == 1) {
      return this.loadCommandNode(array.getJSONObject(0));
    }

    throw new RuntimeException("Expected one source, but encounter 2 or more.");

  }

  private static int extractPercentageFromAggregate(@NotNull CharSequence aggregateFunction) {
    String regex = "[a-z]+(\\d+)";

    int percentage = 0;
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(aggregateFunction);
    if (matcher.find()) {
      percentage = Integer.parseInt(matcher.group(1));
    }

    return percentage;
  }

  /**
   * Parses the text as a standalone SplV2 expression. throwIfError runs before getNode, so any
   * error reported by the parse comes out of here as an exception, which the ClassCastException
   * handlers in loadStreamStatsCommand do not catch.
   */
  private static Node parseBooleanExpression(@NotNull String spl) {
    SplV2Parser v2Parser = new SplV2Parser();
    SplV2Parser.ParseResult parseResult = v2Parser.parseExpression(spl);
    parseResult.throwIfError();
    return parseResult.getNode();
  }
}
