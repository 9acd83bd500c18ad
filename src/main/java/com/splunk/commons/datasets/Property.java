package com.splunk.commons.datasets;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Name/value pair. A null value means "no value", and every getter then returns an empty Optional.
 */
public class Property {

//------------------------------------------------------------------------------------------------
// public interface
//------------------------------------------------------------------------------------------------
    public Property(final String name, final PropertyValue value) {
        this.name = name;
        this.value = value;
    }

    public Property(final String name, final String value) {
        this.name = name;
        this.value = value == null ? null : new PropertyValue(value);
    }

    public Property(final String name, final Boolean value) {
        this.name = name;
        this.value = value == null ? null : new PropertyValue(value);
    }

    public Property(final String name, final Long value) {
        this.name = name;
        this.value = value == null ? null : new PropertyValue(value);
    }

    public String getName() { return name; }

    /**
     * @return The value of the property, or an empty optional,
     *         if no value is associated with the property
     */
    public Optional<PropertyValue> getValue() {return Optional.ofNullable(value); }

    /**
     * @return the data type of the property value if a value is associated with the property
     */
    public Optional<DataType> getType() {
        if( value == null) return Optional.empty();
        else return Optional.of(value.getType());
    }

    /**
     * @return the string representation of the property value if
     *         a value is associated with the property
     */
    public Optional<String> getString() {
        if( value == null) return Optional.empty();
        else return Optional.of(value.getString());
    }

    /**
     * @return the numeric representation of the Property value if
     *         a value is associated with the property
     */
    public Optional<Long> getNumber() {
        if( value == null) return Optional.empty();
        else return Optional.of(value.getNumber());
    }

    /**
     * @return the boolean representation of the Property value if
     *         a value is associated with the property
     */
    public Optional<Boolean> getBoolean() {
        if( value == null) return Optional.empty();
        else return Optional.of(value.getBoolean());
    }

    /**
     * @return the string list representation of the Property value if
     *         a value is associated with the property
     */
    public Optional<List<String>> getStringList(){
        if(value == null) return Optional.empty();
        else return Optional.of(value.getStringList());
    }

    public Optional<List<Properties>> getObjectList(){
        if(value == null) return Optional.empty();
        else return Optional.of(value.getObjectList());
    }

    public Optional<Properties> getProperties() {
        if(value == null) return Optional.empty();
        else return Optional.of(value.getProperties());
    }

    /**
     * Adds the property to a json object
     * @param json the json object the property is written into
     */
    public void addToJsonObject(@NotNull final JSONObject json) {
        // A property with no value cannot be written, so this throws instead of leaving the key
        // out.
        if (value == null) {
            throw new IllegalStateException("Attempting to serialize null " + "property=" + name + '"');
        }

        // The value is non-null here, so the type is always present. The typed getters below match
        // it.
        switch (getType().orElse(DataType.UNKNOWN)) {

            case NUMBER:
                json.put(name, getNumber().get());
                break;

            case STRING:
                json.put(name, getString().get());
                break;

            case BOOLEAN:
                json.put(name, getBoolean().get());
                break;

            case STRING_ARRAY:
                // The cast to Collection selects JSONObject's Collection overload, so the list is
                // written as a JSON array.
                json.put(name, (Collection) getStringList().get());
                break;

            case OBJECT_ARRAY:
                final JSONArray jsonArray = new JSONArray();
                // An empty nested bag contributes null, because getJsonObject returns null when
                // there are no entries.
                getObjectList().get().forEach((Consumer<Properties>) item -> jsonArray.put(item.getJsonObject()));
                json.put(name, jsonArray);
                break;

            case PROPERTIES:
                // An empty nested bag gives null. JSONObject.put with a null value removes the
                // key, so the property is omitted.
                json.put(name, getProperties().get().getJsonObject());
                break;

            default:
                throw new IllegalStateException("Attempting to serialize unsupported " + "property '" + name + '\'');
        }
    }

    @NotNull
    @Override
    public String toString() { return "Property[name=\"" + name + "\" value=\"" + getValue().orElse(EMPTY_PROPERTY_VAL) + "\"]"; }

//------------------------------------------------------------------------------------------------
// details
//------------------------------------------------------------------------------------------------
    private final String name;
    private final PropertyValue value;
    private static final PropertyValue EMPTY_PROPERTY_VAL = new PropertyValue("");
}
