/*
 * Holds one row of named field values in a LinkedHashMap, so field order follows first insertion
 * and a repeated put replaces the value in place. The put and get methods are also registered as
 * helper scalar functions. The two string forms print comma-separated values alone or as
 * name=value pairs.
 */
package com.splunk.commons;

import com.splunk.commons.functions.SplScalarFunction;
import com.splunk.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Row {

  private final LinkedHashMap<String, Object> dataMap = new LinkedHashMap<>();

  public Row() {}

  /**
   * Entries are copied one by one, so later changes to the passed map do not affect this row.
   */
  public Row(@NotNull Map<String, Object> dataMap) {
    for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
      String key = entry.getKey();
      Object val = entry.getValue();
      this.dataMap.put(key, val);
    }
  }

  @NotNull
  public LinkedHashMap<String, Object> getDataMap() {
    // Returns the live map rather than a copy, so changes made through it change this row.
    return dataMap;
  }

  @SplScalarFunction(alias = "_setFieldValue", isHelper = true)
  public void put(String field, Object value) {
    dataMap.put(field, value);
  }

  @SplScalarFunction(alias = "_getFieldValue", isHelper = true)
  @Nullable
  public Object get(String field) {
    // A field mapped to null and an absent field both give null; containsKey tells them apart.
    if (dataMap.containsKey(field)) {
      return dataMap.get(field);
    }

    return null;
  }

  @NotNull
  public Set<String> getFieldNames() {
    return dataMap.keySet();
  }

  public boolean containsKey(String field) {
    return dataMap.containsKey(field);
  }

  @NotNull
  @Override
  public String toString() {
    return getValuesString();
  }

  @NotNull
  private String getValuesString() {
    Collection<String> values = new ArrayList<>();
    for (Object stringObjectEntryVal : dataMap.values()) {
      // A null value is printed as "null", as getNameValuePairsString does.
      values.add(String.valueOf(stringObjectEntryVal));
    }

    return StringUtils.commaSeparate(values);
  }

  @NotNull
  public String getNameValuePairsString() {
    Collection<String> values = new ArrayList<>();
    for (Map.Entry<String, Object> stringObjectEntry : dataMap.entrySet()) {
      values.add(stringObjectEntry.getKey() + '=' + stringObjectEntry.getValue());
    }

    return StringUtils.commaSeparate(values);
  }

  public int size() {
    return dataMap.size();
  }
}
