/*
 * Keeps a name-to-PropertyValue map that refuses writes under reserved names and can be iterated
 * as Property pairs. The put, putAll, putIfAbsent, merge and add paths all run validateKey against
 * the reserved set. For that reason, constructors that record reserved names add them before
 * copying entries in. Iteration wraps each map entry into a Property, and getJsonObject serialises
 * through those wrappers. fromJsonObject goes the other way, trying Jackson first and falling back
 * to converting one key at a time.
 */
package com.splunk.commons.datasets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

@JsonIgnoreProperties("reservedNames")
public class Properties extends HashMap<String, PropertyValue> implements Iterable<Property> {

//------------------------------------------------------------------------------------------------
// public interface
//------------------------------------------------------------------------------------------------
    public Properties() { }

    /**
     * Copies both the reserved names and the entries; a null source leaves an empty bag with
     * nothing reserved.
     */
    public Properties(@Nullable final Properties properties) {
        if (properties != null) {
            reservedNames.addAll(properties.reservedNames);
            this.putAll(properties);
        }
    }

    public Properties(final String[] reserved, @Nullable final Properties properties) {
        this.reservedNames.addAll(Arrays.asList(reserved));
        if (properties != null) {
            this.reservedNames.addAll(properties.reservedNames);
            this.putAll(properties);
        }
    }

    /**
     * Reserved names here only filter which keys are copied and are not recorded, so later puts
     * under those names succeed. Each non-null value goes through PropertyValue.fromObject, which
     * can throw IllegalStateException, for example on an empty list. Null values are kept as null
     * entries.
     */
    public Properties(final String[] reserved, @Nullable final Map<String, Object> props) {
        List<String> reservedProps = Arrays.asList(reserved);
        if (null == props) {
            return;
        }
        for (final Map.Entry<String, Object> entry : props.entrySet()) {
            if (!reservedProps.contains(entry.getKey())) {
                final Object value = entry.getValue();
                if (value == null) {
                    this.put(entry.getKey(), null);
                } else {
                    this.put(entry.getKey(), PropertyValue.fromObject(value));
                }
            }
        }

    }

    public Properties(final Iterable<Property> properties) { this.addAll(properties); }

    public Properties(final String[] reserved, final Iterable<Property> properties) {
        this.reservedNames.addAll(Arrays.asList(reserved));
        this.addAll(properties);
    }

    /**
     * A null iterable is ignored. Otherwise properties are added in iteration order, and a
     * reserved name stops the loop with the earlier ones already stored.
     */
    public void addAll(@Nullable final Iterable<Property> properties) {
        if (properties == null) { return; }
        for (final Property property : properties) {
            this.add(property);
        }
    }

    /**
     * Add a named value to the property list.
     *
     * @param property the name-value pair that should be added to this property bag
     * @throws NullPointerException if the property is null
     * @throws IllegalStateException if the property name is reserved
     */
    public void add(@NotNull final Property property) {
        Preconditions.checkNotNull(property);
        validateKey(property.getName());
        // A property without a value is stored as a null entry, which getJsonObject later rejects
        // through Property.addToJsonObject.
        this.put(property.getName(), property.getValue().orElse(null));
    }

    /**
     * @param name the name of the property to find
     * @return the property with the given name, which can be an empty property,
     *         if no value was associated with the given name
     */
    @NotNull
    public Property getProperty(final String name) {
        // A missing name and a name mapped to null both give a Property with no value, so callers
        // can't tell them apart here.
        PropertyValue val = this.get(name);
        return new Property(name,val);
    }


    /**
     * @return an iterator over the properties inside of this bag
     */
    @Override
    @NotNull
    public Iterator<Property> iterator() {
        return new Iterator<Property> () {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            @NotNull
            public Property next() {
                Map.Entry<String, PropertyValue> entry = iterator.next();
                return new Property(entry.getKey(),entry.getValue());
            }

            // Created when the anonymous iterator is built, so each call to iterator() walks the
            // entry set afresh. remove is not overridden and keeps the Iterator default, which
            // throws UnsupportedOperationException.
            private final Iterator<Map.Entry<String,PropertyValue>> iterator = entrySet().iterator();
        };
    }

    /**
     * @return a JSONObject representation of the properties inside of this object,
     *         or a null JSONObject,
     *         in case it did not have any properties in it
     */
    @Nullable
    @JsonIgnore
    public JSONObject getJsonObject() {
        // An empty bag gives null rather than an empty JSONObject, and Property.addToJsonObject
        // passes this result straight into the enclosing JSON.
        if (this.size() == 0) {
            return null;
        }

        final JSONObject json = new JSONObject();
        this.addToJsonObject(json);
        return json;
    }

    private void addToJsonObject(@NotNull final JSONObject object) {
        for (final Property property : this) {
            property.addToJsonObject(object);
        }
    }

    @Override
    public PropertyValue put(final String key, final PropertyValue value)  {
        validateKey(key);
        return super.put(key, value);
    }

    @Override
    public void putAll(@NotNull final Map<? extends String, ? extends PropertyValue> m) {
        // Entries go one by one through this class's put so the reserved-name check applies to
        // each. A reserved key throws after the earlier entries were already stored.
        for (Entry<? extends String, ? extends PropertyValue> entry: m.entrySet()) {
            this.validateKey(entry.getKey());
            this.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public PropertyValue putIfAbsent(final String s, final PropertyValue value) {
        this.validateKey(s);
        return super.putIfAbsent(s, value);
    }

    @Override
    public PropertyValue merge(final String s, @NotNull final PropertyValue value,
                               @NotNull final BiFunction<? super PropertyValue, ? super PropertyValue,
                                       ? extends PropertyValue> remappingFunction) {
        this.validateKey(s);
        return super.merge(s, value, remappingFunction);
    }

    private void validateKey(final String key) {
        if (reservedNames.contains(key)) {
            throw new IllegalStateException(String.format("Property %1$s is reserved.", key));
        }
    }

    /**
     * props stays the empty instance created here unless readValue returns, so the fallback loop
     * starts from nothing even if Jackson failed partway.
     */
    public static Properties fromJsonObject(@NotNull final JSONObject object) {
       Properties props = new Properties();
        try {
            props = new ObjectMapper().readValue(object.toString(), Properties.class);
        }
        catch (@NotNull IllegalStateException | IOException ex) {
            // Fallback path: each value is converted on its own, and when PropertyValue.fromObject
            // rejects it, its toString text is stored as a STRING instead. Nested JSONObject and
            // JSONArray values are not Map or List instances, so they take that path and end up as
            // their JSON text.
            for (String key: object.keySet()) {
                Object value = object.get(key);
                try {
                    props.add(new Property(key,PropertyValue.fromObject(value)));
                }
                catch (IllegalStateException ex2) {
                    props.add(new Property(key, PropertyValue.fromObject(value.toString())));
                }

            }
        }
        return props;
    }

//------------------------------------------------------------------------------------------------
// details
//------------------------------------------------------------------------------------------------
    private final Collection<String> reservedNames = new HashSet<>();
}
