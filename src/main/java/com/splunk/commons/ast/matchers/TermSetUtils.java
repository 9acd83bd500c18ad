package com.splunk.commons.ast.matchers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Pseudo set operations on term patterns that are useful while pushing down predicates.
 */
public final class TermSetUtils
{
    private TermSetUtils()
    {

    }

    /**
     * Compute the intersection.
     *
     * @param lhs the left collection
     * @param rhs the right collection
     * @return the intersection of the two sets
     */
    @NotNull
    public static Set<String> intersect(@NotNull Collection<String> lhs, @NotNull Collection<String> rhs)
    {
        final Set<String> intersection = new HashSet<>();

        // prevent empty set from oversharing
        if (lhs.isEmpty())
        {
            // An empty side is treated as unconstrained, so the result is a copy of the other
            // side. Two empty inputs give an empty set.
            intersection.addAll(rhs);
            return intersection;
        } else if (rhs.isEmpty())
        {
            intersection.addAll(lhs);
            return intersection;
        }

        // "*" is special as it's "everything" while other terms are more like ranges
        for (String name : lhs)
        {
            // Checks run in order: "*" on the left takes all of the right, then an exact match,
            // then "*" on the right keeps the left term. Only unhandled terms reach the wildcard
            // matching below.
            boolean handled = false;

            // deal with "everything"
            if (name.equals("*"))
            {
                intersection.addAll(rhs);
                handled = true;
            }
            // deal with exact matches
            else if (rhs.contains(name))
            {
                intersection.add(name);
                handled = true;
            }
            // deal with every set on the RHS
            else if (rhs.contains("*"))
            {
                intersection.add(name);
                handled = true;
            }

            if (handled)
            {
                continue;
            }

            // build a set based on matches on all sets
            if (name.contains("*"))
            {
                final TermMatcher matcher = TermMatcher.case_insensitive(name);

                for (String possible : rhs)
                {
                    if (matcher.match(possible))
                    {
                        intersection.add(possible);
                    }
                }
            }

            // A left term is also kept when a right wildcard matches it. Example: lhs ["err*"] and
            // rhs ["error", "e*"] give {"error", "err*"}.
            for (String existing : rhs)
            {
                if (existing.contains("*"))
                {
                    final TermMatcher matcher = TermMatcher.case_insensitive(existing);
                    if (matcher.match(name))
                    {
                        intersection.add(name);
                    }
                }
            }
        }

        return intersection;
    }

    /**
     * Compute the union of sets.
     *
     * @param lhs the left collection
     * @param rhs the right collection
     * @return the union of the two sets
     */
    @NotNull
    public static Set<String> union(@NotNull Collection<String> lhs, @NotNull Collection<String> rhs)
    {
        // A plain union with no wildcard reasoning, so "*" stays alongside narrower terms.
        final Set<String> merged = new HashSet<>();
        merged.addAll(lhs);
        merged.addAll(rhs);
        return merged;
    }
}
