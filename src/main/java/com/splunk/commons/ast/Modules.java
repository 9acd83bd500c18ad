/*
 * Module name constants: the empty default module, two separators, and three global module names
 * that isGloballyVisible recognizes by exact, case-sensitive match. Any other name, including the
 * default, is not globally visible.
 */
package com.splunk.commons.ast;

import org.jetbrains.annotations.NotNull;

public final class Modules {
  public static final String MODULE_DEFAULT = "";
  public static final String MODULE_SEPARATOR = ".";
  public static final String MODULE_SEPARATOR_INDEXES = "_____";

  // global modules
  public static final String CATALOG = "catalog";
  public static final String INGEST = "ingest";
  public static final String GEO = "geo";

  public static boolean isGloballyVisible(@NotNull String module) {
    return (module.equals(CATALOG) || module.equals(INGEST) || module.equals(GEO));
  }

  private Modules() {}
}
