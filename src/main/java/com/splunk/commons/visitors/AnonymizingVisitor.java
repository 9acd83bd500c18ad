/*
 * Rewrites a search AST so that field and navigation names, join aliases, dataset and index names,
 * job ids, terms, phrases and literal values become short generated tokens, while the tree shape
 * is kept. Each kind has its own map from original to token. A token is built from its map's size
 * at insertion, so within one visitor instance the same original always gets the same token. Field
 * and navigation keys are built from the already rewritten source path. Because the maps persist,
 * reusing one instance across several trees keeps their tokens consistent with each other.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.IDatasetSource;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Anonymize search command. This includes (1) search terms, (2) comparison values, (3) index names,
 * (4) IPv4 addresses, (5) fields, (6) aliases
 */
public class AnonymizingVisitor extends TreeRewriter {
    private static final Set<String> DEFAULT_WHITELIST = Collections.singleton("_time");
    private static final Pattern REGEX_IPADDRESS = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
    /**
     * Matches an optionally negative integer or decimal such as -3, 4.5 or .5; 5. does not match
     * because a digit must follow the dot.
     */
    private static final Pattern REGEX_NUMBER = Pattern.compile("^-?\\d*\\.?\\d+$");
    /**
     * Keyed by the field path built from the rewritten source, e.g. n0.host, so the same field
     * name under different sources gets different tokens.
     */
    private final Map<String, FieldNode> fieldMap = new HashMap<>();
    private final Map<String, NavigationNode> navMap = new HashMap<>();
    /**
     * Maps each original join alias to its token. visit(NavigationNode) also looks up its own path
     * here, so a navigation named like an earlier alias reuses that alias token.
     */
    private final Map<String, String> aliasMap = new HashMap<>();
    /**
     * Per original module, maps each dataset name to its token, and holds the module's own token
     * under the reserved key ~.
     */
    private final Map<String, Map<String, String>> moduleMap = new HashMap<>();
    private final Map<String, StringNode> stringMap = new HashMap<>();
    private final Map<String, String> termMap = new HashMap<>();
    private final Map<Object, NumberNode> numberMap = new HashMap<>();
    private final Map<String, String> sidMap = new HashMap<>();
    @NotNull
    private final Set<String> whitelist;

    public AnonymizingVisitor() {
        whitelist = DEFAULT_WHITELIST;
    }

    /**
     * Wraps the given set in a read-only view rather than copying it, so later changes to the
     * caller's set still take effect.
     */
    public AnonymizingVisitor(@NotNull Set<String> fieldWhitelist) {
        whitelist = Collections.unmodifiableSet(fieldWhitelist);
    }

    //anonymize all string values
    @Override
    public Node visit(StringNode stringNode) {
        //assign type based on regex
        return stringMap.computeIfAbsent(stringNode.getValue(), s -> new StringNode(getTypePrefix(s) + stringMap.size()));
    }

    @Override
    public Node visit(NumberNode numberNode) {
        return numberMap.computeIfAbsent(numberNode.getValue(), s -> new NumberNode(numberMap.size()));
    }

    @Override
    public Node visit(LoadJobCommand loadJobCommand) {
        return new LoadJobCommand(sidMap.computeIfAbsent(loadJobCommand.getSid(), s -> "j" + sidMap.size()));
    }

