package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.IPredicate;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Partitions implements Iterable<Partition> {

//------------------------------------------------------------------------------------------------
// public interface
//------------------------------------------------------------------------------------------------
    // Returns the array of partitions
    @NotNull
    public abstract Partition[] toArray();

    /**
     * Create a list of partitions which is a subset of the current object
     *
     * @param predicate    The predicate used to pick the partitions
     * @return             The partial list of eligible partitions
     *
     * Uses {@link Partition#canEliminate(IPredicate)} to guide the process.
     * Only those partitions will be used, for which canEliminate returns false.
     */
    @NotNull
    public Partitions filter(IPredicate predicate) {
        // The result is built in a fresh, still-open collection of the same kind, so it can be
        // filled here and then closed.
        final Partitions partial = newExtendable();
        for (Partition p : this) {
            if (!p.canEliminate(predicate)) {
                partial.add(p);
            }
        }
        // After closing, any further add() on the result throws IllegalStateException.
        partial.close();
        return partial;
    }

    /**
     * Only the "partitions" array form is understood. An empty array gives an empty
     * StaticPartitions, and any other shape throws.
     */
    public static @NotNull Partitions load(final @NotNull JSONObject owner) {
        if (owner.has("partitions")) {
            final ArrayList<Partition> partitions = new ArrayList<>();
            final JSONArray array = owner.getJSONArray("partitions");
            for (int i = 0; i < array.length(); ++i) {
                partitions.add(Partition.load(array.getJSONObject(i)));
            }
            return new StaticPartitions(partitions);
        }
        throw new RuntimeException("Unexpected type of partitioning encountered.");
    }

//------------------------------------------------------------------------------------------------
// implementation details
//------------------------------------------------------------------------------------------------

    // Adds an additional partition to the collection.
    void add(Partition partition) {
        // Once close() has run, the collection is fixed. Subclasses add their initial contents
        // before closing.
        if (closed) {
            throw new IllegalStateException("Partitions is locked, and can not be extended.");
        }
        extend(partition);
    }

    void close() { closed = true; }

    public boolean isClosed() { return closed; }

    protected abstract void extend(Partition partition);

    @NotNull protected abstract Partitions newExtendable();

    private boolean closed;
}
