package com.splunk.commons.datasets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;

/**
 * Fields collection. It can be finalized only once.
 */
public class Fields implements Iterable<IField> {
    /**
     * Kept in insertion order. fieldOrdinalMap maps each name to its index here, and the two must
     * stay in step.
     */
    private final List<IField> fields = new ArrayList<>();
    private boolean finalized;
    private final HashMap<String, Integer> fieldOrdinalMap = new HashMap<>();

    public Fields() {
    }

    /**
     * Unlike the other non-empty constructors this one does not finalize, so more fields can be
     * added afterwards.
     */
    public Fields(@NotNull String[] fields) {
        for (String fieldName : fields)
            add(new BaseField(fieldName, DataType.STRING));
    }

    public Fields(@NotNull IField field) {
        add(field);
        finalize();
    }

    public Fields(@NotNull Iterable<IField> fields) {
        addAll(fields);
        finalize();
    }

    public Fields(IField[] fields) {
        addAll(Arrays.asList(fields));
        finalize();
    }

    /**
     * Mark the fields as final. The fields can be finalized only once.
     */
    public void finalize() {
        // A second call throws, whichever finalize overload is used.
        if (finalized)
            throw new RuntimeException("Dataset can only be finalized once.");
        finalized = true;
    }

    /**
     * Mark the fields as final. The fields can be finalized only once.
     */
    public void finalize(@NotNull Iterable<IField> fields) {
        // Checked up front so the call fails even for an empty iterable, before any field is
        // touched.
        if (finalized)
            throw new RuntimeException("Dataset can only be finalized once.");
        addAll(fields);
        finalize();
    }

    /**
     * Add multiple fields.
     *
     * @param fields Fields to add.
     */
    private void addAll(@NotNull Iterable<IField> fields) {
        for (IField field : fields) {
            add(field);
        }
    }

    /**
     * Add multiple fields.
     *
     * @param fields Fields to add.
     */
    public void addAll(@NotNull String[] fields) {
        for (String fieldName : fields)
            add(new BaseField(fieldName, DataType.STRING));
    }

    /**
     * Add field to the collection.
     *
     * @param field field to add.
     */
    public void add(@NotNull IField field) {
        if (finalized)
            throw new RuntimeException("Can't add to a finalized collection.");

        // Duplicate name: the new field replaces the old one at the old ordinal, after
        // BaseField.merge(original, field). Order follows first appearance, and size does not
        // grow.
        if (fieldOrdinalMap.containsKey(field.getName())) {
            final int idx = fieldOrdinalMap.get(field.getName());
            final IField original = fields.get(idx);
            BaseField.merge(original, field);
            fields.set(idx, field);
        } else {
            // The new field's ordinal is the size before it is appended: 0 for the first field, 1
            // for the second.
            fieldOrdinalMap.put(field.getName(), fields.size());
            fields.add(field);
        }
    }

    @Override
    @NotNull
    public Iterator<IField> iterator() {
        return fields.iterator();
    }

    public boolean isFinalized() {
        return finalized;
    }

    /**
     * @param fieldName Name of the field.
     * @return Ordinal for the field.
     */
    public int getOrdinal(String fieldName) {
        // Unknown names give -1, not an exception.
        if (fieldOrdinalMap.containsKey(fieldName))
            return fieldOrdinalMap.get(fieldName);
        return -1;
    }

    /**
     * @return Number of the fields.
     */
    public int size() {
        return fields.size();
    }

    /**
     * Get field by name.
     *
     * @param name Name of the field.
     * @return field or null.
     */
    @Nullable
    public IField getField(String name) {
        if (fieldOrdinalMap.containsKey(name))
            return fields.get(fieldOrdinalMap.get(name));
        return null;
    }

    /**
     * Get field by ordinal.
     *
     * @param ordinal ordinal of the field.
     * @return field or null.
     */
    @Nullable
    public IField getField(int ordinal) {
        // Ordinals outside 0..size-1 give null, not an exception.
        if (ordinal >= 0 && ordinal <= (fields.size() - 1)) {
            return fields.get(ordinal);
        }
        return null;
    }

    /**
     * Merges two set of fields into one set.
     *
     * @param left  A set of fields.
     * @param right A set of fields.
     * @return merged fields.
     */
    @NotNull
    public static Fields merge(@NotNull Iterable<IField> left, @NotNull Iterable<IField> right) {
        final Fields fields = new Fields();

        // Left goes in first, so a right field with the same name takes over the left field's
        // position.
        for (IField l : left) {
            fields.add(l);
        }
        for (IField r : right) {
            fields.add(r);
        }

        fields.finalize();

        return fields;
    }

    @NotNull
    public List<IField> getFields() {
        // Returns the backing list itself, not a copy.
        return fields;
    }

    @NotNull
    public JSONArray getJSONArray() {
        JSONArray array = new JSONArray();
        for (IField field : this) {
            array.put(field.getJSON());
        }
        return array;
    }

    @NotNull
    public static String[] getFieldNames(@NotNull Iterable<IField> fields) {
        ArrayList<String> names = new ArrayList<>();

        for (IField field : fields)
            names.add(field.getName());

        return names.toArray(new String[0]);
    }

    @NotNull
    public static Fields load(@Nullable JSONArray jArray) {
        // Null input gives an empty collection that is not finalized.
        if (null == jArray)
            return new Fields();

        final IField fields[] = new BaseField[jArray.length()];
        for (int i = 0; i < fields.length; ++i) {
            fields[i] = BaseField.load(jArray.getJSONObject(i));
        }
        // Goes through the array constructor, so the result is finalized and duplicate names in
        // the JSON are merged.
        return new Fields(fields);
    }

    @NotNull
    public static JSONArray getJSON(@Nullable Iterable<IField> fields) {
        final JSONArray jsonArray = new JSONArray();

        // Null input gives an empty array.
        if (fields != null) {
            for (IField field : fields) {
                jsonArray.put(field.getJSON());
            }
        }
        return jsonArray;
    }
}
