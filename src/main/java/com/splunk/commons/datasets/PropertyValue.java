/*
 * Holds one property value together with a DataType tag that fixes which typed getter may read it.
 * Typed constructors set the tag directly. The Object constructor, used by fromObject and by
 * Jackson through @JsonCreator, picks the tag from the runtime type and turns maps into Properties
 * recursively. Getters check the tag and throw IllegalStateException on a mismatch, and toString
 * dispatches on the same tag. fromString parses text into a STRING, NUMBER or BOOLEAN value.
 */
package com.splunk.commons.datasets;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PropertyValue  {
    /**
     * Jackson serialises a PropertyValue as this raw value alone, without the type tag. Reading it
     * back relies on the Object constructor to derive the tag again.
     */
    @JsonValue
    private final Object value;

    private final DataType type;


    public PropertyValue(final String value) {
        this.value = value;
        this.type = DataType.STRING;
    }

    public PropertyValue(final Long value) {
        this.value = value;
        this.type = DataType.NUMBER;
    }

    public PropertyValue(final Boolean value) {
        this.value = value;
        this.type = DataType.BOOLEAN;
    }

    /**
     * Copies the given bag, including its reserved names, into a new Properties; a null argument
     * yields an empty one.
     */
    public PropertyValue(final Properties value) {
        this.value = new Properties(new String[] {}, value);
        this.type = DataType.PROPERTIES;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public PropertyValue(final Map value) {
        // Each map value is converted through fromObject, so nested maps become PROPERTIES values.
        // An unsupported entry aborts the whole construction with IllegalStateException.
        this.value = new Properties(new String[] {}, value);
        this.type = DataType.PROPERTIES;
    }

    /**
     * This constructor will do a best-guess effort to take the object or serialize it into the expected object
     * in this implementation
     * @param value the object to do serialization on
     * @throws IllegalStateException if the serialization was not possible
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @JsonCreator
    public PropertyValue(Object value) {
        boolean isString,isMap;

        // Any Number is narrowed with longValue, so Integer 7 becomes 7L and 3.7 becomes 3L; the
        // tag is always NUMBER.
        if (value instanceof Number) {
            this.value = ((Number) value).longValue();
            this.type = DataType.NUMBER;
        } else if (value instanceof Boolean) {
            this.value = value;
            this.type = DataType.BOOLEAN;
        } else if (value instanceof String) {
            this.value = value;
            this.type = DataType.STRING;
        } else if (value instanceof PropertyValue) {
            // Copies the wrapped value and tag by reference, so the new instance shares any list
            // or Properties with the source.
            this.value = ((PropertyValue) value).value;
            this.type = ((PropertyValue) value).type;
        } else if (value instanceof List) {
            List<?> valueList = (List) value;
            if (valueList.isEmpty()) {
                throw new IllegalStateException("List cannot be empty");
            }
            String errMsg = "Supported types are: [String, Properties] and all objects in the list " +
                    "have to be of the same type";

            // The first element decides the array kind; a null first element, or one that is
            // neither a String nor a Map, is rejected.
            Object lstObject = valueList.get(0);
            isString = lstObject instanceof String;
            isMap = lstObject instanceof Map;
            if (isString || isMap) {
                if (isString) {
                    this.type = DataType.STRING_ARRAY;
                } else {
                    this.type = DataType.OBJECT_ARRAY;
                }
            } else {
                throw new IllegalStateException(errMsg);
            }
            Class clazz = lstObject.getClass();
            // Every element must be an instance of the first element's own class, so ["a", 5]
            // fails. A list starting with a LinkedHashMap also rejects a plain HashMap later on,
            // while the reverse order passes.
            if(!valueList.stream().allMatch(clazz::isInstance)) {
                throw new IllegalStateException(errMsg);
            }
            if (isMap) {
                this.value = constructPropertiesList((List<Map>) valueList);
            }
            else {
                // String lists are kept as the same list object, not copied, so later changes to
                // the caller's list show through.
                this.value = valueList;
            }
        }
        else if (value instanceof Map) {
            this.value = new Properties(new String[] {}, (Map) value);
            this.type = DataType.PROPERTIES;
        }
        else {
            // Also reached for null, which matches none of the instanceof checks.
            throw new IllegalStateException("Trying to deserialize an unsupported property type: " + value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NotNull
    private List<Properties> constructPropertiesList(@NotNull final List<Map> mapLst) {
        final List<Properties> propslist = new ArrayList<>(mapLst.size());
        mapLst.forEach(item -> {propslist.add(new Properties(new String[] {}, item));});
        return propslist;
    }

    /**
     * @return the data type of the property value
     */
    public DataType getType() { return type; }

    /**
     * @return the string representation of the property value
     * @exception IllegalStateException  in case if the property is not a string
     */
    @NotNull
    public String getString() {
        // Each getter checks the tag, not the Java type, so a STRING value cannot be read as a
        // number even if its text is numeric.
        if (type == DataType.STRING) {
            return (String) value;
        }

        throw new IllegalStateException("Can't convert to String.");
    }

    /**
     * @return the numeric representation of the Property value
     * @exception IllegalStateException  in case if the property is not a number
     */
    @NotNull
    public Long getNumber() {
        if (type == DataType.NUMBER) {
            return (Long)value;
        }

        throw new IllegalStateException("Can't convert to Number.");
    }

    /**
     * @return the boolean representation of the Property value
     * @exception IllegalStateException  in case the property is not a boolean
     */
    @NotNull
    public Boolean getBoolean() {
        if (type == DataType.BOOLEAN) {
            return (Boolean)value;
        }

        throw new IllegalStateException("Can't convert to Boolean.");
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public List<String> getStringList() {
        if (type == DataType.STRING_ARRAY) {
            return (List<String>) value;
        }

        throw new IllegalStateException("Can't convert to String Array.");
    }

    @SuppressWarnings("unchecked")
    @NotNull
    public List<Properties> getObjectList() {
        if (type == DataType.OBJECT_ARRAY) {
            return (List<Properties>) value;
        }

        throw new IllegalStateException("Can't convert to Object Array.");
    }

    @NotNull
    public Properties getProperties() {
        if (type == DataType.PROPERTIES) {
            return (Properties)value;
        }

        throw new IllegalStateException("Can't convert to Properties.");
    }

    public Object getValue() {
        return value;
    }


    @Override
    public String toString() {
        switch (type) {

            case STRING:
                return getString();

            case NUMBER:
                return getNumber().toString();

            case BOOLEAN:
                return getBoolean().toString();

            case STRING_ARRAY:
                return getStringList().toString();

            case OBJECT_ARRAY:
                return getObjectList().toString();

            case PROPERTIES:
                return getProperties().toString();

            default:
                throw new IllegalStateException("Can't convert property value contents to string for type=" + type);
        }
    }


    /**
     * Same as the Object constructor, so null input throws IllegalStateException rather than
     * producing an empty value.
     */
    public static @NotNull PropertyValue fromObject(final Object value) {
       return new PropertyValue(value);
    }

    public static class StringConversionException extends Exception {
        private StringConversionException(final DataType typeToConvertTo, final String valueToConvert,
                                          @NotNull final String reason) {
            // An empty reason is left out of the message entirely.
            super("Failed to convert value=" + valueToConvert + " to type=" + typeToConvertTo
                             + (reason.isEmpty() ? "" : " reason=\"" + reason + '"'));
        }
    }

    /**
     * Null arguments fail with NullPointerException from Preconditions before the switch. Only
     * STRING, NUMBER and BOOLEAN are parsed, and any other tag throws StringConversionException.
     */
    public static @NotNull PropertyValue fromString(DataType type, String value)
            throws StringConversionException {
        type = Preconditions.checkNotNull(type);
        value = Preconditions.checkNotNull(value);

        switch (type) {

            case STRING:
                return new PropertyValue(value);

            case NUMBER:
                try {
                    // Long.valueOf accepts "42" and "-7" but rejects "4.2" and "", which become
                    // StringConversionException with the bad number format reason.
                    return new PropertyValue(Long.valueOf(value));
                } catch (final NumberFormatException ex) {
                    throw new StringConversionException(type, value, "bad number format");
                }

            case BOOLEAN:
                return parseBoolean(value);

            default: throw new StringConversionException(type, value,
                                                         "unsupported string-to-value conversion");
        }
    }



//------------------------------------------------------------------------------------------------
// implementation details
//------------------------------------------------------------------------------------------------
    // Parses "true" or "false", ignoring case
    private static @NotNull PropertyValue parseBoolean(String value)
            throws StringConversionException {

        value = Preconditions.checkNotNull(value);
        // Comparison is on the lower-cased text, so "TRUE" gives true. Text such as "yes" fails,
        // and the exception reports the lower-cased form.
        final String lowercase = value.toLowerCase();

        if (lowercase.equals("true")) {
            return new PropertyValue(true);
        }
        if (lowercase.equals("false")) {
            return new PropertyValue(false);
        }
        throw new StringConversionException(DataType.BOOLEAN, lowercase, "failed to parse");
    }
}
