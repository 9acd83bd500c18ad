/*
 * A dataset of a fixed streaming kind whose topic is the dataset name. When built without
 * properties it gets a default set of broker address, group id and string key/value serializer and
 * deserializer class names. validateProperties only needs the broker and group entries.
 */
package com.splunk.commons.datasets;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.Nullable;

public class KafkaDataset extends BaseDataset {
    private static final String KIND = "kafka";

    public KafkaDataset(ObjectId id, String module, String name, String owner, @Nullable Properties properties) {
        // Null properties are replaced by the defaults; supplied properties are used as given,
        // with no defaults merged in.
        super(id, module, name, KIND, owner, properties == null ? getDefaultProperties(): properties);
    }

    private static Properties getDefaultProperties() {
        Properties props = new Properties();
        props.add(new Property("bootstrap.servers", "localhost:9092"));
        props.add(new Property("group.id", "3"));
        props.add(new Property("key.serializer", "org.apache.kafka.common.serialization.StringSerializer"));
        props.add(new Property("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer"));
        props.add(new Property("value.serializer", "org.apache.kafka.common.serialization.StringSerializer"));
        props.add(new Property("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer"));

        return props;
    }

    @Override
    public boolean validateProperties() {
        // Only presence is checked, so a dataset lacking the serializer entries still validates.
        return getProperties().getProperty("bootstrap.servers") != null && getProperties().getProperty("group.id") != null;
    }

    @Nullable
    public String getTopic() {
        // The topic is not stored separately; renaming the dataset changes it.
        return getName();
    }
}
