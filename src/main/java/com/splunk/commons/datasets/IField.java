package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * Defines a field used in a dataset.
 */
public interface IField {
    /**
     * Get the name of the field. This is how the field is referenced in SPL expressions.
     *
     * @return Field name.
     */
    @NotNull
    String getName();

    /**
     * Get the data type of a field.
     *
     * @return Data type of a field.
     */
    @NotNull
    DataType getDataType();

    /**
     * Get field description as JSON string.
     *
     * @return field JSON string.
     */
    JSONObject getJSON();
}
