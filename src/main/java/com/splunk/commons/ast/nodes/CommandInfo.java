/*
 * Builds an immutable description of a search command from a JSON object. The public constructor
 * reads the command name, the type and pipeline strings, optional raw text and an optional field
 * list. It maps the two strings to CommandType and hands everything to the private constructor,
 * which wraps the metadata in an unmodifiable list. The getters only read back these fields.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.commands.FieldProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data model for command info loaded from JSON.
 */
public class CommandInfo
{
    private final String command;
    private final CommandType pipeline;
    private final String raw;
    private final CommandType type;
    @NotNull private final List<FieldProperties> metadata;

    public CommandInfo(@NotNull JSONObject json)
    {
        // getString throws JSONException when command, type or pipeline is missing, while raw
        // falls back to an empty string and a missing fields_and_properties array yields an empty
        // metadata list.
        this(json.getString("command"), convertToCommandType(json.getString("type")), json.optString("raw", ""),
                convertToCommandType(json.getString("pipeline")), loadMetadata(json.optJSONArray("fields_and_properties")));
    }

    private CommandInfo(String command, CommandType type, String raw, CommandType pipeline, @NotNull List<FieldProperties> metadata)
    {
        this.command = command;
        this.type = type;
        this.raw = raw;
        this.pipeline = pipeline;
        this.metadata = Collections.unmodifiableList(metadata);
    }

    /**
     * Accepts both the enum names and lower-case aliases; for example "streaming" and "SP_STREAM"
     * both give SP_STREAM, while "SP_REPORT", "SP_STATEFUL" and "INTERNAL" have no alias. Any
     * other string, including a different letter case such as "Streaming", maps to UNKNOWN instead
     * of failing.
     */
    private static CommandType convertToCommandType(@NotNull String ct)
    {
        switch (ct)
        {
            case "SP_STREAM":
            case "streaming":
                return CommandType.SP_STREAM;
            case "SP_STREAMREPORT":
            case "reporting":
                return CommandType.SP_STREAMREPORT;
            case "SP_EVENTS":
            case "events":
                return CommandType.SP_EVENTS;
            case "SP_REPORT":
                return CommandType.SP_REPORT;
            case "SP_STATEFUL":
                return CommandType.SP_STATEFUL;
            case "INTERNAL":
                return CommandType.INTERNAL;
            default:
                return CommandType.UNKNOWN;
        }
    }

    /**
     * Each array element must be a JSON object, since getJSONObject throws otherwise; entries keep
     * their array order.
     */
    private static List<FieldProperties> loadMetadata(@Nullable JSONArray fieldAndProperties)
    {
        if (fieldAndProperties == null)
        {
            return Collections.emptyList();
        }

        List<FieldProperties> metadata = new ArrayList<>();
        for (int i = 0; i < fieldAndProperties.length(); i++)
        {
            JSONObject obj = fieldAndProperties.getJSONObject(i);
            metadata.add(loadMetadata(obj));
        }

        return metadata;
    }

    private static FieldProperties loadMetadata(@NotNull JSONObject fieldInfo)
    {
        String name = fieldInfo.getString("name");
        // Each flag is read from a key with a "get" prefix and defaults to false when the key is
        // absent.
        boolean modified = fieldInfo.optBoolean("getModified", false);
        boolean referenced = fieldInfo.optBoolean("getReferenced", false);
        boolean removed = fieldInfo.optBoolean("getRemoved", false);
        boolean filterable = fieldInfo.optBoolean("getFilterable", false);
        return new FieldProperties(name, modified, referenced, removed, filterable);
    }

    public String getCommand()
    {
        return command;
    }

    public CommandType getPipeline()
    {
        return pipeline;
    }

    public String getRaw()
    {
        return raw;
    }

    public CommandType getType()
    {
        return type;
    }

    @NotNull
    public List<FieldProperties> getMetadata()
    {
        return metadata;
    }
}
