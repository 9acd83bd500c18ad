/*
 * Converts parse trees from the SPL command grammar into AST nodes such as expressions, datasets,
 * command options and field references, and reports every rejected input by throwing
 * ParseCancellationException. Expression contexts are turned into nodes by recursing through
 * accept(this), and each visit checks that its operands have the right node type before it
 * combines them. Subsearches, subqueries and branched subsearches go to a new
 * SplQueryParserVisitor, and search literals go to a CommandSearchVisitor; both get the same
 * compatibility level. Command options pass through three stages: visitCommandOption builds each
 * CommandOption, bindCommandOptions gathers them in query order and rejects duplicates, and a
 * CommandOptionBinder removes each option as it is bound, so any option left over counts as
 * unknown.
 */
package com.splunk.commons.ast.antlr;

import com.google.common.base.Preconditions;
import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentTarget;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ExistsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldTemplateNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.LogSpanNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NegationNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RegexNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.SearchLiteralNode;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.StringTemplateNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.VariableDataset;
import com.splunk.commons.util.StringUtils;
import com.splunk.spl.parser.SplunkCommandParser;
import com.splunk.spl.parser.SplunkCommandParserBaseVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SplParserVisitor extends SplunkCommandParserBaseVisitor<Node> {
  /**
   * Because of the LITERAL flag this matches the two characters backslash and double quote. Raw
   * strings use it to turn each escaped quote into a plain quote.
   */
  private static final Pattern RAW_STRING_UNESCAPER =
      Pattern.compile("\\\"", Pattern.LITERAL);

  /**
   * Passed on unchanged to every nested query or search visitor this class creates.
   */
  private final CompatibilityLevel compatibilityLevel;

  public SplParserVisitor(CompatibilityLevel compatibilityLevel) {
    this.compatibilityLevel = compatibilityLevel;
  }

  public CompatibilityLevel getCompatibilityLevel() {
    return compatibilityLevel;
  }

  /**
   * Tries the dataset alternatives in a fixed order: function call, parameter, in-memory array,
   * subquery, subsearch. If none is present it falls back to default child visiting, and the
   * result of that visit must be an AbstractDataset or the cast fails.
   */
  @Override
  public AbstractDataset visitDataset(SplunkCommandParser.DatasetContext ctx) {
    if (ctx.functionCall() != null) {
      return new FunctionDataset((FunctionNode) ctx.functionCall().accept(this));
    }

    if (ctx.PARAMETER() != null) {
      // substring(1) removes the one-character prefix of the parameter token and keeps only the
      // variable name.
      return new VariableDataset(ctx.PARAMETER().getText().substring(1));
    }

    if (ctx.array() != null) {
      ArrayNode arrayNode = (ArrayNode) ctx.array().accept(this);
      return new MemoryDataset(arrayNode);
    }

    if (ctx.subquery() != null) {
      return new TransientDataset((CommandNode) ctx.subquery().accept(this));
    }

    if (ctx.subsearch() != null) {
      return new TransientDataset((CommandNode) ctx.subsearch().accept(this));
    }

    return (AbstractDataset) super.visitDataset(ctx);
  }

  @Override
  public Node visitExpressionString(SplunkCommandParser.ExpressionStringContext ctx) {
    // getText() still includes the surrounding delimiters, and unescapeString expects them.
    return new StringNode(unescapeString(ctx.getText()));
  }

  @Override
  public Node visitJoinCondition(SplunkCommandParser.JoinConditionContext ctx) {
    FieldNode lhs = (FieldNode) ctx.lhs.accept(this);
    FieldNode rhs = (FieldNode) ctx.rhs.accept(this);
    return new JoinCondition(lhs, rhs);
  }

  /**
   * Returns null when no option is given. Otherwise only "mode" is bound, as a ThruMode enum with
   * null as its default, so any other option name fails as unknown.
   */
  @Nullable
  protected ThruCommand.ThruMode parseThruMode(
      String commandName, @Nullable SplunkCommandParser.CommandOptionContext commandOptionContext) {
    if (commandOptionContext != null) {
      return bindCommandOptions(
          commandName,
          Collections.singleton(commandOptionContext),
          b -> b.bindEnum("mode", ThruCommand.ThruMode.class, null));
    }

    return null;
  }

  @Override
  public AbstractDataset visitNamedDatasetOnly(SplunkCommandParser.NamedDatasetOnlyContext ctx) {
    return visitNamedDataset(ctx.namedDataset());
  }

  @Override
  public DatasetReference visitNamedDataset(SplunkCommandParser.NamedDatasetContext ctx) {
    // Both the kind and the module part of the name are optional and become null when absent. The
    // name is always required.
    final String kind = ctx.datasetKind != null ? ctx.datasetKind.getText() : null;

    final SplunkCommandParser.ModuleQualifiedNameContext moduleQualifiedNameContext =
        ctx.moduleQualifiedName();
    final String module =
        moduleQualifiedNameContext.module != null
            ? parseIdentifier(moduleQualifiedNameContext.module)
            : null;
    final String name = parseIdentifier(moduleQualifiedNameContext.name);
    return new Dataset(kind, module, name);
  }

  @Override
  public Node visitSubsearch(SplunkCommandParser.SubsearchContext ctx) {
    // A new visitor is created for each subsearch, so nested command chains share no state with
    // this visitor except the compatibility level.
    return new SplQueryParserVisitor(compatibilityLevel).buildCommandChain(ctx.commandChain());
  }

  @Override
  public Node visitSubquery(SplunkCommandParser.SubqueryContext ctx) {
    return new SplQueryParserVisitor(compatibilityLevel).buildCommandChain(ctx.commandChain());
  }

  /**
   * A missing STRING token is reported as a parse error, not as a NullPointerException.
   */
  protected static StringNode parseString(@Nullable ParseTree parseTree) {
    if (parseTree != null) {
      return parseString(parseTree.getText());
    } else {
      throw new ParseCancellationException("Expected STRING token but was null.");
    }
  }

  protected static StringNode parseString(String text) {
    final String unescapedString = unescapeString(text);
    return new StringNode(unescapedString);
  }

  /**
   * Expects text with its delimiters still in place. A raw string starting with "@" loses "@", its
   * opening quote and its closing quote, and only escaped quotes are changed in it, so the raw
   * token @"a\"b" gives a"b and other backslashes stay as they are. Ordinary strings go through
   * the escape loop below.
   */
  private static String unescapeString(String escapedString) {
    if (escapedString.startsWith("@")) {
      return RAW_STRING_UNESCAPER
          .matcher(escapedString.substring(2, escapedString.length() - 1))
          .replaceAll(Matcher.quoteReplacement("\""));
    }

    int length = escapedString.length();
    // Empty strings and strings without any backslash only need their quotes removed.
    if (length == 2 || escapedString.indexOf('\\', 1) == -1) {
      return escapedString.substring(1, length - 1);
    } else {
      StringBuilder unescapedString = new StringBuilder(length);
      int currentPosition = 1;

      int backslashIndex = escapedString.indexOf('\\', currentPosition);

      // The loop continues only while the backslash has a content character after it, one that is
      // not the closing quote. For "ab\" the length is 5 and the backslash is at 3, which is
      // length-2, so the loop exits and the error below is thrown.
      while (backslashIndex < length - 2) {
        // Copies the literal run between the previous escape and this backslash.
        unescapedString.append(escapedString, currentPosition, backslashIndex);

        final char next = escapedString.charAt(backslashIndex + 1);
        char escapedCharacter;
        switch (next) {
          case 'n':
            escapedCharacter = '\n';
            break;
          case 't':
            escapedCharacter = '\t';
            break;
          case 'f':
            escapedCharacter = '\f';
            break;
          case 'b':
            escapedCharacter = '\b';
            break;
          case 'r':
            escapedCharacter = '\r';
            break;
          case '\\':
            escapedCharacter = '\\';
            break;
          case '/':
            escapedCharacter = '/';
            break;
          case '"':
            escapedCharacter = '"';
            break;
          case 'u':
            String hexCode =
                escapedString.substring(
                    backslashIndex + 2, Math.min(backslashIndex + 6, length - 1));
            try {
              escapedCharacter = (char) Integer.parseInt(hexCode, 16);
              // Moves the index past the digits so that currentPosition, which is backslashIndex +
              // 2, lands after the whole escape. For "0041" it moves 4 places.
              backslashIndex += hexCode.length();
              break;
            } catch (NumberFormatException e) {
              throw new ParseCancellationException(
                  "Error parsing string literal. Malformed unicode escape sequence: '\\u"
                      + hexCode
                      + "'.",
                  e);
            }
          // Any escape not listed above is rejected, never passed through unchanged.
          default:
            throw new ParseCancellationException(
                "Error parsing string literal. Unknown or unsupported escape sequence: '\\"
                    + next
                    + "'.");
        }

        unescapedString.append(escapedCharacter);
        // The next search starts right after the escape, so "\\\\" counts as a single escaped
        // backslash and does not open a second escape.
        currentPosition = backslashIndex + 2;
        backslashIndex = escapedString.indexOf('\\', currentPosition);

        // With no backslash left, the rest of the text up to the closing quote is copied and the
        // result is complete. This is the only way the loop returns normally.
        if (backslashIndex == -1) {
          unescapedString.append(escapedString, currentPosition, length - 1);
          return unescapedString.toString();
        }
      }

      // Reached when the next backslash is at or beyond the second-to-last position, where it
      // would escape the closing delimiter.
      throw new ParseCancellationException(
          "Error parsing string literal. Malformed escape sequence in: " + escapedString + '.');
    }
  }

  private static final Pattern PATTERN_LEADING_AND_TRAILING_DOUBLE_QUOTES =
      Pattern.compile("^\"|\"$");
  private static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_DOUBLE_QUOTE_SPLV2 =
      Pattern.compile("\\\\([\"])");

  @Override
  public Node visitExpressionRegex(SplunkCommandParser.ExpressionRegexContext ctx) {
    return parseRegexLiteral(ctx.REGEX().getText());
  }

  /**
   * Expects the form /body/modifiers with at least an opening and a closing slash. lastIndexOf
   * finds the closing slash, so escaped slashes in the body do not split it. "/a\/b/i" gives the
   * body "a/b" and the modifiers "i".
   */
  public static RegexNode parseRegexLiteral(@NotNull String regexLiteral) {
    Preconditions.checkNotNull(regexLiteral);
    int lastSlashIndex = regexLiteral.lastIndexOf('/');
    String regexComponent = regexLiteral.substring(1, lastSlashIndex).replace("\\/", "/");
    String modifiersComponent = regexLiteral.substring(lastSlashIndex + 1);
    return new RegexNode(regexComponent, modifiersComponent);
  }

  /**
   * Binds the six bin options by name, and each one is removed from the pending set as it is
   * bound. Absent options come back as null. A value of the wrong node type raises
   * ClassCastException, which bindCommandOptions turns into a parse error.
   */
  protected static BinOptionsNode parseBinOptions(CommandOptionBinder commandOptionBinder) {
    return new BinOptionsNode(
        commandOptionBinder.bindSpanNode("span"),
        commandOptionBinder.bindTimeSpanNode("minspan"),
        commandOptionBinder.bindNumberNode("bins"),
        commandOptionBinder.bindNumberNode("start"),
        commandOptionBinder.bindNumberNode("end"),
        commandOptionBinder.bindTypeNode("aligntime"));
  }

  /**
   * Works in three stages: visit and deduplicate the options, let the caller's function bind what
   * it expects, then treat anything still unbound as unknown. The binder function must bind every
   * option it accepts, because the leftover check runs after it returns.
   */
  protected <R> R bindCommandOptions(
      String commandName,
      Iterable<SplunkCommandParser.CommandOptionContext> commandOptionContexts,
      Function<CommandOptionBinder, R> binder) {
    Collection<CommandOption> options = bindCommandOptions(commandName, commandOptionContexts);
    CommandOptionBinder commandOptionBinder = new CommandOptionBinder(commandName, options);

    R result;
    try {
      // Because of generic erasure, a wrong option type shows up as a ClassCastException at the
      // point where the caller assigns the bound value. That is why the error message uses the
      // binder's last requested name and value, which belong to the option that failed.
      result = binder.apply(commandOptionBinder);
    } catch (ClassCastException e) {
      throw new ParseCancellationException(
          "Invalid '"
              + commandName
              + "' command option. Value '"
              + commandOptionBinder.getLastRequestedValue()
              + "' provided for command option '"
              + commandOptionBinder.getLastRequestedName()
              + "' has incorrect type.",
          e);
    }

    // Only the first leftover is named. Options keep the order in which they appear in the query,
    // so this is the earliest unknown option.
    if (!options.isEmpty()) {
      throw new ParseCancellationException(
          "Unknown '"
              + commandName
              + "' command option '"
              + options.stream().findFirst().get().getName()
              + "'.");
    }

    return result;
  }

  /**
   * Returns the values() view of a LinkedHashMap. The binder removes options through this view, so
   * the removals also come out of the map, and query order is kept for error reporting.
   */
  protected Collection<CommandOption> bindCommandOptions(
      String commandName,
      Iterable<SplunkCommandParser.CommandOptionContext> commandOptionContexts) {
    Map<String, CommandOption> options = new LinkedHashMap<>();

    for (SplunkCommandParser.CommandOptionContext commandOptionContext : commandOptionContexts) {
      CommandOption commandOption = (CommandOption) commandOptionContext.accept(this);
      // Option names are unique from this point on, so the binder's first-match lookup cannot be
      // ambiguous.
      if (options.containsKey(commandOption.getName())) {
        throw new ParseCancellationException(
            "Duplicate '" + commandName + "' command option '" + commandOption.getName() + '\'');
      }

      options.put(commandOption.getName(), commandOption);
    }

    return options.values();
  }

  /**
   * Checks whether the provided list of command option contexts is empty or not. Therefore, it will
   * throw a ParseCancellationException if it is not.
   *
   * @param commandName The commandName.
   * @param commandOptionContexts The list of command options.
   */
  protected void throwIfOptions(
      String commandName,
      Iterable<SplunkCommandParser.CommandOptionContext> commandOptionContexts) {
    // The binder consumes nothing, so an empty list returns normally and any option at all
    // triggers the unknown-option error.
    bindCommandOptions(commandName, commandOptionContexts, b -> null);
  }

  /**
   * Lives for a single bindCommandOptions call. It shares the mutable options collection with that
   * call, and each successful lookup removes its entry. The last requested name and value are kept
   * only for the type-mismatch message.
   */
  protected static final class CommandOptionBinder {
    private final String commandName;
    private final Collection<CommandOption> options;
    private String lastRequestedName;
    private Object lastRequestedValue;

    private CommandOptionBinder(String commandName, Collection<CommandOption> options) {
      this.commandName = commandName;
      this.options = options;
    }

    private String getLastRequestedName() {
      return this.lastRequestedName;
    }

    private Object getLastRequestedValue() {
      return this.lastRequestedValue;
    }

    /**
     * Throws when the option is absent or its bound value is null. Otherwise it behaves like
     * bindScalar.
     */
    public <V> V bindRequiredScalar(String name) {
      V value = bindScalar(name, null);
      if (value == null) {
        throw new ParseCancellationException(
            "Value required for '" + commandName + "' command option '" + name + "'.");
      }

      return value;
    }

    // Caution: Careful! Returns null if value was not found!
    @Nullable
    public <V> V bindScalar(String name) {
      return bindScalar(name, null);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public <V> V bindScalar(String name, V orElse) {
      TypeNode typeNode = bindNode(name);
      if (typeNode == null) {
        return orElse;
      } else if (typeNode instanceof ValueNode) {
        return ((ValueNode<V>) typeNode).getValue();
      } else {
        return (V) ((FieldNode) typeNode).getFieldName();
      }
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T bindEnum(String name, Class<T> type, T orElse) {
      FieldNode fieldNode = bindNode(name);
      if (fieldNode == null) {
        return orElse;
      }

      Optional<T> maybeValue =
          EnumSet.allOf(type).stream()
              .filter(v -> v.name().toLowerCase().equals(fieldNode.getFieldName()))
              .findAny();

      return maybeValue.orElseThrow(
          () ->
              new ParseCancellationException(
                  "Invalid '"
                      + commandName
                      + "' command option. Value '"
                      + fieldNode.getFieldName()
                      + "' provided for command option '"
                      + name
                      + "' must be one of "
                      + EnumSet.allOf(type).toString().toLowerCase()
                      + '.'));
    }

    public StringNode bindStringNode(String name) {
      return bindNode(name);
    }

    public BooleanNode bindBooleanNode(String name) {
      return bindNode(name);
    }

    public NumberNode bindNumberNode(String name) {
      return bindNode(name);
    }

    public SpanNode bindSpanNode(String name) {
      return bindNode(name);
    }

    public TimeSpanNode bindTimeSpanNode(String name) {
      return bindNode(name);
    }

    public FieldNode bindFieldNode(String name) {
      return bindNode(name);
    }

    public TypeNode bindTypeNode(String name) {
      return bindNode(name);
    }

    /**
     * Records the requested name before the lookup and the value after it, so a failed cast in the
     * caller can be reported. Removing the match is what marks it as known, and an absent option
     * gives null, which is also recorded.
     */
    private <V> V bindNode(String name) {
      lastRequestedName = name;
      Optional<CommandOption> option = options.stream().filter(o -> o.getName().equals(name))
              .findFirst();
      option.ifPresent(options::remove);

      @SuppressWarnings("unchecked")
      V value = option.map(o -> (V) o.getValue()).orElse(null);
      lastRequestedValue = value;
      return value;
    }
  }

  @Override
  @Nullable
  public Node visitCommandOption(SplunkCommandParser.CommandOptionContext ctx) {
    TypeNode value;
    SplunkCommandParser.CommandOptionValueContext valueContext = ctx.commandOptionValue();
    if (valueContext.string() != null) {
      // String values are unescaped here, so binders receive the decoded text.
      value = parseString(valueContext.string());
    } else if (valueContext.number() != null) {
      value = (TypeNode) valueContext.number().accept(this);
    } else if (valueContext.bool() != null) {
      value = BooleanNode.load(valueContext.bool().getText());
    } else if (valueContext.LOG_SPAN() != null) {
      value = new LogSpanNode(valueContext.LOG_SPAN().getText());
    } else if (valueContext.TIME_AMOUNT() != null) {
      value = new TimeSpanNode(valueContext.TIME_AMOUNT().getText());
    } else if (valueContext.SNAP_TO_TIME() != null) {
      value = new TimeSpanNode(valueContext.SNAP_TO_TIME().getText());
    } else if (valueContext.RELATIVE_TIME() != null) {
      value = new TimeSpanNode(valueContext.RELATIVE_TIME().getText());
    } else if (valueContext.identifier() != null) {
      // A bare identifier value becomes a FieldNode, which is the form that bindScalar and
      // bindEnum read as plain text.
      value = new FieldNode(parseIdentifier(valueContext.identifier()));
    } else if (valueContext.LEFT() != null) {
      // Join type keywords are not identifiers, so they become field nodes here,
      // e.g. for `jointype=left`
      value = new FieldNode("left");
    } else if (valueContext.OUTER() != null) {
      value = new FieldNode("outer");
    } else if (valueContext.INNER() != null) {
      value = new FieldNode("inner");
    } else if (valueContext.REGEX() != null) {
      value = parseRegexLiteral(valueContext.REGEX().getText());
    } else {
      value = (TypeNode) valueContext.accept(this);
    }
    assert value != null;

    String optionName =
        ctx.identifier() != null ? parseIdentifier(ctx.identifier()) : ctx.optionName.getText();
    return new CommandOption(optionName, value);
  }

  @Override
  @Nullable
  public Node visitExpressionRelativeTime(SplunkCommandParser.ExpressionRelativeTimeContext ctx) {
    return parseRelativeTime(ctx.getText());
  }

  /**
   * A NumberFormatException raised while parsing the modifier is reported as a parse error that
   * quotes the original text.
   */
  @Nullable
  protected static Node parseRelativeTime(final CharSequence text) {
    try {
      return RelativeTimeModifierNode.parse(text);
    } catch (NumberFormatException e) {
      throw new ParseCancellationException("Invalid relative time modifier '" + text + '\'', e);
    }
  }

  /**
   * Covers two forms: a path ending in a field, or a path followed by a call. Only any(...) or
   * all(...) with exactly one predicate argument is accepted, as in a.b.any(x > 1). Anything else,
   * such as two arguments or another function name, throws.
   */
  @Override
  public Node visitNavigation(SplunkCommandParser.NavigationContext ctx) {
    if (ctx.navigationField() != null) {
      return ctx.navigationField().accept(this);
    }

    NavigationNode navigationNode = (NavigationNode) ctx.navigationPath().accept(this);
    FunctionNode functionNode = (FunctionNode) ctx.functionCall().accept(this);
    if (functionNode.getArguments().size() == 1
        && functionNode.getArguments().get(0) instanceof IWherePredicate) {
      IWherePredicate wherePredicate = (IWherePredicate) functionNode.getArguments().get(0);
      if (functionNode.getFunctionName().equals("any")) {
        return navigationNode.any(wherePredicate);
      } else if (functionNode.getFunctionName().equals("all")) {
        return navigationNode.all(wherePredicate);
      }
    }

    throw new ParseCancellationException(
        String.format("Unsupported navigation function call: '%s'", ctx.functionCall().getText()));
  }

  @Override
  public Node visitNavigationField(SplunkCommandParser.NavigationFieldContext ctx) {
    NavigationNode navigationNode = (NavigationNode) ctx.navigationPath().accept(this);
    FieldNode fieldNode = (FieldNode) ctx.simpleField().accept(this);
    return Expression.field(navigationNode, fieldNode.getFieldName(), fieldNode.isIndexed());
  }

  /**
   * Builds a left-nested chain: a.b.c becomes NavigationNode(NavigationNode(NavigationNode(a), b),
   * c). The first identifier is always present.
   */
  @Override
  public Node visitNavigationPath(SplunkCommandParser.NavigationPathContext ctx) {
    NavigationNode navigationNode =
        new NavigationNode(parseIdentifier(ctx.identifier().get(0)));
    for (int i = 1; i < ctx.identifier().size(); ++i) {
      navigationNode =
          new NavigationNode(navigationNode, parseIdentifier(ctx.identifier().get(i)));
    }
    return navigationNode;
  }

  /**
   * "indexed" is the only modifier accepted, and it sets the indexed flag. Any other modifier
   * throws.
   */
  @Override
  public FieldNode visitSimpleField(SplunkCommandParser.SimpleFieldContext ctx) {
    boolean indexed = false;
    if (ctx.modifier != null) {
      if (!ctx.modifier.getText().equals("indexed")) {
        throw new ParseCancellationException(
            String.format("Unknown field modifier '%s'", ctx.modifier.getText()));
      }

      indexed = true;
    }

    return Expression.field(parseIdentifier(ctx.identifier()), indexed);
  }

  @Override
  public Node visitIdentifier(SplunkCommandParser.IdentifierContext ctx) {
    return Expression.field(parseIdentifier(ctx));
  }

  /**
   * An IDENTIFIER token is used as written. The other identifier alternatives are passed through
   * StringUtils.unapplySingleQuoting.
   */
  protected static String parseIdentifier(SplunkCommandParser.IdentifierContext ctx) {
    return ctx.IDENTIFIER() == null
        ? StringUtils.unapplySingleQuoting(ctx.getText())
        : ctx.getText();
  }

  @Override
  public Node visitExpressionParameter(SplunkCommandParser.ExpressionParameterContext ctx) {
    return new ParameterNode(ctx.getText().substring(1));
  }

  @Override
  public Node visitExpressionNull(SplunkCommandParser.ExpressionNullContext ctx) {
    return NullNode.INSTANCE;
  }

  @Override
  public Node visitNumber(SplunkCommandParser.NumberContext ctx) {
    return visitNumberWithNegation(ctx, false);
  }

  /**
   * Adds the minus sign before parsing, so the smallest value of each type still fits:
   * "-2147483648" parses as an int, but 2147483648 without the sign would overflow. A LONG token
   * drops its one-character suffix. Any overflow becomes a parse error that quotes the text.
   */
  public static Node visitNumberWithNegation(
      SplunkCommandParser.NumberContext ctx, boolean shouldNegate) {

    String text = ctx.getText();
    if (shouldNegate) {
      text = '-' + text;
    }
    try {
      if (ctx.INTEGER() != null) {
        return new NumberNode(Integer.parseInt(text));
      } else if (ctx.LONG() != null) {

        return new NumberNode(Long.parseLong(text.substring(0, text.length() - 1)));
      } else if (ctx.FLOAT() != null) {
        float f = Float.parseFloat(text);
        // Parsing a float or double that is out of range gives infinity, not an exception. For
        // example, 1e39 becomes infinite as a float, so it is turned into a NumberFormatException
        // here and reported like any other bad literal.
        if (Float.isInfinite(f)) {
          throw new NumberFormatException(String.format("For input string: \"%s\"", text));
        }

        return new NumberNode(f);
      } else {
        double d = Double.parseDouble(text);
        if (Double.isInfinite(d)) {
          throw new NumberFormatException(String.format("For input string: \"%s\"", text));
        }

        return new NumberNode(d);
      }
    } catch (NumberFormatException e) {
      throw new ParseCancellationException(
          String.format("'%s' is not a valid numeric literal.", text), e);
    }
  }

  @Override
  public Node visitExpressionCompare(SplunkCommandParser.ExpressionCompareContext ctx) {
    Operator op = Operator.load(ctx.compOp.getText());
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    // The type check applies only when both sides are literal values. Comparisons with fields or
    // function results are not checked here.
    if (left instanceof ValueNode
        && right instanceof ValueNode
        && !left.getType().equals(right.getType())) {
      throw new ParseCancellationException(
          "Both left and right side of comparison need to be of the same type: " + ctx.getText());
    }

    return new ComparisonNode(op, left, right);
  }

  @Override
  public Node visitExpressionBetween(SplunkCommandParser.ExpressionBetweenContext ctx) {
    TypeNode operand = (TypeNode) ctx.operand.accept(this);
    TypeNode lower = (TypeNode) ctx.lower.accept(this);
    TypeNode upper = (TypeNode) ctx.upper.accept(this);

    // x BETWEEN a AND b becomes x >= a AND x <= b. The NOT form uses De Morgan's rule to become x
    // < a OR x > b, so no NotNode is needed.
    return ctx.NOT() == null
        ? Expression.and(
            Expression.greaterThanOrEqual(operand, lower),
            Expression.lessThanOrEqual(operand, upper))
        : Expression.or(Expression.lessThan(operand, lower), Expression.greaterThan(operand, upper));
  }

  @Override
  public Node visitExpressionExistsOperator(
      SplunkCommandParser.ExpressionExistsOperatorContext ctx) {
    return new ExistsNode((CommandNode) ctx.subquery().accept(this));
  }

  @Override
  public Node visitExpressionSearchLiteral(SplunkCommandParser.ExpressionSearchLiteralContext ctx) {
    ISearchPredicate searchExpression =
        (ISearchPredicate) ctx.searchExpression().accept(new CommandSearchVisitor(null, compatibilityLevel));
    return new SearchLiteralNode(searchExpression);
  }

  @Override
  public Node visitExpressionIsNull(SplunkCommandParser.ExpressionIsNullContext ctx) {
    TypeNode operand = (TypeNode) ctx.operand.accept(this);
    // IS NULL is rewritten as an equality with the null literal, and IS NOT NULL as an inequality.
    return ctx.NOT() == null ? Expression.equal(operand, NullNode.INSTANCE)
        : Expression.notEqual(operand, NullNode.INSTANCE);
  }

  @Override
  public Node visitExpressionUnary(SplunkCommandParser.ExpressionUnaryContext ctx) {
    // A minus applied directly to a numeric literal is folded into the literal, so -5 becomes
    // NumberNode(-5) and not a NegationNode. This also lets the most negative int or long parse
    // without overflow.
    if (ctx.prefix.getText().equals("-")
        && ctx.expression() instanceof SplunkCommandParser.ExpressionNumberContext) {
      SplunkCommandParser.NumberContext number =
          ((SplunkCommandParser.ExpressionNumberContext) ctx.expression()).number();
      return visitNumberWithNegation(number, true);
    }

    TypeNode expression = (TypeNode) ctx.expression().accept(this);
    // Any prefix other than "-" returns the operand unchanged.
    return (ctx.prefix.getText().equals("-")) ? new NegationNode(expression) : expression;
  }

  @Override
  public Node visitExpressionNotOperator(SplunkCommandParser.ExpressionNotOperatorContext ctx) {
    Node predicate = ctx.expression().accept(this);
    return new NotNode((IPredicate) predicate);
  }

  @Override
  public Node visitExpressionIn(SplunkCommandParser.ExpressionInContext ctx) {
    BooleanFunctionNode inNode =
        Expression.in(
            ctx.values.stream().map(vc -> (TypeNode) vc.accept(this)).collect(Collectors.toList()));
    return ctx.NOT() != null ? Expression.not(inNode) : inNode;
  }

  @Override
  public Node visitExpressionAnd(SplunkCommandParser.ExpressionAndContext ctx) {
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    // Both operands must report a boolean type before they can be cast to IPredicate. Otherwise
    // the cast would fail with a less helpful error.
    if (left.isBooleanType() && right.isBooleanType()) {
      return Expression.and((IPredicate) left, (IPredicate) right);
    }

    throw new ParseCancellationException(
        "Both left and right side of AND need to be of boolean types");
  }

  @Override
  public Node visitExpressionLike(SplunkCommandParser.ExpressionLikeContext ctx) {
    FunctionNode likeNode =
        com.splunk.commons.ast.Function.like((TypeNode) ctx.left.accept(this), (TypeNode) ctx.right.accept(this));
    // NOT LIKE wraps the like call in a logical NOT; no separate function is used.
    return ctx.NOT() != null ? Expression.not((IPredicate) likeNode) : likeNode;
  }

  @Override
  public Node visitExpressionOr(SplunkCommandParser.ExpressionOrContext ctx) {
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    if (left.isBooleanType() && right.isBooleanType()) {
      return Expression.or((IPredicate) left, (IPredicate) right);
    }

    throw new ParseCancellationException(
        "Both left and right side of OR need to be of boolean types");
  }

  @Override
  public Node visitExpressionXor(SplunkCommandParser.ExpressionXorContext ctx) {
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    if (left.isBooleanType() && right.isBooleanType()) {
      return Expression.xor((IPredicate) left, (IPredicate) right);
    }

    throw new ParseCancellationException(
        "Both left and right side of XOR need to be of boolean types");
  }

  @Override
  public Node visitExpressionMultiply(SplunkCommandParser.ExpressionMultiplyContext ctx) {
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    // Rejects the expression if either operand is boolean. The operator text itself, such as "*",
    // becomes the function name with two arguments.
    if (!(left.isBooleanType() || right.isBooleanType())) {
      return new FunctionNode(ctx.multOp.getText(), left, right);
    }

    throw new ParseCancellationException(
        "Both left and right side of multiply need to be of non-boolean types");
  }

  @Override
  public Node visitExpressionAdd(SplunkCommandParser.ExpressionAddContext ctx) {
    TypeNode left = (TypeNode) ctx.left.accept(this);
    TypeNode right = (TypeNode) ctx.right.accept(this);

    // Uses the same rule as multiply: the operator text becomes a two-argument function, and
    // boolean operands are rejected.
    if (!(left.isBooleanType() || right.isBooleanType())) {
      return new FunctionNode(ctx.addOp.getText(), left, right);
    }

    throw new ParseCancellationException(
        "Both left and right side of add need to be of non-boolean types");
  }

  @Override
  public Node visitExpressionNested(SplunkCommandParser.ExpressionNestedContext ctx) {
    return ctx.expression().accept(this);
  }

  @Override
  public Node visitAssignment(SplunkCommandParser.AssignmentContext ctx) {
    // The target is an identifier, a field template, or, as the last case, a LIMIT keyword token.
    AssignmentTarget lhs;
    if (ctx.identifier() != null) {
      lhs = (AssignmentTarget) ctx.identifier().accept(this);
    } else if (ctx.fieldTemplate() != null) {
      lhs = (AssignmentTarget) ctx.fieldTemplate().accept(this);
    } else {
      // A LIMIT token is accepted as an assignment target and names the field.
      lhs = (AssignmentTarget) Expression.field(ctx.LIMIT().getText());
    }
    TypeNode expression = (TypeNode) ctx.expression().accept(this);
    return new AssignmentNode(lhs, expression);
  }

  @Override
  public Node visitArray(SplunkCommandParser.ArrayContext ctx) {
    return new ArrayNode(
        ctx.aliasedExpression().stream().map(e -> (TypeNode) e.accept(this)).collect(Collectors.toList()));
  }

  @Override
  public Node visitMap(SplunkCommandParser.MapContext ctx) {
    return new MapNode(
        ctx.mapKeyValue().stream()
            .map(
                kv ->
                    new MapNode.KeyValuePair(
                        (TypeNode) kv.mapKey().accept(this), (TypeNode) kv.value.accept(this)))
            .collect(Collectors.toList()));
  }

  @Override
  public Node visitMapKey(SplunkCommandParser.MapKeyContext ctx) {
    // Keys always end up as StringNodes. A quoted key is unescaped and a bare identifier key uses
    // its name, so both spellings of the same name give equal keys.
    if (ctx.string() != null) {
      return new StringNode(unescapeString(ctx.string().getText()));
    } else if (ctx.identifier() != null) {
      FieldNode field = (FieldNode) ctx.identifier().accept(this);
      return new StringNode(field.getFieldName());
    } else {
      throw new ParseCancellationException("Invalid map key expression: " + ctx.getText());
    }
  }

  @Override
  public Node visitExpressionOnly(SplunkCommandParser.ExpressionOnlyContext ctx) {
    return ctx.expression().accept(this);
  }

  @Override
  public Node visitExpressionTimeAmount(SplunkCommandParser.ExpressionTimeAmountContext ctx) {
    return new StringNode(ctx.getText());
  }

  @Override
  public Node visitBool(SplunkCommandParser.BoolContext ctx) {
    return BooleanNode.load(ctx.getText());
  }

  /**
   * Arguments are visited in order, and each may carry an alias. Resolving the name into a
   * concrete function is left to Function.createUnresolved.
   */
  @Override
  public Node visitFunctionCall(SplunkCommandParser.FunctionCallContext ctx) {
    String functionName = ctx.functionName().getText();
    List<TypeNode> arguments = new ArrayList<>();
    // Function arguments are optional.
    if (ctx.functionArguments() != null) {
      for (SplunkCommandParser.AliasedExpressionContext expressionContext :
          ctx.functionArguments().aliasedExpression()) {
        arguments.add((TypeNode) expressionContext.accept(this));
      }
    }

    return com.splunk.commons.ast.Function.createUnresolved(functionName, arguments);
  }

  @Override
  @Nullable
  public Node visitBranchedSubsearchParse(SplunkCommandParser.BranchedSubsearchParseContext ctx) {
    return new SplQueryParserVisitor(compatibilityLevel).buildBranchedSubsearch(ctx);
  }

  @Override
  public Node visitAliasedExpression(SplunkCommandParser.AliasedExpressionContext ctx) {
    // Every argument or selected item must produce a TypeNode, which rules out results such as
    // predicates or commands that are not values.
    Node node = ctx.expression().accept(this);

    if (!(node instanceof TypeNode)) {
      throw new ParseCancellationException(
          "Select clause must be a valid expression: " + ctx.expression().getText());
    }

    // An AS clause wraps the expression in an AliasNode, and the alias name is visited as a field.
    if (ctx.asClause() != null) {
      FieldNode asField = (FieldNode) ctx.asClause().accept(this);
      return new AliasNode((TypeNode) node, asField);
    } else {
      return node;
    }
  }

  @Override
  public Node visitTimeSpanField(SplunkCommandParser.TimeSpanFieldContext ctx) {
    // field followed by a time amount becomes a BinNode whose only option is the span; every other
    // bin option is left empty.
    return new BinNode(
        (FieldNode) ctx.field().accept(this), new BinOptionsNode(new TimeSpanNode(ctx.TIME_AMOUNT().getText())));
  }

  @Override
  public Node visitWindowFunc(SplunkCommandParser.WindowFuncContext ctx) {
    FunctionNode spanNode = (FunctionNode) ctx.functionCall().accept(this);
    // Only span(...) becomes a BinNode (named "bin"); other functions, bin(...) too, are rejected.
    if (!(spanNode instanceof BinNode)) {
      throw new ParseCancellationException(
          "Unsupported group by function: " + spanNode.getFunctionName());
    } else {
      return spanNode;
    }
  }

  @Override
  public Node visitFieldTemplate(SplunkCommandParser.FieldTemplateContext ctx) {
    // Each part is visited in order. Literal parts become strings and embedded expressions stay as
    // nodes.
    return new FieldTemplateNode(
        ctx.fieldTemplatePart().stream().map(p -> (TypeNode) p.accept(this)).collect(Collectors.toList()));
  }

  @Override
  public Node visitFieldTemplatePart(SplunkCommandParser.FieldTemplatePartContext ctx) {
    if (ctx.expression() != null) {
      return ctx.expression().accept(this);
    } else {
      // Literal template text is unescaped with the single-quote rules from StringUtils, not with
      // unescapeString.
      return Expression.string(
          StringUtils.unescapeStringSpecialCharsSingleQuote(ctx.FT_STRING().getText()));
    }
  }

  @Override
  public Node visitStringTemplate(SplunkCommandParser.StringTemplateContext ctx) {
    return new StringTemplateNode(
        ctx.stringTemplatePart().stream().map(p -> (TypeNode) p.accept(this)).collect(Collectors.toList()));
  }

  @Override
  public Node visitStringTemplatePart(SplunkCommandParser.StringTemplatePartContext ctx) {
    if (ctx.expression() != null) {
      return ctx.expression().accept(this);
    } else {
      // The literal chunk has no delimiters, so it is wrapped in double quotes to satisfy
      // unescapeString, which strips them again after decoding the escapes.
      String quotedString = String.format("\"%1$s\"", ctx.ST_STRING().getText());
      return new StringNode(unescapeString(quotedString));
    }
  }

  protected FieldNode getFieldNodeOrThrow(
      SplunkCommandParser.GenericCommandArgumentContext ctx, String commandName) {

    // Wildcard field patterns are rejected unless the caller uses the overload with allowWildcards
    // set to true.
    return getFieldNodeOrThrow(ctx, commandName, false);
  }

  protected FieldNode getFieldNodeOrThrow(
      SplunkCommandParser.GenericCommandArgumentContext ctx,
      String commandName,
      boolean allowWildcards) {

    // The generic argument may produce any kind of node. Only a FieldNode is accepted, so literals
    // and expressions are rejected with the text of the argument.
    Node node = ctx.accept(this);

    if (!(node instanceof FieldNode)) {
      throw new ParseCancellationException(
          String.format("Expression '%s' is not a valid field expression.", ctx.getText()));
    }

    FieldNode fieldNode = (FieldNode) node;
    if (!allowWildcards && fieldNode.isWildcard()) {
      throw new ParseCancellationException(
          String.format("'%s' cannot operate on field patterns.", commandName));
    }

    return fieldNode;
  }
}
