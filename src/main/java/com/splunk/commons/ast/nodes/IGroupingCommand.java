/*
 * Contract for a command that exposes its group-by fields and its aggregate selections.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.search.IGroupBy;

import java.util.List;

public interface IGroupingCommand {
    List<IGroupBy> getByFields();

    List<ISelection> getAggregates();
}
