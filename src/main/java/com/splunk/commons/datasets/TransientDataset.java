/*
 * Wraps a command node as a dataset, passing "transient" to the base class. Visitors are
 * dispatched on the dataset itself, and traversal descends only into the source command. Rewriting
 * rebuilds the wrapper only when the rewriter returns a different node.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class TransientDataset extends AbstractDataset implements ITransientDataset  {

    public TransientDataset(@NotNull final CommandNode source) {
        super("transient");
        Preconditions.checkNotNull(source);
        this.source = source;
    }

    //--------------------------------------------------------------------------
    // ITransientDataset implementation
    //--------------------------------------------------------------------------
    @Override
    @NotNull
    public CommandNode getSource() { return source; }

    //--------------------------------------------------------------------------
    // visiting and rewriting
    //--------------------------------------------------------------------------
    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) { return visitor.visit(this); }

    @Override
    public void traverse(TreeTraverser treeTraverser) { source.accept(treeTraverser);  }

    @Override
    @NotNull
    public Node rewrite(final TreeRewriter treeRewriter) {
        final Node newNode = source.accept(treeRewriter);
        // The comparison is by identity, so an unchanged source returns this same instance. A
        // rewritten source that is already a dataset replaces this node outright. Any other result
        // is cast to CommandNode, so a rewriter returning another node type throws
        // ClassCastException.
        if (newNode != source) {
            if (newNode instanceof AbstractDataset) {
                return newNode;
            }
            else {
                final CommandNode newSource = (CommandNode)newNode;
                return new TransientDataset(newSource);
            }
        }
        else {
            return this;
        }
    }

//--------------------------------------------------------------------------
// details
//--------------------------------------------------------------------------

    @NotNull
    private final CommandNode source;
}
