/*
 * Replaces the indexes(...) dataset function with a transient dataset holding a search, a single
 * from, or a union of froms. Each argument must be a plain or one-level-qualified identifier. It
 * becomes an index dataset reference that is bound through the metadata binder and dropped if
 * binding fails. While inside a view dataset reference, the binder runs as the view's owner, and
 * an indexes call found as an ordinary function outside a dataset is rejected.
 */
package com.splunk.commons.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;
import com.splunk.commons.ast.nodes.Command;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.ViewDatasetReference;
import com.splunk.commons.visitors.MetadataBinder;
import com.splunk.commons.visitors.MetadataBindingException;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Rewrites the system dataset function "indexes(...)" with either a search or union statement. The function takes
 * multiple arguments, which must be SPL identifiers. For example "indexes(main, foo)", "indexes()",
 * and "indexes(accelerated.$x$)" are all valid input statements.
 */
public class IndexesFunctionCompiler extends TreeRewriter {

    /**
     * Metadata binder used to lookup index names.
     */
    private final MetadataBinder metadataBinder;

    /**
     * @param metadataBinder Binder used to lookup index names.
     */
    public IndexesFunctionCompiler(@NotNull MetadataBinder metadataBinder) {
        // Fails at construction instead of at the first visit.
        Preconditions.checkNotNull(metadataBinder);
        this.metadataBinder = metadataBinder;
    }

    @Override
    public Node visit(ViewDatasetReference viewDatasetReference) {
        // The binder's user is shared state, so it is switched to the view owner for the nested
        // visit and restored in finally, even on failure.
        String oldUser = metadataBinder.getUser();
        try {
            metadataBinder.setUser(viewDatasetReference.getDatasetInfo().getOwner());
            return super.visit(viewDatasetReference);
        } finally {
            metadataBinder.setUser(oldUser);
        }
    }

    @Override
    public Node visit(FunctionDataset functionDataset) {
        FunctionNode functionNode = functionDataset.getFunction();
        // The dataset is returned without visiting its function, so that function never reaches
        // the FunctionNode visit below.
        if (!isIndexesFunction(functionNode)) {
            // If this is not the function we're looking for, leave the original function.
            return functionDataset;
        }

        CommandNode rewrittenNode;
        List<TypeNode> arguments = functionNode.getArguments();
        if (arguments.isEmpty()) {
            // With no arguments the result is a bare search command bound by the metadata binder.
            rewrittenNode = (CommandNode) Command.search().accept(metadataBinder);
        } else {
            // mapWithIndex gives each argument its zero-based position for error messages;
            // arguments that fail to bind are dropped, not reported.
            List<DatasetReference> boundDatasetReferences = Streams.mapWithIndex(arguments.stream(),
                            IndexesFunctionCompiler::convertArgumentToDatasetReference)
                    .map(metadataBinder::tryBind)
                    .filter(DatasetReference::isBound)
                    .collect(Collectors.toList());
            // The call is rejected only when no argument binds; for indexes(main, foo) where only
            // main binds, the result is a from over main alone.
            if (boundDatasetReferences.isEmpty()) {
                throw new MetadataBindingException(String.format(
                        "Unable to resolve any datasets from the arguments provided to the 'indexes' dataset function: [%s]",
                        arguments.stream()
                                .map(dsr -> dsr.accept(new SplV2Formatter()))
                                .collect(Collectors.joining(", "))));
            } else if (boundDatasetReferences.size() == 1) {
                // If we have a single dataset, we don't need to union.
                rewrittenNode = Command.from(boundDatasetReferences.get(0));
            } else {
                // Otherwise, create a union from the dataset references
                rewrittenNode = Command.union(boundDatasetReferences.stream()
                        .map(Command::from)
                        .collect(Collectors.toList()));
            }
        }

        return new TransientDataset(rewrittenNode);
    }

    @Override
    public Node visit(FunctionNode functionNode) {
        // Arguments are rewritten first, then the call itself is checked.
        functionNode = (FunctionNode) super.visit(functionNode);
        if (isIndexesFunction(functionNode)) {
            throw new IllegalStateException("The 'indexes' dataset function may only be used within a dataset context.");
        }
        return functionNode;
    }

    private static Boolean isIndexesFunction(FunctionNode functionNode) {
        // Exact, case-sensitive name match.
        return functionNode.getFunctionName().equals("indexes");
    }

    private static DatasetReference convertArgumentToDatasetReference(TypeNode argument, long argumentIndex) {
        // Literals, calls and other expressions are rejected; the position in the message is
        // one-based.
        if (!(argument instanceof FieldNode)) {
            throw new IllegalStateException(String.format(
                    "Argument %s at position %d is invalid. Valid arguments are SPL identifiers.",
                    argument.accept(new SplV2Formatter()),
                    argumentIndex + 1));
        }

        FieldNode fieldNode = (FieldNode) argument;
        List<String> pathItems = fieldNode.getNavigationPath();
        // A single path item is the module: mod.idx gives module mod and name idx, while a.b.c has
        // two path items and is rejected.
        if (pathItems.size() > 1) {
            throw new IllegalStateException(String.format(
                    "Module name '%s' is invalid. Only one component is allowed in module name.",
                    String.join(".", pathItems)));
        }

        if (fieldNode.isIndexed()) {
            throw new IllegalStateException("'indexed' is not a valid kind.");
        }
        // No path gives a null module, and the kind is always "index".
        return new DatasetReference("index", pathItems.size() == 1 ? pathItems.get(0) : null, fieldNode.getFieldName());
    }

}
