/*
 * Contract for a resolved dataset definition: id, names, kind, module, owner, audit timestamps,
 * version, fields, properties and JSON form. Default methods derive names: the physical name joins
 * module and name, and the logical name prefers an imported name. Natural ordering compares
 * physical names, which DatasetReference uses to sort its bound infos. The imported-name setter
 * and metadata-catalog accessors throw IllegalStateException unless an implementation overrides
 * them.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.MetadataCatalog;

import java.sql.Timestamp;
import java.util.List;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * SPLP dataset definition
 */
public interface IDatasetInfo extends Comparable<IDatasetInfo> {

    @NotNull ObjectId getId();

    @NotNull String getName();

    @NotNull String getQualifiedName();

    @NotNull String getKind();

    @NotNull String getModule();

    @NotNull String getOwner();

    Timestamp getCreated();

    Timestamp getModified();

    String getCreatedBy();

    String getModifiedBy();

    Integer getVersion();

    List<IField> getFields();

    Properties getProperties();

    JSONObject getJSON();

    @NotNull
    default String getPhysicalName() {
        // With module "main" and name "web", index and metric kinds give "main_____web" and other
        // kinds give "main.web". An empty module gives "web".
        return getModule().equals("") ?
                getName()
                : String.format("%s%s%s", getModule(),
                    (getKind().equals(DatasetConstants.KIND_INDEX) || getKind().equals(DatasetConstants.KIND_METRIC)) ? "_____" : ".",
                    getName());
    }

    @NotNull
    default String getLogicalName() {
        // The default getImportedName returns null, so the logical name equals getName unless an
        // implementation overrides it.
        return (getImportedName() != null) ? getImportedName() : getName();
    }

    @Nullable
    default String getImportedName() {
        return null;
    }

    default void setImportedName(String importedName) {
        throw new IllegalStateException("setImportedName is not implemented!");
    }

    default MetadataCatalog getMetadataCatalog() {
        throw new IllegalStateException("getMetadataCatalog is not implemented!");
    }

    default void setMetadataCatalog(MetadataCatalog metadataCatalog) {
        throw new IllegalStateException("setMetadataCatalog is not implemented!");
    }

    /**
     * Compares physical names. Ignores kind and owner.
     *
     * @param o the object to be compared.
     * @return 0 if equal; negative if less than o, positive if greater than o
     */
    default int compareTo(@NotNull IDatasetInfo o) {
        // Kind and owner are ignored, so an index and a lookup with the same physical name compare
        // as 0.
        return getPhysicalName().compareTo(o.getPhysicalName());
    }
}
