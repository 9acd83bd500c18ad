package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.Command;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.commands.FieldsAndProperties;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A dataset whose content is the union of its partitions' datasets. expand builds a command per
 * partition, appends an eval for each constant constraint and then returns a placeholder, the
 * single command or a union depending on the partition count. Serialization writes partitions into
 * the properties object only for static partitioning; load reads them back from the same place.
 */
public class PartitionedDataset extends BaseDataset {
    private final Partitions partitions;

    public PartitionedDataset(ObjectId id, String module, String name, String owner, Properties properties, Partitions partitions) {
        super(id, module, name, "partitioned", owner, properties);
        this.partitions = partitions;
    }

    public CommandNode expand() {
        final Partition[] partitions = this.partitions.toArray();
        final List<CommandNode> sources = new ArrayList<>();
        for (Partition p : partitions) {
            CommandNode source = Command.from(p.getDataset());
            if (p.getConstraints() != null) {
                for (IField field : p.getConstraints()) {
                    if (field instanceof ConstantField) {
                        ConstantField cf = (ConstantField) field;
                        Object value = cf.getValue();
                        // Only String and Integer constants are supported; e.g. region="us"
                        // appends eval region="us" so every row from that source carries its
                        // partition value.
                        if (value instanceof String) {
                            source = source.eval(cf.getName(), Expression.string((String) value));
                        } else if (value instanceof Integer) {
                            source = source.eval(cf.getName(), Expression.number((Integer) value));
                        } else {
                            throw new UnsupportedOperationException("Unsupported constant value.");
                        }
                    } else {
                        throw new UnsupportedOperationException("Can't handle non ConstantColumns.");
                    }
                }
            }
            sources.add(source);
        }
        // No partitions gives a placeholder UNKNOWN command named "NULL"; a single source is
        // returned without a union wrapper.
        if (sources.isEmpty()) {
            return new UnknownCommand("NULL", "", CommandType.UNKNOWN, new FieldsAndProperties().toList());
        } else if (sources.size() == 1) {
            return sources.get(0);
        } else {
            return Command.union(sources);
        }
    }

    public Partitions getPartitions() {
        return partitions;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject jsonObject = super.getJSON();
        // Relies on the base JSON containing a properties object; partitions are written into it
        // rather than at the top level.
        JSONObject jsonProps = jsonObject.getJSONObject("properties");

        if (partitions instanceof StaticPartitions) {
            jsonProps.put("partitions", ((StaticPartitions) partitions).getJSONArray());
            return jsonObject;
        } else {
            throw new RuntimeException("Serialization of Partitioning is not supported.");
        }
    }

    private PartitionedDataset(@NotNull JSONObject jsonObject, Partitions partitions) {
        super(jsonObject);
        this.partitions = partitions;
    }

    @NotNull
    public static PartitionedDataset load(@NotNull JSONObject jsonObject) {
        // Partitions are read from the properties object, mirroring where getJSON writes them.
        final Partitions partitions = Partitions.load(jsonObject.getJSONObject("properties"));
        return new PartitionedDataset(jsonObject, partitions);
    }
}
