/*
 * Base for visitors that answer OK or FAILED for a predicate tree, with static entry points that
 * run the two concrete checks. Each entry point treats a null predicate as passing and runs a
 * fresh checker on the predicate's root node. It then turns FAILED into false or into an
 * IllegalStateException carrying the caller's message. The shared visit helper lets subclasses
 * recurse through search function nodes.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AssertingVisitor extends NodeVisitor<AssertionStatus> {
    public static void assertOnlySearchComparisonsAndGroups(@Nullable IPredicate predicate, String message) {
        if (!containsOnlySearchComparisonsAndGroups(predicate)) {
            throw new IllegalStateException(message);
        }
    }

    public static boolean containsOnlySearchComparisonsAndGroups(@Nullable IPredicate predicate) {
        if (predicate == null) {
            return true;
        }
        AssertionStatus status = predicate.getNode().accept(new AllowOnlySearchComparisonsAndGroups());
        if (status == AssertionStatus.FAILED) {
            return false;
        }
        return true;
    }

    public static void assertOnlySearchTermsPhrasesAndGroups(@Nullable IPredicate predicate, String message) {
        if (predicate == null) {
            return;
        }
        AssertionStatus status = predicate.getNode().accept(new AllowOnlyTermsPhrasesAndGroups());
        if (status == AssertionStatus.FAILED) {
            throw new IllegalStateException(message);
        }
    }

    @NotNull
    public static AssertionStatus visit(AssertingVisitor visitor, SearchFunctionNode searchFunctionNode) {
        // Stops at the first failing argument; a function with no arguments passes.
        for (ISearchPredicate predicate : searchFunctionNode.getArguments()) {
            if (predicate.getNode().accept(visitor) == AssertionStatus.FAILED) {
                return AssertionStatus.FAILED;
            }
        }
        return AssertionStatus.OK;
    }
}
