/*
 * Rebuilds the events of an in-memory dataset as a makeresults pipeline. Each event is encoded as
 * a JSON string, and the strings are combined into one multivalue field. That field is expanded
 * into one result per event, renamed to _raw, and parsed back into fields with spath. The
 * from-command is then returned with its dataset replaced by a transient dataset that wraps this
 * command.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.MakeResultsCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.datasets.IMemoryDataset;
import com.splunk.commons.datasets.MemoryDataset;

import java.util.Collections;

import org.json.JSONObject;

public class MemoryFromCommandCompiler extends AbstractFromCommandCompiler {
    private static final FieldNode temporaryField = Expression.field("temp_multival");
    private static final FieldNode rawField = Expression.field("_raw");

    protected MemoryFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        IMemoryDataset memoryDataset = (IMemoryDataset) fromCommand.getDataset();
        // A count of 0 makes an empty dataset produce no results, while 1 gives the single seed
        // row that the eval and mvexpand below fan out into one row per event.
        CommandNode compiledCommand = new MakeResultsCommand(memoryDataset.getEvents().isEmpty() ? 0 : 1);
        // if we have at least one event then encode each event as JSON and expand them into separate results
        if (!memoryDataset.getEvents().isEmpty()) {
            TypeNode[] jsonNodes = memoryDataset.getEvents().stream()
                    .map(event -> {
                        JSONObject jsonObject = new JSONObject();
                        for (MemoryDataset.Event.Field field : event.getFields()) {
                            // Keys are field names, so if an event holds the same field name
                            // twice, the later put overwrites the earlier value.
                            jsonObject.put(field.getField().getFieldName(), field.getValue().getValue());
                        }
                        return Expression.string(jsonObject.toString());
                    })
                    .toArray(TypeNode[]::new);
            // A lone event's string is used directly, and mvappend is needed only for two or more
            // events; for example, three events give an mvappend of three strings, which mvexpand
            // turns into three rows.
            TypeNode evalExpression = (jsonNodes.length == 1) ? jsonNodes[0] : Function.mvappend(jsonNodes);
            // The order matters: mvexpand needs the field that eval creates, and spath reads _raw,
            // so the rename must come before it.
            compiledCommand = compiledCommand
                    .eval(temporaryField.getFieldName(), evalExpression)
                    .mvexpand(temporaryField.getFieldName())
                    .rename(Collections.singletonList(new RenameNode(temporaryField, rawField)))
                    .spath(rawField);
        }
        return fromCommand.with(fromCommand.getDataset().toTransient(compiledCommand));
    }
}
