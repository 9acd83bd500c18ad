package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.datasets.IDatasetInfo;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites the tree so that any filter that checks for logical index name will instead check for
 * the physical index name.
 * e.g. stats_u Where (index = "internal_stats_u") AND cpu_count > 5
 */
public class IndexFieldReferenceRewriter extends TreeRewriter {
    private final List<IDatasetInfo> datasetInfos;

    public IndexFieldReferenceRewriter(List<IDatasetInfo> datasetInfos) {
        this.datasetInfos = datasetInfos;
    }

    @Override
    @Nullable
    public Node visit(SearchComparisonNode node) {
        // Children are rewritten first, so the checks below look at the rewritten node.
        SearchComparisonNode newNode = (SearchComparisonNode)super.visit(node);

        // Only = and != are rewritten. Other operators on index keep comparing against the logical
        // name.
        if (newNode.getOperator() != Operator.EQUAL && newNode.getOperator() != Operator.NOT_EQUAL) {
            return newNode;
        }

        if (!newNode.getLhs().getFieldName().equals("index")) {
            return newNode;
        }

        // Only a string literal on the right side is mapped. The lookup is case-sensitive, and
        // when several datasets share a logical name the first one wins.
        if (!(newNode.getRhs() instanceof StringNode)) {
            return newNode;
        }

        String logicalIndexName = ((StringNode) newNode.getRhs()).getValue();
        Optional<IDatasetInfo> targetDatasetInfo = datasetInfos.stream()
                .filter(di -> di.getLogicalName().equals(logicalIndexName))
                .findFirst();

        if (!targetDatasetInfo.isPresent()) {
            // a search predicate is looking at a different index.  leave the tree untouched.
            return newNode;
        }

        // Check if physical and logical names are the same.  If so, nothing to do.
        if (!targetDatasetInfo.get().getPhysicalName().equals(logicalIndexName)) {
            // The operator and the left side are kept and only the value changes, for example
            // index="stats_u" becomes index="internal_stats_u".
            return new SearchComparisonNode(
                    newNode.getOperator(),
                    newNode.getLhs(),
                    Expression.string(targetDatasetInfo.get().getPhysicalName()));
        }

        return newNode;
    }
}
