package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;

import org.jetbrains.annotations.NotNull;

/**
 * QueryCanonicalizationValidator is a static class that can validate a node tree
 * for any canonicalization problems with the tree
 */
public final class QueryCanonicalizationValidator {
    /**
     * The checker holds no state, so one instance serves every validation.
     */
    private static final QueryCanonicalizationChecker queryCanonicalizationChecker = new QueryCanonicalizationChecker();

    /**
     * Traverses the search tree and checks that all invariants are held for the canonicalizer
     * @param node the node to traverse
     */
    public static void validate(@NotNull Node node) {
        // The checker throws on the first command that breaks an invariant. Returning normally
        // means none was found.
        node.accept(new TreeTraverser(queryCanonicalizationChecker));
    }

    /**
     * A NodeVisitor that performs the various checks for invalid tree states based on QueryCanonicalization
     */
    private static class QueryCanonicalizationChecker extends NodeVisitor<Boolean> {
        @Override
        public Boolean visit(Node node) {
            // Every other node passes. The Boolean result carries no meaning.
            return false;
        }

        /**
         * After applying {@link QueryCanonicalizer} the tree must be free of any sort commands
         *
         * @param sortCommand SortCommand to check
         */
        @Override
        public Boolean visit(SortCommand sortCommand) {
            throw new UnsupportedOperationException(getErrorString(sortCommand.getCommandName()));
        }

        /**
         * After applying {@link QueryCanonicalizer} the tree must be free of any canonicalizeable stats commands
         *
         * @param statsCommand StatsCommand to check
         */
        @Override
        public Boolean visit(StatsCommand statsCommand) {
            // Stats with non-default options are left alone by the canonicalizer and are accepted
            // here. Any other stats means the canonicalizer was not applied.
            if (QueryCanonicalizer.canCanonicalize(statsCommand)) {
                throw new UnsupportedOperationException(getErrorString(statsCommand.getCommandName()));
            }
            return false;
        }

        /**
         * Get a error string for the given command that was not canonicalized
         *
         * @param name the name of the command
         * @return a String of the error to be thrown
         */
        private String getErrorString(final String name) {
            return String.format("'%s' is not supported on a SPL2 compiled tree.", name);
        }
    }
}
