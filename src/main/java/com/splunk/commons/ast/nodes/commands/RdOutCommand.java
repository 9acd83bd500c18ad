/*
 * Models an rdout stream command that carries its source's results to a list of worker nodes, with
 * optional partition keys and a partition method. The constructors wrap both lists as unmodifiable
 * views. The string helpers render the workers, the key field names, the method and the worker
 * count as text. setSource rebuilds the node, and its two-argument form also swaps the worker
 * list. setRequiredFields ignores its argument.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Strings;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.search.HostPort;
import com.splunk.commons.util.RDPartition;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class RdOutCommand extends CommandNode {

    /**
     * Applied only by the constructor that takes hash keys but no partition method.
     */
    private static final RDPartition defaultPartitioner = RDPartition.Hash;

    @NotNull
    private final List<HostPort> dfsWorkerNodes;
    /**
     * Null when the node is built through the constructor that takes only a partition. In that
     * case getPartitionkeys returns null instead of a string.
     */
    private final List<IGroupBy> hashKeys;
    private final RDPartition partitionMethod;

    public RdOutCommand(CommandNode source, @NotNull final List<HostPort> dfsWorkerNodes, final List<IGroupBy> hashKeys, final RDPartition partitionType) {
        super(source, "rdout", CommandType.SP_STREAM, new FieldsAndProperties().toList());
        // unmodifiableList gives a read-only view, not a copy. A null worker list throws
        // NullPointerException here.
        this.dfsWorkerNodes = Collections.unmodifiableList(dfsWorkerNodes);
        // Null stays null, so "no keys" remains distinct from an empty key list.
        this.hashKeys = hashKeys == null ? null : Collections.unmodifiableList(hashKeys);
        this.partitionMethod = partitionType;
    }

    public RdOutCommand(CommandNode source, @NotNull final List<HostPort> dfsWorkerNodes, @NotNull final List<IGroupBy> hashKeys) {
        this(source, dfsWorkerNodes, hashKeys, defaultPartitioner);
    }

    public RdOutCommand(CommandNode source, @NotNull final List<HostPort> dfsWorkerNodes, final RDPartition partition) {
        this(source, dfsWorkerNodes, null, partition);
    }

    /*
        Field name of a partition key; empty for unsupported key types.
     */
    public String getFieldName(IGroupBy hashKey) {
        // Starts as "", so any key that is neither a FieldNode nor a BinNode yields an empty name,
        // which getPartitionkeys then filters out. For a BinNode, the name comes from the field it
        // bins.
        String fieldName = "";
        if (hashKey instanceof FieldNode) {
            fieldName = ((FieldNode) hashKey).getFieldName();

        } else if (hashKey instanceof BinNode) {
            fieldName = ((BinNode) hashKey).getField().getFieldName();
        }
        return fieldName;
    }

    /*
        Comma-separated list of the DFS worker nodes.
     */
    @NotNull
    public String getDFSWorkersAsString() {
        StringBuilder sb = new StringBuilder();
        // Adds a comma after every entry except the last, using HostPort's string form. Two
        // workers a and b give "a,b"; an empty list gives "".
        for (int i = 0; i < dfsWorkerNodes.size(); i++) {
            sb.append(dfsWorkerNodes.get(i));
            if (i != dfsWorkerNodes.size() - 1) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /*
        A comma-separated list of fields to partition on.
     */
    @Nullable
    public String getPartitionkeys(){
        // Returns null only when there are no keys at all. Keys that all map to empty names give
        // "" instead.
        if (hashKeys == null) return null;

        // Example: keys [FieldNode host, an unsupported IGroupBy, BinNode over _time] map to
        // "host", "" and "_time", and the empty name is dropped, giving "host,_time".
        return hashKeys.stream()
                .map(hashKey -> getFieldName(hashKey))
                .filter(hashKey -> !Strings.isNullOrEmpty(hashKey))
                .collect(Collectors.joining(","));
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode commandNode) {

        // Keeps the workers, keys and method, so only the source differs in the new node.
        return new RdOutCommand(commandNode, dfsWorkerNodes, hashKeys, partitionMethod);
    }

    @NotNull
    public CommandNode setSource(final CommandNode commandNode, @NotNull final List<HostPort> dfsHostPort) {
        // Same as setSource, but it also replaces the worker list, and the constructor wraps the
        // new list again.
        return new RdOutCommand(commandNode, dfsHostPort, hashKeys, partitionMethod);
    }

    @NotNull
    public List<HostPort> getDfsWorkerNodes() {
        return dfsWorkerNodes;
    }

    public String getPartitionMethodAsString() {

        String partition;
        // A null partitionMethod, which the partition-only constructor accepts, makes this switch
        // throw NullPointerException.
        switch (partitionMethod){
            case Hash:
                partition = "hash";
                break;
            case Range:
                partition = "range";
                break;
            case VirtualPartitioning:
                partition = "vpc";
                break;
            // Serial has no text form and throws, and so does any value not listed above.
            case Serial:
                throw new UnsupportedOperationException();
            default: throw new UnsupportedOperationException();
        }
        return partition;
    }

    @NotNull
    public String getNumberOfIntermediaries(){

         // Counts worker entries, duplicates included, and returns the count as text; three
         // workers give "3".
         return String.valueOf(dfsWorkerNodes.size());
    }

    public RDPartition getPartitionMethod() {
        return partitionMethod;
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {

    }

}
