/*
 * Represents a datamodel command as an event-producing tree node built without a source node, from
 * a datamodel name, an object name, a search mode, a field list and an optional SPL string. The
 * constructor checks its inputs and derives a Dataset named from the two names. It stores the
 * other values as given, except that the list is wrapped read-only and a null SPL is replaced.
 * Visitors are dispatched through accept, while traverse visits the inherited node data first and
 * then the dataset.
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
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class DatamodelCommand extends CommandNode {

    @Getter
    @NotNull
    private final Dataset dataset;
    @Getter
    private final String datamodelName;
    @Getter
    private final String objectName;
    @Getter
    private final DatamodelSearchMode mode;

    @Getter
    @NotNull
    private final List<String> fieldNames;

    @Getter
    @NotNull
    private final String spl;

    public DatamodelCommand(String datamodelName, String objectName, DatamodelSearchMode mode,
                            @NotNull List<String> fieldNames, @Nullable String spl) {
        super("datamodel", CommandType.SP_EVENTS, new FieldsAndProperties().datamodel(fieldNames).toList());

        MorePreconditions.checkNotEmpty(datamodelName);
        MorePreconditions.checkNotEmpty(objectName);
        MorePreconditions.checkCollectionItemsNotNull(fieldNames);
        // Only SEARCH and FLATTENED_SEARCH pass this check. ACCELERATION_SEARCH, METADATA and a
        // null mode all fail both comparisons and throw IllegalArgumentException.
        if (mode != DatamodelSearchMode.SEARCH && mode != DatamodelSearchMode.FLATTENED_SEARCH) {
            throw new IllegalArgumentException();
        }
        // For datamodel "Web" and object "Requests" the dataset name becomes "Web.Requests".
        this.dataset = new Dataset("datamodel", datamodelName + '.' + objectName);
        this.datamodelName = datamodelName;
        this.objectName = objectName;
        this.fieldNames = Collections.unmodifiableList(fieldNames);
        this.mode = mode;
        // A null SPL is stored as an empty string, so the not-null getter never returns null.
        this.spl = spl == null ? "" : spl;
    }

    /**
     * This shorthand selects every field through the single-element list ["*"] and passes no SPL.
     * The second argument is used as the object name.
     */
    public DatamodelCommand(String datamodelName, String datasetName, DatamodelSearchMode mode) {
        this(datamodelName, datasetName, mode, Collections.singletonList("*"), null);
    }

    public enum DatamodelSearchMode {
        SEARCH,
        FLATTENED_SEARCH,
        ACCELERATION_SEARCH,
        METADATA;

        /**
         * Each mode maps to a lowercase keyword: "search" or "flat". METADATA yields an empty
         * string, and ACCELERATION_SEARCH throws UnsupportedOperationException instead of
         * returning text.
         */
        @Override
        @NotNull
        public String toString() {
            switch(this) {
                case SEARCH:
                    return "search";
                case FLATTENED_SEARCH:
                    return "flat";
                case ACCELERATION_SEARCH:
                    throw new UnsupportedOperationException();
                case METADATA:
                    return "";
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        // The dataset is visited after the inherited traversal, so a traverser reaches it last.
        dataset.accept(treeTraverser);
    }
}
