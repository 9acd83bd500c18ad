/*
 * String keys and kind names shared by the dataset code: attribute names used as JSON and query
 * keys, kind values, field and property names, and two fixed lists of kinds. DatasetFactory reads
 * KIND to choose a loader, and the resolver builds predicates on MODULE, NAME and KIND. The class
 * holds only constants.
 */
package com.splunk.commons.datasets;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DatasetConstants {

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private DatasetConstants() {
    }

    // attributes' names
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String DATA_TYPE = "dataType";
    public static final String PROPERTIES = "properties";
    public static final String CONSTRAINTS = "constraints";
    public static final String KIND = "kind";
    public static final String OWNER = "owner";
    public static final String CREATED = "created";
    public static final String MODIFIED = "modified";
    public static final String CREATED_BY = "createdBy";
    public static final String MODIFIED_BY = "modifiedBy";
    public static final String VERSION = "version";
    /**
     * Unlike the keys around it, this is an int value, not an attribute name.
     */
    public static final int FIRST_VERSION = 1;
    public static final String FIELDS = "fields";
    public static final String MODULE = "module";
    public static final String RESOURCE_NAME = "resourceName";
    // Concrete kinds
    public static final String KIND_CATALOG = "catalog";
    public static final String KIND_DATAMODEL = "datamodel";
    public static final String KIND_FEDERATED = "federated";
    public static final String KIND_FUNCTION = "function";
    public static final String KIND_IMPORT = "import";
    public static final String KIND_INDEX = "index";
    public static final String KIND_INPUTLOOKUP = "inputlookup";
    public static final String KIND_JOB = "job";
    public static final String KIND_KAFKA = "kafka";
    public static final String KIND_LOOKUP = "lookup";
    public static final String KIND_MEMORY = "memory";
    public static final String KIND_METRIC = "metric";
    public static final String KIND_METRICROLLUP = "metricrollup";
    public static final String KIND_PARTITIONED = "partitioned";
    public static final String KIND_SAVEDSEARCH = "savedsearch";
    public static final String KIND_SPLUNKD = "splunkd";
    public static final String KIND_SPLV1SINK = "splv1sink";
    public static final String KIND_SQL = "sql";
    public static final String KIND_TRANSIENT = "transient";
    /**
     * Used as the fallback kind. DatasetReference substitutes it for a null kind and leaves it out
     * of fully qualified names and JSON. The resolver skips kind matching for it.
     */
    public static final String KIND_UNKNOWN = "unknown";
    public static final String KIND_VIEW = "view";

    // Fields
    public static final String SEARCH_STRING = "search";
    public static final String PARTITIONS = "partitions";
    // Properties
    public static final String PROPERTY_SOURCEMODULE = "sourceModule";
    public static final String PROPERTY_SOURCENAME = "sourceName";
    public static final String PROPERTY_SPLV1 = "splv1";

    // supported kinds
    public static final List<String> SUPPORTED_BY_V1 = Collections.unmodifiableList(
            Arrays.asList(KIND_DATAMODEL, KIND_INPUTLOOKUP, KIND_LOOKUP, KIND_SAVEDSEARCH));
    /**
     * Both lists are wrapped as unmodifiable, so callers cannot add, remove or replace kinds at
     * runtime. KIND_LOOKUP appears in both lists.
     */
    public static final List<String> SUPPORTED_BY_SSC = Collections.unmodifiableList(
            Arrays.asList(KIND_INDEX, KIND_JOB, KIND_LOOKUP, KIND_METRIC, KIND_TRANSIENT, KIND_UNKNOWN, KIND_VIEW,
                    KIND_SPLV1SINK));
}
