/*
 * Holds a dataset's stored metadata and properties, converts it to and from JSON, and tests
 * partition elimination against its fields. The public constructors stamp the current instant, or
 * the given creation time, set both created-by and modified-by to the owner and set version 1. All
 * of them delegate to one private constructor that requires id, module, name, kind and owner to be
 * non-null. Besides the properties, the mutable state is the imported name, the metadata catalog
 * and two field lookup maps that start empty and that this class never fills itself.
 */
package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.MetadataCatalog;
import com.splunk.commons.RepresentativeRow;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.visitors.PredicateEvaluator;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

/**
 * A basic {@link IDatasetInfo} implementation that can be loaded from and saved to JSON.
 */
public class BaseDataset implements IDatasetInfo, IPartitionEliminator {
    // Names reserved for the dataset's own attributes
    public final static List<String> RESERVED = Collections.unmodifiableList(
            Arrays.asList("id", "name", "kind", "owner", "created", "modified",
                    "createdBy", "modifiedBy", "version", "fields", "module"));

    private final ObjectId id;
    private final String name;
    private final String kind;
    private final String module;
    private final String owner;
    private final Timestamp created;
    private final Timestamp modified;
    private final String createdBy;
    private final String modifiedBy;
    private final Integer version;
    private final Properties properties;
    /**
     * The getter hands out this live map, so whatever a caller puts in it is seen by every other
     * user of this instance.
     */
    private final Map<String, IField> fieldNameMap = new HashMap<>();
    private final Map<ObjectId, IField> fieldIdMap = new HashMap<>();
    /**
     * Can be null: the JSON constructor and the first two public constructors pass null.
     */
    private final List<IField> fields;
    private String importedName;
    private MetadataCatalog metadataCatalog;

    public BaseDataset(ObjectId id, String module, String name, String kind, String owner,
                       Properties properties) {
        this(id, module, name, kind, owner, Timestamp.from(Instant.now()),
                Timestamp.from(Instant.now()), owner, owner, 1, properties, null);
    }

    public BaseDataset(ObjectId id, String module, String name, String kind, String owner,
                       Timestamp created, Properties properties) {
        // The modification time is set equal to the given creation time, as for a dataset that has
        // never been edited.
        this(id, module, name, kind, owner, created, created, owner, owner, 1, properties, null);
    }

    public BaseDataset(ObjectId id, String module, String name, String kind, String owner,
                       Properties properties, List<IField> fields) {
        this(id, module, name, kind, owner, Timestamp.from(Instant.now()),
                Timestamp.from(Instant.now()), owner, owner, 1, properties, fields);
    }

    private BaseDataset(ObjectId id, String module, String name, String kind, String owner,
                        Timestamp created, Timestamp modified, String createdBy, String modifiedBy,
                        Integer version, Properties properties, List<IField> fields) {
        this.id = Preconditions.checkNotNull(id);
        this.module = Preconditions.checkNotNull(module);
        this.name = Preconditions.checkNotNull(name);
        this.kind = Preconditions.checkNotNull(kind);
        this.owner = Preconditions.checkNotNull(owner);
        this.created = created;
        this.modified = modified;
        this.createdBy = createdBy;
        this.modifiedBy = modifiedBy;
        this.version = version;
        this.properties = properties;
        this.fields = fields;
    }

    BaseDataset(@NotNull final JSONObject jsonObject) {
        // A missing id gets a freshly generated ObjectId, so loading the same id-less JSON twice
        // gives two different ids. Absent optional keys become null, and a stored version of -1 is
        // treated as absent and becomes null. Field definitions are not read from the JSON, so
        // fields is null after loading.
        this(jsonObject.opt("id") == null ? new ObjectId() : new ObjectId(jsonObject.getString("id")),
             jsonObject.getString("module"), jsonObject.getString("name"), jsonObject.getString("kind"),
             jsonObject.getString("owner"),
             jsonObject.opt("created") == null ? null : new Timestamp(jsonObject.getLong("created")),
             jsonObject.optString("modified", null) == null ? null : new Timestamp(jsonObject.getLong("modified")),
             jsonObject.optString("createdBy", null) == null ? null : jsonObject.getString("createdBy"),
             jsonObject.optString("modifiedBy", null) == null ? null : jsonObject.getString("modifiedBy"),
             jsonObject.optInt("version", -1) == -1 ? null : jsonObject.getInt("version"),
             jsonObject.optJSONObject("properties") == null ? null :
                     Properties.fromJsonObject(jsonObject.getJSONObject("properties")),
             null);
    }

