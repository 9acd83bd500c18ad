/*
 * Turns a lookup dataset into an inputlookup on its physical name. When the from command's where
 * predicate can be rewritten, it moves into the lookup's search predicate; otherwise it stays on
 * the from command.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.visitors.WhereToSearchRewriter;

/**
 * Compiles a lookup dataset into an inputlookup command, moving the where predicate into a search predicate
 * when it can be rewritten.
 */
public class LookupFromCommandCompiler extends AbstractFromCommandCompiler {

    public LookupFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        IDatasetReference datasetReference = (IDatasetReference)fromCommand.getDataset();
        IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        IWherePredicate wherePredicate = fromCommand.getWhere();
        ISearchPredicate searchPredicate = null;
        if (wherePredicate != null) {
            // The rewriter is applied to the predicate's node.
            Node maybeSearchPredicate = fromCommand.getWhere().getNode().accept(new WhereToSearchRewriter());
            // A result that is a different object from the where predicate is taken as the search
            // predicate, and the where is dropped so the filter is applied only once.
            if (maybeSearchPredicate != fromCommand.getWhere()) {
                searchPredicate = (ISearchPredicate) maybeSearchPredicate;
                wherePredicate = null;
            }
        }
        // searchPredicate is null when there is no where or when the where was kept.
        InputlookupCommand inputlookupCommand = new InputlookupCommand(datasetInfo.getPhysicalName(), searchPredicate);
        return fromCommand.with(fromCommand.getDataset().toTransient(inputlookupCommand), wherePredicate);
    }

}
