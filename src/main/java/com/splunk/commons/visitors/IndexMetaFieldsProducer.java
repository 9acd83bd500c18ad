/*
 * Appends an eval after each generating command (a search only when it is generating, and every
 * mstats, tstats and mcatalog) that sets module to the configured string and, where needed, maps
 * the index field from physical to logical names. Child nodes are rewritten first through the
 * inherited visit, and the eval is added to that rewritten command.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.CaseNode;
import com.splunk.commons.datasets.IDatasetInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Appends the `index` and `module` fields to the results of any generating command.
 */
public class IndexMetaFieldsProducer extends TreeRewriter {
    /**
     * Value written into the module field of every generated row; the same string is used for
     * every command this instance visits.
     */
    private final String module;

    public IndexMetaFieldsProducer(String module) {
        this.module = module;
    }

    @Override
    @Nullable
    public Node visit(SearchCommand searchCommand) {
        SearchCommand newSearchCommand = (SearchCommand)super.visit(searchCommand);

        // A non-generating search only filters rows already produced upstream, which already carry
        // the fields, so it is returned as rewritten.
        if (newSearchCommand.isGenerating()) {
            List<IDatasetInfo> datasetInfos = newSearchCommand.getDatasetInfos();
            return introduceFields(newSearchCommand, datasetInfos);
        } else {
            return newSearchCommand;
        }
    }

    @Override
    @NotNull
    public Node visit(MStatsCommand mstatsCommand) {
        MStatsCommand newCommand = (MStatsCommand) super.visit(mstatsCommand);
        return introduceFields(newCommand, newCommand.getDatasetInfos());
    }

    @Override
    @NotNull
    public Node visit(TStatsCommand tstatsCommand) {
        TStatsCommand newCommand = (TStatsCommand) super.visit(tstatsCommand);
        return introduceFields(newCommand, newCommand.getDatasetInfos());
    }

    @Override
    @NotNull
    public Node visit(McatalogCommand mcatalogCommand) {
        McatalogCommand newCommand = (McatalogCommand) super.visit(mcatalogCommand);
        return introduceFields(newCommand, newCommand.getDatasetInfos());
    }

    @NotNull
    private Node introduceFields(@NotNull CommandNode commandNode, @NotNull List<IDatasetInfo> datasetInfos) {
        Collection<AssignmentNode> assignments = new ArrayList<>();
        assignments.add(Expression.assignment("module", Expression.string(module)));

        // With exactly one dataset every row comes from it, so a plain string is assigned without
        // a case; no index is assigned when the physical name equals the dataset name.
        if (datasetInfos.size() == 1) {
            IDatasetInfo datasetInfo = datasetInfos.get(0);
            // Only assign the index when the physical name differs from the dataset name.
            if (!datasetInfo.getPhysicalName().equals(datasetInfo.getName())) {
                assignments.add(Expression.assignment("index", Expression.string(datasetInfo.getLogicalName())));
            }
        } else {
            // Map each physical index name to its logical name.
            List<CaseNode> caseNodes = datasetInfos.stream()
                    // Skip datasets whose physical name matches the dataset name.
                    .filter(di -> !di.getPhysicalName().equals(di.getName()))
                    .map(di -> new CaseNode(
                            Expression.equal("index", di.getPhysicalName()),
                            Expression.string(di.getLogicalName())))
                    .collect(Collectors.toList());

            // If every dataset was filtered out, no index assignment is added, so index keeps its
            // value from the source rows.
            if (!caseNodes.isEmpty()) {

                // append the catch-all case if not all datasets are represented
                if (caseNodes.size() != datasetInfos.size()) {
                    // Example: three datasets, one skipped, give two physical-to-logical branches
                    // plus this catch-all, so rows from the skipped dataset keep their own index
                    // value.
                    caseNodes.add(new CaseNode(BooleanNode.TRUE, Expression.field("index")));
                }
                assignments.add(Expression.assignment("index", Function.case_(caseNodes)));
            }
        }

        // The assignments are evaluated in a single eval whose source is the rewritten command,
        // with module first.
        return commandNode.eval(assignments);
    }
}
