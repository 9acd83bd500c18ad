package com.splunk.commons.datasets;

import com.splunk.commons.Unknown;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A field with the same value in every row, such as a partition constraint. The value may be
 * Unknown.VALUE, written as "*".
 */
public class ConstantField extends BaseField {
    @NotNull
    private final Object value;

    public ConstantField(@NotNull final String name, @NotNull final DataType dataType, @NotNull final Object value) {
        super(name, dataType);
        this.value = value;
    }

    @NotNull
    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject getJSON() {
        final JSONObject jsonObject = super.getJSON();
        jsonObject.put("value", value == Unknown.VALUE ? "*" : value);
        return jsonObject;
    }
}
