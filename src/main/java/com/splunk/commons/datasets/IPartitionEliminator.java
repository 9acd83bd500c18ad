package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.IPredicate;

/**
 * Something a search can skip when a predicate can never match it.
 */
public interface IPartitionEliminator {
    /**
     * @return true when no row of this dataset or partition can satisfy the predicate
     */
    boolean canEliminate(IPredicate predicate);
}