    //anonymize modules, datasets
    @Override
    @NotNull
    public Node visit(DatasetReference datasetReference) {
        String datasetName = datasetReference.getName();
        String moduleName = datasetReference.getModule();
        Map<String, String> datasetMap;
        String newModuleName;
        if (moduleMap.containsKey(moduleName)) {
            datasetMap = moduleMap.get(moduleName);
            newModuleName = datasetMap.get("~");
        } else {
            // The empty module stays empty, so no prefix is written. Otherwise the token is m plus
            // the number of modules already seen, counting the empty module if it was recorded.
            newModuleName = moduleName.isEmpty() ? "" : "m" + moduleMap.size();
            datasetMap = new HashMap<>();
            //keep the anonymized module name under a reserved key
            datasetMap.put("~", newModuleName);
            moduleMap.put(moduleName, datasetMap);
        }
        String newDatasetName;
        if (datasetMap.containsKey(datasetName)) {
            newDatasetName = datasetMap.get(datasetName);
        } else {
            // Trace: a new module main gets m0 and the map {~=m0}; its first dataset then gets d0
            // and its second gets d1.
            newDatasetName = "d" + (datasetMap.size() - 1); // first entry is the module name
            datasetMap.put(datasetName, newDatasetName);
        }
        // The result is module.dataset, such as m0.d1, or d1 alone for an empty module, and it is
        // parsed back into a reference.
        String newDatasetReference = (newModuleName.equalsIgnoreCase("") ? "" : newModuleName + '.') + newDatasetName;
        return DatasetReference.parse(newDatasetReference);
    }

    //anonymise navigation nodes and the fields coming from them
    private static String getFullPath(@NotNull FieldNode node) {
        String path = node.getFieldName();
        if (node.getSource() != null) {
            path = getFullPath(node.getSource()) + '.' + path;
        }
        return path;
    }

    private static String getFullPath(@NotNull IDatasetSource source) {
        // Expects every dataset source to wrap a NavigationNode; any other node makes this cast
        // throw ClassCastException.
        NavigationNode node = (NavigationNode) source.getNode();
        String path = node.getName();
        if (node.getSource() != null) {
            path = getFullPath(node.getSource()) + '.' + path;
        }
        return path;
    }

    @Override
    public Node visit(NavigationNode navigationNode) {
        IDatasetSource newSource = navigationNode.getSource() == null ? null : (IDatasetSource) navigationNode.getSource().getNode().accept(this);
        String key = newSource == null ? navigationNode.getName() : getFullPath(newSource) + '.' + navigationNode.getName();
        // A new key gets n plus the map size unless it matches a recorded join alias; the
        // cardinality is kept.
        return navMap.computeIfAbsent(key, n -> new NavigationNode(newSource, aliasMap.containsKey(key) ? aliasMap.get(key) : "n" + navMap.size(), navigationNode.getCardinality()));
    }

    @Override
    public Node visit(FieldNode fieldNode) {
        if (!whitelist.contains(fieldNode.getFieldName())) {
            IDatasetSource newSource = fieldNode.getSource() == null ? null : (IDatasetSource) fieldNode.getSource().getNode().accept(this);
            String key = newSource == null ? fieldNode.getFieldName() : getFullPath(newSource) + '.' + fieldNode.getFieldName();
            // A wildcard keeps its trailing *, e.g. a third distinct field host* becomes f2*, and
            // the indexed flag is carried over. Whitelisted names skip this step and keep their
            // original source.
            return fieldMap.computeIfAbsent(key, f -> new FieldNode(newSource, "f" + fieldMap.size() + (fieldNode.isWildcard() ? "*" : ""), fieldNode.isIndexed()));
        } else {
            return fieldNode;
        }
    }

