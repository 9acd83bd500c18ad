/*
 * Wraps another dataset with an alias and forwards the reference, view, transient and memory
 * interface calls to it. Each forwarding method checks that the wrapped dataset implements the
 * matching interface and throws ClassCastException if it does not, so callers must know what the
 * inner dataset is. Rewriting and transient conversion rebuild the wrapper so that the alias
 * survives, and aliases never nest.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class AliasedDataset extends AbstractDataset
    implements IDatasetReference, ITransientDataset, IMemoryDataset, IViewDataset {
    private final AbstractDataset dataset;
    private final String alias;

    public AliasedDataset(@NotNull final AbstractDataset dataset, final String alias) {
        // The wrapper takes the kind of the inner dataset, so kind-based support checks give the
        // same answer for the aliased and unaliased forms.
        super(Preconditions.checkNotNull(dataset.getKind()));
        // Nesting is refused: wrapping an AliasedDataset throws IllegalArgumentException, which
        // keeps a single alias layer.
        Preconditions.checkArgument(!(dataset instanceof AliasedDataset));
        MorePreconditions.checkNotEmpty(alias);
        this.dataset = dataset;
        this.alias = alias;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Node rewrite(final TreeRewriter treeRewriter) {
        // The unchanged check compares by identity. If the rewriter returns the same inner
        // dataset, this instance is returned and untouched trees keep their nodes; otherwise a new
        // wrapper with the same alias is built.
        final AbstractDataset newDataset = (AbstractDataset)dataset.accept(treeRewriter);
        if (newDataset != dataset) {
            return new AliasedDataset(newDataset, alias);
        }
        return this;
    }

    @Override
    public void traverse(final TreeTraverser treeTraverser) {
        // This node is visited through the superclass before the traversal descends into the
        // wrapped dataset.
        super.traverse(treeTraverser);
        dataset.traverse(treeTraverser);
    }

    @Override
    public List<IDatasetInfo> getDatasetInfos() {
        if (dataset instanceof IDatasetReference) {
            return ((IDatasetReference)dataset).getDatasetInfos();
        }
        throw new ClassCastException();
    }

    @Override
    public String getModuleQualifiedName() {
        if (dataset instanceof IDatasetReference) {
            return ((IDatasetReference)dataset).getModuleQualifiedName();
        }
        throw new ClassCastException();
    }

    @Override
    public String getName() {
        if (dataset instanceof IDatasetReference) {
            return ((IDatasetReference)dataset).getName();
        }
        throw new ClassCastException();
    }

    @Override
    public boolean isBound() {
        if (dataset instanceof IDatasetReference) {
            return ((IDatasetReference)dataset).isBound();
        }
        throw new ClassCastException();
    }

    @NotNull
    @Override
    public CommandNode getBody() {
        if (dataset instanceof IViewDataset) {
            return ((IViewDataset)dataset).getBody();
        }
        throw new ClassCastException();
    }

    @NotNull
    @Override
    public CommandNode getSource() {
        if (dataset instanceof ITransientDataset) {
            return ((ITransientDataset)dataset).getSource();
        }
        throw new ClassCastException();
    }

    @NotNull
    @Override
    public List<MemoryDataset.Event> getEvents() {
        if (dataset instanceof IMemoryDataset) {
            return ((IMemoryDataset)dataset).getEvents();
        }
        throw new ClassCastException();
    }

    @Override
    public boolean isComposable() {
        return dataset.isComposable();
    }

    @Override
    public AbstractDataset toTransient(final CommandNode commandNode) {
        // super.toTransient yields a plain TransientDataset, which is re-wrapped so that the alias
        // is kept. It is not an AliasedDataset, so the nesting check passes.
        return new AliasedDataset(super.toTransient(commandNode), alias);
    }
}
