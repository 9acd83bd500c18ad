package com.splunk.commons;

import com.splunk.commons.datasets.ConstantField;
import com.splunk.commons.datasets.Fields;
import com.splunk.commons.datasets.IField;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a row that has fields with {@link Unknown#VALUE} values.
 *
 * <p>If the set of fields is empty, then the only field will be a wildcard field
 */
public class RepresentativeRow extends Row {

  public RepresentativeRow(@Nullable Collection<IField> fields) {
    // A null or empty field set gives a single "*" entry, so the row always has at least one
    // field.
    if (fields == null || fields.isEmpty()) {
      put("*", Unknown.VALUE);
    } else {
      for (IField field : fields) {
        // Constant fields keep their real value; every other field gets Unknown.VALUE.
        if (field instanceof ConstantField) {
          ConstantField constantField = (ConstantField) field;
          put(constantField.getName(), constantField.getValue());
        } else {
          put(field.getName(), Unknown.VALUE);
        }
      }
    }
  }

  public RepresentativeRow(@NotNull Fields fields) {
    this(fields.getFields());
  }

  public RepresentativeRow(@NotNull Properties properties) {
    // isEmpty ignores default properties, while propertyNames includes them. A Properties object
    // with only defaults therefore yields the "*" row.
    if (properties.isEmpty()) {
      put("*", Unknown.VALUE);
    } else {
      Enumeration<?> e = properties.propertyNames();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        put(key, properties.getProperty(key));
      }
    }
  }
}