    @Override
    @NotNull
    public Node visit(JoinCommand joinCommand) {
        // Only the first two sources are used. Both are rewritten before this join's aliases are
        // created, so navigation nodes inside them can only reuse aliases recorded by earlier
        // joins.
        List<CommandNode> sources = joinCommand.getSources();
        CommandNode left = sources.get(0);
        CommandNode right = sources.get(1);
        CommandNode newLeft = (CommandNode) left.accept(this);
        CommandNode newRight = (CommandNode) right.accept(this);
        String newLeftAlias = createAlias(joinCommand.getLhsAlias());
        String newRightAlias = createAlias(joinCommand.getRhsAlias());
        List<JoinCondition> newConditions = rewriteNodes(joinCommand.getConditions());
        // Returns the original node when nothing changed, using identity checks for the rewritten
        // parts and equals for the aliases.
        if (newLeft == left && newRight == right &&
                newConditions == joinCommand.getConditions() &&
                newLeftAlias.equals(joinCommand.getLhsAlias()) && newRightAlias.equals(joinCommand.getRhsAlias())) {
            return joinCommand;
        } else {
            return new JoinCommand(newLeft, newRight, newConditions,
                    joinCommand.getJoinType(), joinCommand.isUsetime(), joinCommand.isEarlier(), joinCommand.isOverwrite(),
                    joinCommand.qualifyLhsInternalFields(), joinCommand.qualifyRhsInternalFields(), joinCommand.getMax(),
                    newLeftAlias, newRightAlias);
        }
    }

    //hide the arguments of commands without full support
    @Override
    @NotNull
    public Node visit(UnknownCommand unknownCommand) {
        // The inherited rewrite runs first and supplies the sources, name, type and field
        // properties; only the arguments are replaced by a fixed placeholder.
        UnknownCommand command = (UnknownCommand) super.visit(unknownCommand);
        return new UnknownCommand(command.getSources(), command.getCommandName(), "hidden-args", command.getCommandType(), command.getFieldProperties());

    }

    //anonymize the value of index comparisons
    @Override
    @Nullable
    public Node visit(SearchComparisonNode searchComparisonNode) {
        // The field name index is matched ignoring case. Its value goes through
        // visit(DatasetReference), so an index and a dataset with the same name share one token.
        if (searchComparisonNode.getLhs().getFieldName().equalsIgnoreCase("index")) {
            String indexName = searchComparisonNode.getRhs().toString();
            IDatasetReference dataset = (IDatasetReference) visit(DatasetReference.parse(indexName));
            return new SearchComparisonNode(
                    searchComparisonNode.getOperator(),
                    searchComparisonNode.getLhs(),
                    new StringNode(dataset.getModuleQualifiedName()),
                    searchComparisonNode.isNegated(),
                    searchComparisonNode.isLhsQuoted(),
                    searchComparisonNode.isRhsQuoted(),
                    searchComparisonNode.isIndexed(),
                    searchComparisonNode.getModifier()
            );
        } else {
            return super.visit(searchComparisonNode);
        }
    }

    @Override
    @NotNull
    public Node visit(SearchPhraseNode searchPhraseNode) {
        // Terms and phrases share termMap. Trace: a phrase x seen first gets p0, a later term x
        // also gets p0, and the next new term gets t1.
        String value = termMap.computeIfAbsent(searchPhraseNode.getValue(), s -> "p" + termMap.size());
        return new SearchPhraseNode(value, searchPhraseNode.isNegated(), searchPhraseNode.is_quoted(), searchPhraseNode.getModifier());
    }

    @Override
    @NotNull
    public Node visit(SearchTermNode searchTermNode) {
        String value = termMap.computeIfAbsent(searchTermNode.getValue(), s -> "t" + termMap.size());
        return new SearchTermNode(value, searchTermNode.isNegated(), searchTermNode.is_quoted(), searchTermNode.getModifier());
    }

    private String createAlias(@NotNull String alias) {
        if (!aliasMap.containsKey(alias)) {
            // The empty alias stays empty. The size count includes the empty entry once it is
            // recorded, so after the empty alias the first real alias is a1, not a0.
            String newAlias = alias.isEmpty() ? "" : "a" + aliasMap.size();
            aliasMap.put(alias, newAlias);
        }
        return aliasMap.get(alias);
    }

    private static String getTypePrefix(@NotNull CharSequence value) {
        //regex to handle specific value types
        if (REGEX_NUMBER.matcher(value).find()) {
            return "n";
        }
        if (REGEX_IPADDRESS.matcher(value).find()) {
            return "ipv4_";
        }
        return "s";
    }

}
