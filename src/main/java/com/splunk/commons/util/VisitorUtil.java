package com.splunk.commons.util;

import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.nodes.CommandNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Visitor Utilities provide a common location of utility methods that are useful while
 * implementing or using visitors.
 */
public final class VisitorUtil {
	private static final Logger logger = LoggerFactory.getLogger(VisitorUtil.class);

	private VisitorUtil() {}

	/**
	 * States the query job is in
	 */
	public static enum JobStatus {
		GENERATING_STATE,
		DFS_STATE,
		SPLUNK_SH_STATE,
		FSH_STATE,
		UNDEFINED_STATE
	}

	/**
	 * Rebuild a command with its sources (if any) having been visited.
	 *
	 * @param node    command node containing sources that may have been visited
	 * @return        the node itself if it has no sources, otherwise the node with its sources replaced by
	 *                the nodes returned from recursively rebuilding those sources
	 */
	@Nullable
	public static CommandNode rebuild(@NotNull CommandNode node) {
		logger.debug("CommandRebuilder visit is called: command={}, number of sources={}", node.getCommandName(), node.getSources().size());

		List<CommandNode> visitedSources = new ArrayList<>();

		for (CommandNode source:node.getSources()) {
			visitedSources.add(rebuild(source));
		}

		if (visitedSources.isEmpty()) {
			logger.debug("CommandRebuilder visits 0 source: command={}", node.getCommandName());
			return node;
		} else if (visitedSources.size() == 1) {
			logger.debug("CommandRebuilder visits 1 source: command={}, source={}", node.getCommandName(), visitedSources.get(0).getCommandName());
			return node.setSource(visitedSources.get(0));
		} else {
			return node.setSources(visitedSources);
		}
	}

	/**
	 * Throws a {@link SplParseException} if both ctx and node are not null.<br/>
	 * Prevents specifying options that facilitate features at most once more than necessary.
	 *
	 * @param <T>          Type of the node that is used as a representation.
	 * @param optionName   Name of the option that is being visited.
	 * @param ctx          Parsed context of the option.
	 * @param node         Visited node of the option's output.
	 */
	private static <T> void ensureAtMostOnce(String optionName, @Nullable ParseTree ctx, @Nullable T node) {
		if ((ctx != null) && (node != null)) {
			throw new SplParseException("Option " + optionName + " can only be used at most once.");
		}
	}

	/**
	 * Throws a {@link SplParseException} if the specified list contains two or more items.<br/>
	 * Prevents specifying options that facilitate features at most once more than necessary. Assumes that if
	 * one item is present then the option was used correctly.
	 *
	 * @param optionName   Name of the option that is being used.
	 * @param list      List to verify.
	 */
	private static void ensureAtMostOnce(String optionName, @Nullable Collection<?> list) {
		if ((list != null) && (list.size() > 1)) {
			throw new SplParseException("Option " + optionName + " can only be used at most once.");
		}
	}

	/**
	 * Throws a {@link SplParseException} if the specified list is null or does not contain exactly one item.
	 * <br/>
	 * Prevents omitting an option. Also prevents specifying the same option multiple times.
	 * <br/>
	 * Assumes that if only one item is present then the option was used correctly.
	 *
	 * @param optionName Name of the option that is being used.
	 * @param list       List to verify.
	 */
	private static void ensureExactlyOnce(String optionName, @Nullable Collection<?> list) {
		if ((list != null) && (list.size() == 1)) {
			return;
		}
		throw new SplParseException("Option " + optionName + " can only be used once.");
	}

	/**
	 * Makes sure the option exists only once and then visits it.
	 *
	 * @param optionName   Name of the option that is being visited.
	 * @param ctx          Parsed context of the option.
	 * @param node         Visited node of the option's output.
	 * @param visitor      Visitor used to visit {@code ctx}.
	 *
	 * @param <T>          Type of the node that is used as a representation.
	 * @return             the visited '{@code ctx}' if it exists, '{@code node}' otherwise.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T visitAtMostOnce(String optionName, @Nullable ParseTree ctx, T node, @NotNull ParseTreeVisitor<?> visitor) {
		if (ctx == null) {
			return node;
		}

		VisitorUtil.ensureAtMostOnce(optionName, ctx, node);

		return (T) visitor.visit(ctx);
	}

	/**
	 * Makes sure the option exists only once and then visits it. Returns "null" if it doesn't exist.
	 *
	 * @param optionName Name of the option that is being visited.
	 * @param list       List of parse trees.
	 * @param visitor    Visitor used to visit a member of '{@code list}'.
	 *
	 * @param <T>        Type of the node that is used as a representation.
	 * @return           the visited '{@code list#get(0)}' if it exists, 'null' otherwise.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public static <T> T visitAtMostOnce(String optionName, @Nullable List<? extends ParseTree> list, @NotNull ParseTreeVisitor<?> visitor) {
		if (list == null || list.isEmpty()) {
			return null;
		}

		VisitorUtil.ensureAtMostOnce(optionName, list);

		return (T) visitor.visit(list.get(0));
	}

	/**
	 * Makes sure the option exists exactly once and then visits it. Throws if it doesn't exist.
	 *
	 * @param optionName Name of the option that is being visited.
	 * @param list       List of parse trees.
	 * @param visitor    Visitor used to visit a member of '{@code list}'.
	 *
	 * @param <T>        Type of the node that is used as a representation.
	 * @return           the visited '{@code list#get(0)}'.
	 */
	@SuppressWarnings("unchecked")
	@Nullable
	public static <T> T visitExactlyOnce(String optionName, @Nullable List<? extends ParseTree> list, @NotNull ParseTreeVisitor<?> visitor) {
		VisitorUtil.ensureExactlyOnce(optionName, list);

		return (T) visitor.visit(list.get(0));
	}

	public static boolean allNull(@NotNull Object... objects) {
		for (Object o : objects) {
			if (o != null) {
				return false;
			}
		}
		return true;
	}
}
