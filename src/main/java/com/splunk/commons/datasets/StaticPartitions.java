/*
 * Backs Partitions with an in-memory list. The public constructors fill the list and then close
 * it, so later add calls throw. newExtendable instead hands Partitions.filter an open, empty
 * instance, which filter fills and then closes.
 */
package com.splunk.commons.datasets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class StaticPartitions extends Partitions{

    private StaticPartitions() { partitions = new ArrayList<>(); }

    public StaticPartitions(@NotNull final Partition[] array) {
        partitions = new ArrayList<>();
        for (Partition anArray : array) {
            // Goes through the checked add rather than extend, which works because the instance is
            // not closed until the loop ends.
            this.add(anArray);
        }
        this.close();
    }

    public StaticPartitions(@NotNull final java.util.List<Partition> partitions) {
        // Copies the list so later changes to the caller's list don't reach this instance.
        this.partitions = new ArrayList<>(partitions);
        this.close();
    }

    /**
     * @inheritDoc
     */
    @Override
    @NotNull
    public Partitions newExtendable() { return new StaticPartitions(); }

    @Override
    protected void extend(final Partition partition) {
        this.partitions.add(partition);
    }

    /**
     * @inheritDoc
     */
    @Override
    @NotNull
    public Iterator<Partition> iterator() {
        return this.partitions.iterator();
    }

    /**
     * @inheritDoc
     */
    @Override
    @NotNull
    public Partition[] toArray() {
        return partitions.toArray(new Partition[]{});
    }

    // Convert the Partitions to a json formatted representation
    @NotNull
    public JSONArray getJSONArray() {
        final JSONArray array = new JSONArray();
        for (Partition p : this) {
            array.put(p.getJSON());
        }
        return array;
    }

    public int size() { return partitions.size(); }

    @NotNull private final List<Partition> partitions;
}
