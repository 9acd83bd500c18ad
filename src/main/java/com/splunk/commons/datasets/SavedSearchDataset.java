/*
 * Builds a dataset of kind "savedsearch" either from explicit fields or from JSON, and rejects it
 * unless its properties hold a string "search" entry.
 */
package com.splunk.commons.datasets;

import java.util.List;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class SavedSearchDataset extends BaseDataset {
    public SavedSearchDataset(ObjectId id, String module, String name, String owner, Properties properties) {
        this(id, module, name, owner, properties, null);
    }

    public SavedSearchDataset(ObjectId id, String module, String name, String owner, Properties properties,
                              List<IField> fields) {
        super(id, module, name, "savedsearch", owner, properties, fields);
        // Runs after the base constructor, as Java requires, and reads the properties back through
        // getProperties.
        if (!validateProperties())
            throw new IllegalArgumentException("SavedSearch dataset needs to have a search query defined");
    }

    private SavedSearchDataset(@NotNull final JSONObject jsonObject) {
        super(jsonObject);
        if (!validateProperties())
            throw new IllegalArgumentException("SavedSearch dataset needs to have a search query defined");
    }

    public static @NotNull SavedSearchDataset load(@NotNull final JSONObject jsonObject) {
        return new SavedSearchDataset(jsonObject);
    }

    @Override
    public boolean validateProperties() {
        return this.getSearchString() != null;
    }

    @Nullable
    private String getSearchString() {
        // A missing or null "search" entry gives null and fails validation. A non-string value
        // instead makes PropertyValue.getString throw IllegalStateException.
        return getProperties().getProperty("search").getString().orElse(null);
    }
}
