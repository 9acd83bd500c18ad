/*
 * Abstract base for nodes in a command pipeline tree, where each node keeps the commands it reads
 * from as its sources (none for a generating command, one, or several). The fluent builder methods
 * each wrap this node as the single source of a new command, so a chain such as eval, then rename,
 * then fields grows the tree downward from the source. Derived values walk the sources
 * recursively: getPipeline merges pipeline types, isReporting requires every source to be
 * reporting, and getAvailableFields starts from the source fields and applies this node's removals
 * and additions. Sources are fixed at construction, and here setSource and setSources throw.
 */
package com.splunk.commons.ast.nodes;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.commands.AppendCommand;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FieldsAndProperties;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.commands.ForeachCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GroupByCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.IplocationCommand;
import com.splunk.commons.ast.nodes.commands.JobPartitionerCommand;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.OutputlookupCommand;
import com.splunk.commons.ast.nodes.commands.RegexCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.ReverseCommand;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.commands.SPathCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SendalertCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.SplV1Fragment;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TableCommand;
import com.splunk.commons.ast.nodes.commands.TailCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.ParamNode;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Equality covers the superclass fields plus name, type, sources and source kind; fieldProperties
 * and commandProperties are excluded, so two nodes that differ only there compare equal and hash
 * alike.
 */