    @NotNull
    @Override
    public String getModule() {
        return module;
    }

    @NotNull
    public static BaseDataset load(@NotNull final JSONObject jsonObject) {
        return new BaseDataset(jsonObject);
    }

    @NotNull
    @Override
    public ObjectId getId() {
        return id;
    }

    @NotNull
    @Override
    public String getName() {
        return name;
    }

    @NotNull
    @Override
    public String getQualifiedName() {
        StringBuilder qualifiedName = new StringBuilder();
        // The kind prefix is left out for the 'unknown' kind, and the module part for an empty
        // module. For example, kind 'index', module 'main' and name 'web' give 'index:main.web',
        // while kind 'unknown' with an empty module gives just 'web'.
        if (kind != null && !kind.equals("unknown")) {
            qualifiedName.append(kind).append(':');
        }
        if (module != null && !module.equals("")) {
            qualifiedName.append(module).append(".");
        }
        qualifiedName.append(name);
        return qualifiedName.toString();
    }

    @NotNull
    @Override
    public String getKind() {
        return kind;
    }

    @NotNull
    @Override
    public String getOwner() {
        return owner;
    }

    @Override
    public Timestamp getCreated() {
        return created;
    }

    @Override
    public Timestamp getModified() {
        return modified;
    }

    @Override
    public String getCreatedBy() {
        return createdBy;
    }

    @Override
    public String getModifiedBy() {
        return modifiedBy;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    @Override
    public List<IField> getFields() {
        return fields;
    }

    @NotNull
    public Map<String, IField> getFieldNameMap() {
        return fieldNameMap;
    }

    @NotNull
    public Map<ObjectId, IField> getFieldIdMap() {
        return fieldIdMap;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    public boolean validateProperties() {
        return true;
    }

    @Override
    public String getImportedName() {
        return importedName;
    }

    @Override
    public void setImportedName(String name) {
        importedName = name;
    }

    @Override
    public MetadataCatalog getMetadataCatalog() {
        return metadataCatalog;
    }

    @Override
    public void setMetadataCatalog(MetadataCatalog metadataCatalog) {
        this.metadataCatalog = metadataCatalog;
    }

    @Override
    public JSONObject getJSON() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id.toString());
        jsonObject.put("module", module);
        jsonObject.put("name", name);
        jsonObject.put("kind", kind);
        jsonObject.put("owner", owner);
        // The cast to Object gives both ternary branches the Object type, so the long time is
        // boxed. In org.json, putting a null value leaves the key out.
        jsonObject.put("created", created == null ? null : (Object) created.getTime());
        jsonObject.put("modified", modified == null ? null : (Object) modified.getTime());
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("version", version);
        jsonObject.put("fields", Fields.getJSON(fields));
        jsonObject.put("properties", properties.getJsonObject());
        return jsonObject;
    }

    /**
     * Changes the existing Properties instance in place rather than producing a new dataset.
     */
    public void updateDatasetProperties(Property newProperty) {
        this.properties.add(newProperty);
    }

    @Override
    public boolean canEliminate(IPredicate predicate) {
        final PredicateEvaluator evaluator = new PredicateEvaluator();
        evaluator.setPredicate(predicate);
        // The predicate is evaluated against a RepresentativeRow built from the field list. A
        // false result means no row of this dataset can match, so the dataset can be eliminated;
        // this is why the result is negated.
        return !evaluator.evaluate(new RepresentativeRow(fields));
    }

    @Override
    public String toString() {
        // Returns only the bare name, not the qualified name.
        return name;
    }
}
