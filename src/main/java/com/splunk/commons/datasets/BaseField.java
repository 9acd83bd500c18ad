/*
 * A named field with a data type, which is loaded from JSON and merged when two field lists
 * describe the same name. Loading yields a ConstantField when the JSON carries a value. Merging
 * prefers the constant side, keeps a shared type, or falls back to UNKNOWN when the types differ.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.Unknown;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class BaseField implements IField {
    @NotNull
    private final String name;
    @NotNull
    private final DataType dataType;

    public BaseField(@NotNull final String name, @NotNull final DataType dataType) {
        this.name = Preconditions.checkNotNull(name);
        this.dataType = Preconditions.checkNotNull(dataType);
    }

    /**
     * The type defaults to STRING when none is given.
     */
    public BaseField(@NotNull final String name) {
        this.name = Preconditions.checkNotNull(name);
        this.dataType = DataType.STRING;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public DataType getDataType() {
        return dataType;
    }

    @NotNull
    public static IField load(@NotNull final JSONObject jsonObject) {
        // The assert only runs when assertions are enabled; otherwise getString throws if name or
        // dataType is missing.
        assert(!jsonObject.isNull("name") && !jsonObject.isNull("dataType"));
        final String name = jsonObject.getString("name");
        final DataType dataType = DataType.fromString(jsonObject.getString("dataType"));
        Object value = jsonObject.opt("value");
        if (value == null) {
            return new BaseField(name, dataType);
        } else {
            // A value of '*' is replaced with Unknown.VALUE rather than kept as the literal
            // string.
            if (value.equals("*")) {
                value = Unknown.VALUE;
            }
            return new ConstantField(name, dataType, value);
        }
    }

    @Override
    public JSONObject getJSON() {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        // Only name and type are written, with the type as its one-letter code (for example 'N'
        // for NUMBER), which fromString reads back. A constant value is not written here.
        jsonObject.put("dataType", dataType.stringValue());
        return jsonObject;
    }

    @NotNull
    public static IField merge(@NotNull final IField left, @NotNull final IField right) {
        if (!left.getName().equals(right.getName())) {
            throw new IllegalArgumentException("Can't merge fields with different names.");
        }

        // The wildcard field '*' is returned unchanged, whatever the right side is.
        if (left.getName().equals("*")) {
            return left;
        }

        // A constant wins over a plain field. If both are constants, their values must be equal or
        // IllegalStateException is thrown, and then the left one is kept.
        if (left instanceof ConstantField) {
            if (right instanceof ConstantField) {
                final ConstantField l = (ConstantField) left;
                final ConstantField r = (ConstantField) right;
                if (!l.getValue().equals(r.getValue())) {
                    throw new IllegalStateException("Can't merge two fields that are both constants, until multi-value fields are supported.");
                }
            }
            return left;
        } else if (right instanceof ConstantField) {
            return right;
        }

        // Two plain fields with different types, for example NUMBER and STRING, merge into a new
        // field of the same name with UNKNOWN type.
        if (left.getDataType() != right.getDataType()) {
            return new BaseField(left.getName(), DataType.UNKNOWN);
        }

        return left;
    }
}
