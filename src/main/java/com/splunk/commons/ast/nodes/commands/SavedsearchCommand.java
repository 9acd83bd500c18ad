/*
 * Describes a generating savedsearch step that has no source command and names a saved search
 * through a Dataset of kind "savedsearch". Every constructor delegates to the four-argument one.
 * By default that leaves substitution enabled and the replacement list empty. Traversal visits the
 * base node and then the dataset, so a traverser reaches the saved search's dataset as well as the
 * command itself.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A command that retrieves saved search results.
 */
@ToString
@Getter
@EqualsAndHashCode(callSuper = true)
public class SavedsearchCommand extends CommandNode {
    /**
     * Substitution stays enabled unless a constructor is explicitly given true.
     */
    public static final boolean DEFAULT_NOSUBSTITUTION = false;

    @NotNull
    private final Dataset dataset;

    /**
     * Disables saved search variables substitution if true.
     */
    private final boolean nosubstitution;

    private final List<ReplacementNode> replacements;

    public SavedsearchCommand(@NotNull String savedsearchName) {
        this(savedsearchName, DEFAULT_NOSUBSTITUTION);
    }

    public SavedsearchCommand(@NotNull String savedsearchName, List<ReplacementNode> replacements) {
        this(savedsearchName, DEFAULT_NOSUBSTITUTION, replacements);
    }

    public SavedsearchCommand(@NotNull String savedsearchName, boolean nosubstitution) {
        this(savedsearchName, nosubstitution, Collections.emptyList());
    }

    public SavedsearchCommand(@NotNull String savedsearchName, boolean nosubstitution,
                              List<ReplacementNode> replacements) {
        // No source is passed, so this node starts a pipeline; its single field property covers
        // the wildcard name "*".
        super("savedsearch", CommandType.SP_STREAM,
                Collections.singletonList(new FieldProperties("*",
                        true, false, false, false)));
        // The name must be non-empty and every replacement non-null; the list itself is stored as
        // passed, not copied.
        MorePreconditions.checkNotEmpty(savedsearchName);
        MorePreconditions.checkCollectionItemsNotNull(replacements);
        // The saved search name lives only inside this dataset, which savedsearchName and traverse
        // both read.
        this.dataset = new Dataset("savedsearch", savedsearchName);
        this.nosubstitution = nosubstitution;
        this.replacements = replacements;
    }

    @NotNull
    public String savedsearchName() {
        // The name is read back from the dataset rather than kept in a separate field.
        return dataset.getName();
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        // Runs after the base traversal, so the dataset is visited last.
        dataset.accept(treeTraverser);
    }
}