@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public abstract class CommandNode extends Node implements ICommandProperties {
	private static final Logger logger = LoggerFactory.getLogger(CommandNode.class);
	/**
	 * One shared predicate instance, reused by every command that toSinkCommand builds.
	 */
	private static final SearchNotNode SINK_NODE = new SearchNotNode(new SearchAndNode());
	@Getter
	private final String commandName;
	@Getter
	private final CommandType commandType;
	/**
	 * Never null after construction: a null argument becomes an empty list, and any other list is
	 * held as an unmodifiable view.
	 */
	@NotNull
	private final List<CommandNode> sources;
	@NotNull
	@EqualsAndHashCode.Exclude
	private final List<FieldProperties> fieldProperties;
	@NotNull
	@Getter
	private final CommandSourceKind commandSourceKind;
	@NotNull
	@EqualsAndHashCode.Exclude
	private final CommandProperties commandProperties;

	/**
	 * Constructor for a generating command with no sources.
	 */
	protected CommandNode(String commandName, CommandType commandType, @NotNull List<FieldProperties> fieldProperties) {
		this(Collections.emptyList(), commandName, commandType, fieldProperties);
	}

	/**
	 * Constructor for a single-source command. The this(...) call must come first, so the null
	 * check runs only after the delegated constructor has finished; a null source is logged and
	 * rejected with a RuntimeException.
	 */
	protected CommandNode(@Nullable CommandNode source, String commandName, CommandType commandType, @NotNull List<FieldProperties> fieldProperties) {
		this(Collections.singletonList(source), commandName, commandType, fieldProperties);
		if (source == null) {
			logger.error("source is null: command={}", commandName);
			throw new RuntimeException("CommandNode.source MUST not be null.");
		}
	}

	/**
	 * Main constructor. Both lists are wrapped rather than copied, so later changes the caller
	 * makes to the passed lists show through this node's views.
	 */
	protected CommandNode(@Nullable List<CommandNode> sources, String commandName, CommandType commandType, @NotNull List<FieldProperties> fieldProperties) {
		MorePreconditions.checkCollectionItemsNotNull(sources);
		this.commandName = commandName;
		this.commandType = commandType;
		this.fieldProperties = Collections.unmodifiableList(fieldProperties);
		this.sources = (sources == null) ? Collections.emptyList() : Collections.unmodifiableList(sources);
		commandSourceKind = CommandSourceKind.getFromSource(this.sources.size());
		commandProperties = new CommandProperties();
	}

	public @NotNull List<CommandNode> getSources() {
		return this.sources;
	}

	/**
	 * Always throws in this class, so rewrite on a multi-sourced node throws whenever the rewriter
	 * changes the source list.
	 */
	public @NotNull CommandNode setSources(List<CommandNode> nodes) {
		throw new RuntimeException("Command doesn't support setting sources.");
	}

	/**
	 * Throws IllegalStateException for zero sources and for two or more, so callers should check
	 * isSingleSourced first.
	 */
	public CommandNode getSource() {
		if (this.sources.size() == 1)
			return this.sources.get(0);
		throw new IllegalStateException("Command doesn't have exactly one Source.");
	}

	/**
	 * Always throws in this class, so rewrite on a single-sourced node throws whenever the
	 * rewriter returns a different source node.
	 */
	public CommandNode setSource(@NotNull CommandNode node) {
		throw new IllegalStateException("Command doesn't support setting the source.");
	}

	public boolean isSourceEmpty() {
		return sources.isEmpty();
	}

	/**
	 * Exactly one source; rewrite uses this to take the single-source path.
	 */
	public boolean isSingleSourced() {
		return this.sources.size() == 1;
	}

	/**
	 * Two or more sources; rewrite uses this to take the list path.
	 */
	public boolean isMultiSourced() {
		return this.sources.size() > 1;
	}

	public boolean isSingleThreadedIndexerExecution() {
		return false;
	}

	/**
	 * Returns a fresh array copy of the list on each call.
	 */
	@Deprecated
	public @NotNull FieldProperties[] getFieldPropertiesArray() {
		return fieldProperties.toArray(new FieldProperties[0]);
	}

	/**
	 * The unmodifiable view held by this node, not a copy.
	 */
	public @NotNull List<FieldProperties> getFieldProperties() {
		return this.fieldProperties;
	}

	/**
	 * @return Pipeline type of the node - returns a combined type of source nodes and its
	 * own pipeline type. The dominant type of the combination is returned in this case.
	 */
	public CommandType getPipeline() {
		// SP_REPORT already ranks highest in merge, so no source can change the result, and a node
		// with no sources has nothing to combine.
		if (commandType == CommandType.SP_REPORT || sources.isEmpty()) {
			return commandType;
		}

		Set<CommandType> set = EnumSet.of(commandType);
		set.add(commandType);

		// Recurses through each source, so the call walks the whole upstream tree.
		for (CommandNode source : sources) {
			set.add(source.getPipeline());
		}

		return merge(set);
	}

	/**
	 * Fixed precedence: SP_REPORT, then SP_STREAMREPORT, SP_EVENTS, SP_STATEFUL, and SP_STREAM
	 * when none of these is present. For example, the set {SP_STREAM, SP_EVENTS, SP_STATEFUL}
	 * yields SP_EVENTS, and any other type that is present is ignored.
	 */
	private static CommandType merge(@NotNull Collection<CommandType> commandTypes) {
		if (commandTypes.contains(CommandType.SP_REPORT))
			return CommandType.SP_REPORT;
		if (commandTypes.contains(CommandType.SP_STREAMREPORT))
			return CommandType.SP_STREAMREPORT;
		if (commandTypes.contains(CommandType.SP_EVENTS))
			return CommandType.SP_EVENTS;
		if (commandTypes.contains(CommandType.SP_STATEFUL))
			return CommandType.SP_STATEFUL;
		return CommandType.SP_STREAM;
	}

	@Override
	public <T> T accept(@NotNull NodeVisitor<T> visitor) {
		// Double dispatch: the visitor's overload for CommandNode handles the node.
		return visitor.visit(this);
	}

	@Override
	public @Nullable CommandNode rewrite(TreeRewriter treeRewriter) {
		if (isSingleSourced()) {
			CommandNode newSource = (CommandNode) sources.get(0).accept(treeRewriter);
			// Compares by reference, so a rewriter that returns a new but equal node still counts
			// as a change.
			if (newSource != sources.get(0))
				return setSource(newSource);
		} else if (isMultiSourced()) {
			List<CommandNode> newSources = treeRewriter.rewriteNodes(sources);
			// Also a reference comparison: any different list instance from rewriteNodes is
			// treated as a change.
			if (newSources != sources)
				return setSources(newSources);
		}
		return this;
	}

	@Override
	public void traverse(TreeTraverser treeTraverser) {
		// Only the sources are traversed here; other child nodes are not visited at this level.
		treeTraverser.traverse(sources);
	}

	public @NotNull FieldsAndProperties getFieldsAndProperties() {
		// Builds a new wrapper around the node's field properties on every call.
		return new FieldsAndProperties(fieldProperties);
	}

	/**
	 * This and the following property queries and setters delegate to this node's own
	 * CommandProperties, except isGenerating and setOrderInfo.
	 */
	@Override
	public boolean supportsRealtime() {
		return commandProperties.supportsRealtime();
	}

	@Override
	public boolean shouldShortCircuit() {
		return commandProperties.shouldShortCircuit();
	}

	@Override
	public boolean isGenerating() {
		// Decided by the source count alone, not by commandProperties.
		return sources.isEmpty();
	}

	@Override
	public boolean allowRemoteTimeline() {
		return commandProperties.allowRemoteTimeline();
	}

	@Override
	public boolean isOrderSensitive() {
		return commandProperties.isOrderSensitive();
	}

	@Override
	public boolean isCommandExternal() {
		return commandProperties.isCommandExternal();
	}

	@Override
	public boolean requiresTimeDescOrder() {
		return commandProperties.requiresTimeDescOrder();
	}

	@Override
	public void setRequiredFields(Set<String> requiredFields) {
		commandProperties.setRequiredFields(requiredFields);
	}

	@Override
	public boolean requiresPrevStreaming() {
		return commandProperties.requiresPrevStreaming();
	}

	@Override
	public boolean startPaused() {
		return commandProperties.startPaused();
	}

	@Override
	public void setOrderInfo(CommandOrderInfo commandOrderInfo) {
		// Depends on the declaration order of CommandType: the order info is reset for every type
		// declared after SP_EVENTS, so reordering the enum constants changes which commands reset
		// it.
		if (commandType.ordinal() > CommandType.SP_EVENTS.ordinal()) {
			commandOrderInfo.reset();
		}
	}

	@Override
	public void setColumnOrder(List<String> columnOrder) {
		// Default implementation is a no-op.
	}

	public AbstractDataset getDataset() {
		// Wraps this node in a new dataset object on each call.
		return new TransientDataset(this);
	}

	/**
	 * True when this node's own type is stream-report or report. Otherwise it is true only when
	 * all sources are reporting, and false when there are none. For example, an SP_STREAM node
	 * over a single SP_REPORT source is reporting, but over two sources of which one is not
	 * reporting it is not.
	 */
	public boolean isReporting() {
		if (commandType == CommandType.SP_STREAMREPORT || commandType == CommandType.SP_REPORT)
			return true;
		if (sources.isEmpty())
			return false;
		return sources.stream().allMatch(CommandNode::isReporting);
	}

	public @NotNull CommandNode removeInternalFields() {
		// Drops every field whose name matches the wildcard "_*" by building a fields command in
		// remove mode.
		return fields(new String[]{"_*"}, true);
	}

	/**
	 * Keeps the selected internal fields while dropping the others. Each one is renamed out of the
	 * "_" namespace, all "_*" fields are removed, and the renames are reversed. For example, a
	 * selection of _time becomes splunk_internal__time, which does not match "_*", survives the
	 * removal and is renamed back to _time.
	 */
	public CommandNode removeInternalFields(@NotNull Collection<ISelection> selectedFields) {
		Preconditions.checkNotNull(selectedFields);

		Collection<RenameNode> selectedInternalFields = new ArrayList<>();
		for (ISelection selection : selectedFields) {
			// A star selection means every field is wanted, so the node is returned unchanged and
			// nothing is removed.
			if (selection instanceof StarNode) {
				return this;
			}
			FieldNode outputField = selection.getOutputField();
			if (outputField.isInternal()) {
				String newFieldName = "splunk_internal_" + outputField.getFieldName();
				selectedInternalFields.add(new RenameNode(outputField, new FieldNode(newFieldName)));
			}
		}

		// When no selected field is internal, this falls back to the plain removal with no rename
		// steps.
		return selectedInternalFields.isEmpty() ?
				removeInternalFields() :
				rename(selectedInternalFields).removeInternalFields().rename(reverseRenameNodeFields(selectedInternalFields));
	}

	public @NotNull SplV1Fragment splV1Fragment(String splv1) {
		return new SplV1Fragment(this, splv1);
	}

	/**
	 * Each call builds a new set from the sources, so the mutations below never touch a source's
	 * result. Removals are applied in list order first, and then non-removed modified fields are
	 * added. For example, sources with {host, _time, _raw} and properties [_* removed, x modified]
	 * give {host, x}.
	 */
	public Set<String> getAvailableFields() {
		Set<String> fields = getAvailableSourceFields();
		for (FieldProperties fp : fieldProperties) {
			String remove = fp.getName();
			if (!fp.getRemoved()) {
				continue;
			}

			// Removing "*" empties the set and skips any later removal entries, but the added
			// fields below are still applied.
			if (remove.equals("*")) {
				fields.clear();
				break;
			}

			if (remove.contains("*")) {
				// Matches are collected before any removal because removing from the set while
				// iterating over it would throw ConcurrentModificationException.
				Collection<String> matches = new HashSet<>();
				// A wildcard becomes a whole-string regex, with all other characters matched literally.
				// For example, "_*" matches "_time" and "_raw" but not "host".
				String regex = Arrays.stream(remove.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining("(.)*"));
				for (String existing : fields) {
					if (existing.matches(regex)) {
						matches.add(existing);
					}
				}

				for (String match : matches) {
					fields.remove(match);
				}
			} else {
				// A plain name is removed literally; a name that is not present has no effect.
				fields.remove(remove);
			}
		}

		// Runs after all removals, so a modified field is added even if an earlier pattern removed
		// it. For example, removing "_*" while modifying "_x" leaves _x available.
		for (FieldProperties fp : fieldProperties) {
			if (!fp.getRemoved() && fp.getModified()) {
				fields.add(fp.getName());
			}
		}

		return fields;
	}

	// Event to JSON object
	public CommandNode eventToJsonObject(String fieldName, String fieldPattern, boolean removeSelfReference) {
		// Builds the object in a temporary field seeded with "{}". A foreach then adds each field
		// matching fieldPattern through the <<FIELD>> and <<MATCHSTR>> placeholders, and the
		// result is renamed to fieldName.
		String tmpField = "tmp__" + fieldName;
		return this
				.eval(tmpField, Expression.string("{}"))
				.foreach(fieldPattern, createJsonAssignment(tmpField, "<<MATCHSTR>>", Expression.field("<<FIELD>>"), removeSelfReference))
				.rename(tmpField, fieldName);
	}

	/**
	 * Does the same with an explicit field list in one eval. The seed assignment goes first in the
	 * list, keys are the plain field names, and values are read from the prefixed names. For
	 * example, fields a and b with prefix "r." give keys "a" and "b" taken from r.a and r.b.
	 */
	public CommandNode eventToJsonObject(String fieldName, Collection<FieldNode> fields, String fieldPrefix) {
		String tmpField = "tmp__" + fieldName;

		Collection<AssignmentNode> assignments = new ArrayList<>();
		assignments.add(Expression.assignment(tmpField, Expression.string("{}")));
		assignments.addAll(fields.stream().map(f -> createJsonAssignment(tmpField, f.getFieldName(), Expression.field(fieldPrefix + f.getFieldName()), false)).collect(Collectors.toList()));

		return this
				.eval(assignments)
				.rename(tmpField, fieldName);
	}

	/// AppendCommand
	public @NotNull AppendCommand append(CommandNode subsearch) {
		// The builders from here on each create a new command with this node as its source; this
		// node itself is not changed.
		return new AppendCommand(this, subsearch);
	}

	/// ApplyCommand
	public @NotNull ApplyCommand apply(@NotNull StringNode modelname, FieldNode field) {
		return new ApplyCommand(this, modelname, field);
	}

	/// BinCommand
	public @NotNull BinCommand bin(String fieldName, @NotNull String span) {
		// The span string is turned into a span node through SpanNode.getSpanNode and wrapped with
		// the field into a BinNode.
		return new BinCommand(this, new BinNode(new FieldNode(fieldName), new BinOptionsNode(SpanNode.getSpanNode(span))));
	}

	public @NotNull BinCommand bin(@NotNull BinNode binNode) {
		return new BinCommand(this, binNode);
	}

	public @NotNull BinCommand bin(@NotNull BinNode binNode, FieldNode newField) {
		return new BinCommand(this, binNode, newField);
	}

	// DedupCommand
	public @NotNull DedupCommand dedup(int limit) {
		return new DedupCommand(this, limit);
	}

	public @NotNull DedupCommand dedup(int limit, List<FieldNode> fields) {
		return new DedupCommand(this, limit, fields);
	}

	// BranchCommand
	public @NotNull BranchCommand branch(@NotNull List<Branch> branches) {
		return new BranchCommand(this, branches);
	}

	// EvalCommand
	public @NotNull EvalCommand eval(@NotNull Collection<AssignmentNode> assignments) {
		// Copies the assignments into a new list, so later changes to the caller's collection do
		// not reach the command.
		return new EvalCommand(this, new ArrayList<>(assignments));
	}

	public @NotNull EvalCommand eval(FieldNode fieldNode, TypeNode expression) {
		return new EvalCommand(this, Expression.assignment(fieldNode, expression).toList());
	}

	public @NotNull EvalCommand eval(String fieldName, TypeNode expression) {
		return new EvalCommand(this, Expression.assignment(fieldName, expression).toList());
	}

	// EventStatsCommand
	public @NotNull <T extends IGroupBy> EventStatsCommand eventstats(List<ISelection> aggregates, List<T> byFields) {
		return new EventStatsCommand(this, aggregates, byFields);
	}

	public @NotNull <T extends IGroupBy> EventStatsCommand eventstats(List<ISelection> aggregates, List<T> byFields, boolean allnum) {
		return new EventStatsCommand(this, aggregates, byFields, allnum);
	}

	/// FieldsCommand
	public @NotNull FieldsCommand fields(Collection<FieldNode> fields) {
		// Defaults to keep mode, not remove mode.
		return fields(fields, false);
	}

	public @NotNull FieldsCommand fields(@NotNull String[] fields) {
		return fields(fields, false);
	}

	public @NotNull FieldsCommand fields(Collection<FieldNode> fields, boolean removeFields) {
		return new FieldsCommand(this, fields, removeFields);
	}

	/**
	 * Each string becomes a FieldNode unchanged, so wildcard patterns such as "_*" pass through as
	 * field names.
	 */
	public @NotNull FieldsCommand fields(@NotNull String[] fields, boolean removeFields) {
		Collection<FieldNode> fieldNodes = new ArrayList<>();
		for (String field : fields) {
			fieldNodes.add(new FieldNode(field));
		}
		return fields(fieldNodes, removeFields);
	}

	public @NotNull FieldsCommand fields(Collection<FieldNode> fields, boolean removeFields, boolean keepColumnOrder) {
		return new FieldsCommand(this, fields, removeFields, keepColumnOrder);
	}

	/// FitCommand
	public @NotNull FitCommand fit(@NotNull StringNode algorithm, FieldNode targetfield, @NotNull List<FieldNode> featuredfields, List<CommandOption> options, StringNode modelname, FieldNode outputfield) {
		return new FitCommand(this, algorithm, targetfield, featuredfields, options, modelname, outputfield);
	}

	public @NotNull CommandNode foreach(@NotNull String fieldPattern, @NotNull AssignmentNode assignmentNode) {
		return new ForeachCommand(this, fieldPattern, assignmentNode);
	}

	// FromCommand
	public @NotNull FromCommand from(@NotNull List<ISelection> aggregates) {
		// Unlike the other builders, this wraps the node in a transient dataset and goes through
		// Command.from instead of passing it as a direct source.
		return Command.from(new TransientDataset(this), aggregates);
	}

	// GroupByCommand
	public @NotNull GroupByCommand groupBy(List<FieldNode> fields) {
		return new GroupByCommand(this, fields);
	}

	// HeadCommand
	public @NotNull HeadCommand head(int limit) {
		return new HeadCommand(this, limit);
	}

	public @NotNull HeadCommand head(IWherePredicate predicate) {
		return new HeadCommand(this, predicate);
	}

	public @NotNull HeadCommand head(int limit, IWherePredicate predicate, boolean keeplast, boolean nullIsMatch) {
		return new HeadCommand(this, limit, predicate, keeplast, nullIsMatch);
	}

	public @NotNull HeadCommand head(IWherePredicate predicate, boolean keeplast, boolean nullIsMatch) {
		return new HeadCommand(this, predicate, keeplast, nullIsMatch);
	}

	// HistpercCommand
	public @NotNull HistpercCommand histperc(@NotNull NumberNode percentage, @NotNull FieldNode buckets, @NotNull FieldNode targetField) {
		return new HistpercCommand(this, percentage, buckets, targetField);
	}

	public @NotNull HistpercCommand histperc(@NotNull NumberNode percentage, @NotNull FieldNode buckets, @NotNull FieldNode targetField, @NotNull List<IGroupBy> byFields) {
		return new HistpercCommand(this, percentage, buckets, targetField, byFields);
	}

	// InputLookupCommand
	public @NotNull InputlookupCommand inputlookup(@NotNull String name) {
		return new InputlookupCommand(this, name);
	}

	public @NotNull InputlookupCommand inputlookup(@NotNull String name, ISearchPredicate predicate) {
		return new InputlookupCommand(this, name, predicate);
	}

	// ThruCommand
	public @NotNull ThruCommand thru(@NotNull Dataset dataset) {
		// A null mode is passed on to ThruCommand as is.
		return thru(dataset, null);
	}

	public @NotNull ThruCommand thru(@NotNull Dataset dataset, ThruCommand.ThruMode mode) {
		return new ThruCommand(this, dataset, mode);
	}


	@Nullable
	public IntoCommand into(@NotNull DatasetReference dataset) {
		return new IntoCommand(this, dataset, null);
	}

	public @NotNull IntoCommand into(@NotNull DatasetReference dataset, ThruCommand.ThruMode mode) {
		return new IntoCommand(this, dataset, mode);
	}

	// IplocationCommand
	public @NotNull IplocationCommand iplocation(String ipField) {
		return new IplocationCommand(this, ipField);
	}

	public @NotNull IplocationCommand iplocation(String ipField, String prefix, String lang, boolean allFields) {
		return new IplocationCommand(this, ipField, prefix, lang, allFields);
	}

	/// JobPartitionerCommand
	public @NotNull JobPartitionerCommand jobpartitioner(String partitionName) {
		// Defaults to no by-fields and the internal flag set to true.
		return new JobPartitionerCommand(this, partitionName, null, true);
	}

	public @NotNull JobPartitionerCommand jobpartitioner(String partitionName, List<IGroupBy> byFields, boolean isiInternal) {
		return new JobPartitionerCommand(this, partitionName, byFields, isiInternal);
	}

	@Nullable
	public JobPartitionerCommand jobpartitioner(String partitionName, boolean isiInternal) {
		return new JobPartitionerCommand(this, partitionName, null, isiInternal);
	}

	// JoinCommand
	public @NotNull JoinCommand join(@NotNull CommandNode rhs) {
		// A join with an empty join-field list.
		return new JoinCommand(this, rhs, Collections.emptyList());
	}

	public @NotNull JoinCommand join(@NotNull CommandNode rhs, String joinField) {
		return new JoinCommand(this, rhs, Collections.singletonList(joinField));
	}

	public @NotNull JoinCommand join(@NotNull CommandNode rhs, @NotNull List<String> joinFields, JoinType joinType, boolean usetime, boolean earlier, boolean overwrite, int max) {
		return new JoinCommand(this, rhs, joinFields, joinType, usetime, earlier, overwrite, max);
	}

	public @NotNull JoinCommand join(@NotNull CommandNode rhs, @NotNull List<String> joinFields, JoinType joinType, @NotNull String lhsOutputPrefix, @NotNull String rhsOutputPrefix) {
		return new JoinCommand(this, rhs, joinFields, joinType, lhsOutputPrefix, rhsOutputPrefix);
	}

	public @NotNull JoinCommand join(@NotNull CommandNode rhs, String lhsField, String rhsField, @NotNull String lhsOutputPrefix, @NotNull String rhsOutputPrefix) {
		// Builds a single condition whose two fields are each qualified by navigation through
		// their own output prefix, for example lhsField under lhsOutputPrefix.
		return new JoinCommand(this, rhs, Collections.singletonList(new JoinCondition(Expression.field(Expression.navigation(lhsOutputPrefix), lhsField), Expression.field(Expression.navigation(rhsOutputPrefix), rhsField))), lhsOutputPrefix, rhsOutputPrefix);
	}

	// LookupCommand
	public @NotNull LookupCommand lookup(@NotNull String lookup, String rhsJoinKey) {
		return new LookupCommand(this, lookup, rhsJoinKey);
	}

	public @NotNull LookupCommand lookup(@NotNull String lookup, List<JoinNode> joinKeys, LookupCommand.LookupMode mode, List<JoinNode> selections) {
		return new LookupCommand(this, lookup, joinKeys, mode, selections);
	}

	public @NotNull LookupCommand lookup(DatasetReference lookup, List<JoinNode> joinKeys, LookupCommand.LookupMode mode, List<JoinNode> selections) {
		// Passes the same positional flags that the string overload calls update, local, required
		// and forceLookup, as false, false, true and false.
		return new LookupCommand(this, lookup, joinKeys, mode, selections, false, false, true, false);
	}

	public @NotNull LookupCommand lookup(@NotNull String lookup, List<JoinNode> joinKeys, LookupCommand.LookupMode mode, List<JoinNode> selections, boolean update, boolean local, boolean required, boolean forceLookup) {
		return new LookupCommand(this, lookup, joinKeys, mode, selections, update, local, required, forceLookup);
	}

	public @NotNull MvexpandCommand mvexpand(FieldNode field) {
		return new MvexpandCommand(this, field);
	}

	public @NotNull MvexpandCommand mvexpand(String field) {
		return new MvexpandCommand(this, new FieldNode(field));
	}

	// OutputLookupCommand
	public @NotNull OutputlookupCommand outputlookup(String name) {
		// Each outputlookup overload fills in one more default and calls the next: append true,
		// createEmpty false, createInApp true, keyField null, max -1, and overrideIfEmpty true.
		return outputlookup(name, true);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append) {
		return outputlookup(lookupName, append, false);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append, boolean createEmpty) {
		return outputlookup(lookupName, append, createEmpty, true);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append, boolean createEmpty, boolean createInApp) {
		return outputlookup(lookupName, append, createEmpty, createInApp, null);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append, boolean createEmpty, boolean createInApp, FieldNode keyField) {
		return outputlookup(lookupName, append, createEmpty, createInApp, keyField, -1);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append, boolean createEmpty, boolean createInApp, FieldNode keyField, int max) {
		return outputlookup(lookupName, append, createEmpty, createInApp, keyField, max, true);
	}

	public @NotNull OutputlookupCommand outputlookup(String lookupName, boolean append, boolean createEmpty, boolean createInApp, FieldNode keyField, int max, boolean overrideIfEmpty) {
		return new OutputlookupCommand(this, lookupName, append, createEmpty, createInApp, keyField, max, overrideIfEmpty);
	}

	// RegexCommand
	public @NotNull RegexCommand regex(String regex) {
		// Defaults to matching the _raw field with the EQUAL operator.
		return regex("_raw", Operator.EQUAL, regex);
	}

	public @NotNull RegexCommand regex(String fieldName, Operator operator, String regex) {
		return new RegexCommand(this, fieldName, operator, regex);
	}

	// RenameCommand
	public @NotNull RenameCommand rename(@NotNull Collection<RenameNode> renames) {
		return new RenameCommand(this, new ArrayList<>(renames));
	}

	public @NotNull RenameCommand rename(@NotNull String fromPattern, @NotNull String toPattern) {
		// A single rename from one pattern to the other.
		return new RenameCommand(this, Collections.singletonList(new RenameNode(fromPattern, toPattern)));
	}

	// ReverseCommand
	public @NotNull ReverseCommand reverse() {
		return new ReverseCommand(this);
	}

	// RexCommand
	@Nullable
	public RexCommand rex(@NotNull String regex, FieldNode field) {
		return RexCommand.rex(this, Expression.string(regex), field, null, 1);
	}

	public @NotNull RexCommand rex_in_sedmode(String sed, FieldNode field) {
		return RexCommand.sed(this, Expression.string(sed), field);
	}

	// SearchCommand
	public @NotNull SearchCommand searchAgain(@NotNull IPredicate predicate) {
		return new SearchCommand(this, predicate);
	}

	// SPathCommand
	public @NotNull SPathCommand spath(@NotNull FieldNode input) {
		return new SPathCommand(this, input);
	}

	// StatsCommand
	public @NotNull StatsCommand stats(@NotNull List<ISelection> aggregates) {
		return new StatsCommand(this, aggregates);
	}

	public @NotNull <T extends IGroupBy> StatsCommand stats(@NotNull List<ISelection> aggregates, @NotNull List<T> byFields) {
		return new StatsCommand(this, aggregates, byFields);
	}

	// SendAlertCommand
	public @NotNull SendalertCommand sendalert(StringNode name, StringNode resultLink, StringNode resultsPath, @NotNull List<ParamNode> paramNodes) {
		return new SendalertCommand(this, name, resultLink, resultsPath, paramNodes);
	}

	// SortCommand
	public @NotNull SortCommand sort(List<IOrdering> by, int count) {
		return new SortCommand(this, by, count);
	}

	// StreamStatsCommand
	public @NotNull StreamStatsCommand streamStats(@NotNull ISelection aggregate) {
		// Rejects a null aggregate before the command is built.
		Preconditions.checkNotNull(aggregate);
		return new StreamStatsCommand(this, aggregate);
	}

	@Nullable
	public StreamStatsCommand streamStats(@NotNull List<ISelection> aggregates, @NotNull List<IGroupBy> byFields, boolean resetOnChange, IWherePredicate resetBefore, IWherePredicate resetAfter) {
		// Delegates with current true, window 0, the default time window, global true and allnum
		// false, in the positions the full overload names them.
		return new StreamStatsCommand(this, aggregates, byFields, resetOnChange, resetBefore, resetAfter, true, 0, StreamStatsCommand.DEFAULT_TIME_WINDOW, true, false);
	}

	public @NotNull StreamStatsCommand streamStats(@NotNull List<ISelection> aggregates, @NotNull List<IGroupBy> byFields, boolean resetOnChange, IWherePredicate resetBefore, IWherePredicate resetAfter, boolean current, int window, TimeSpanNode timeWindow, boolean global, boolean allnum) {
		// Only aggregates is checked here; by-fields and the predicates go to the constructor as
		// given.
		Preconditions.checkNotNull(aggregates);
		return new StreamStatsCommand(this, aggregates, byFields, resetOnChange, resetBefore, resetAfter, current, window, timeWindow, global, allnum);
	}

	// TableCommand
	public @NotNull TableCommand table(@NotNull List<FieldNode> fields) {
		return new TableCommand(this, fields);
	}

	// TailCommand
	public @NotNull TailCommand tail(int limit) {
		return new TailCommand(this, limit);
	}

	// TimechartCommand
	public @NotNull TimechartCommand timechart(@NotNull List<ISelection> aggregates) {
		// Every timechart option is null; only the aggregates are set.
		return new TimechartCommand(
				this,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				null,
				/* splitBy */ null,
				aggregates);
	}

	public @NotNull TimechartCommand timechart(BinNode splitBy, @NotNull List<ISelection> aggregates) {
		return new TimechartCommand(this, null, null, null, null, null, null, null, null, splitBy, aggregates);
	}

	public @NotNull UnionCommand union(CommandNode rhs) {
		return new UnionCommand(this, rhs);
	}

	public @NotNull UnknownCommand unknown(String commandName, String arguments, CommandType type, @NotNull List<FieldProperties> metadata) {
		// Uses the list-based constructor with this node as the only element.
		return new UnknownCommand(Collections.singletonList(this), commandName, arguments, type, metadata);
	}

	// WhereCommand
	public @NotNull WhereCommand where(@NotNull IPredicate predicate) {
		return new WhereCommand(this, predicate);
	}

	public @NotNull WhereCommand where(@NotNull String expression) {
		// The error check must come before the cast; the cast assumes the parsed node is an
		// IPredicate.
		SplV2Parser.ParseResult parseResult = new SplV2Parser().parseWherePredicate(expression);
		parseResult.throwIfError();
		return new WhereCommand(this, (IPredicate) parseResult.getNode());
	}

	public @NotNull CommandNode toSinkCommand() {
		// Every sink command shares the same SINK_NODE predicate instance.
		return searchAgain(SINK_NODE);
	}

	/**
	 * A removal of "*" returns an empty set without asking the sources, so no recursion takes
	 * place. Multiple sources are merged as a union, and duplicate names collapse in the set.
	 */
	private Set<String> getAvailableSourceFields() {
		// Removing "*" discards every field coming from the sources
		boolean cleanslate = false;
		for (FieldProperties fp : fieldProperties) {
			if (fp.getName().equals("*") && fp.getRemoved()) {
				cleanslate = true;
				break;
			}
		}

		if (cleanslate) {
			return new HashSet<>();
		}

		if (sources.isEmpty()) {
			return new HashSet<>();
		}

		if (sources.size() == 1) {
			// A single source's result is returned directly; it is already a new set built for
			// this call.
			return getSource().getAvailableFields();
		}

		Set<String> merged = new HashSet<>();
		for (CommandNode source : sources) {
			Set<String> unmerged = source.getAvailableFields();
			merged.addAll(unmerged);
		}
		return merged;
	}

	/**
	 * Swaps the old and new field of each rename, keeping the list order, so applying the result
	 * undoes the original renames.
	 */
	private static List<RenameNode> reverseRenameNodeFields(@NotNull Iterable<RenameNode> renameNodes) {
		List<RenameNode> renameNodeReversed = new ArrayList<>();
		for (RenameNode renameNode : renameNodes) {
			FieldNode oldField = renameNode.getField();
			FieldNode newField = renameNode.getNewField();
			renameNodeReversed.add(new RenameNode(newField, oldField));
		}
		return renameNodeReversed;
	}

	/**
	 * Builds jsonField = if(condition, jsonField, json_set(jsonField, fieldName,
	 * coalesce(json_extract(value), value))). A null value leaves the object unchanged, and the
	 * coalesce uses the json_extract result when it is not null and otherwise the raw value.
	 */
	private static AssignmentNode createJsonAssignment(String jsonField, String fieldName, FieldNode valueField, boolean removeSelfReference) {
		IWherePredicate predicate = Function.isnull(valueField);
		if (removeSelfReference) {
			// Compares the substituted <<FIELD>> text with the accumulator's name, so the
			// iteration for the temporary field itself leaves the object unchanged.
			predicate = predicate.or(Expression.equal(Expression.string("<<FIELD>>"), Expression.string(jsonField)));
		}
		return Expression.assignment(jsonField, Function.if_(predicate,
				Expression.field(jsonField),
				Function.create("json_set", Expression.field(jsonField), Expression.string(fieldName), Function.coalesce(Function.create("json_extract", valueField), valueField))));
	}
}
