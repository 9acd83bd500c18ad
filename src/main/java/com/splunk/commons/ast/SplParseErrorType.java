/*
 * Enumerates SPL parse outcome codes, each pairing a numeric id with a description. isOK and
 * isUnknown compare ids rather than constants.
 */
package com.splunk.commons.ast;

import org.jetbrains.annotations.NotNull;

public enum SplParseErrorType {
  ERROR_UNKNOWN(-1, "Unknown"),
  ERROR_OK(0, "OK"),
  ERROR_SPL_LEX(1, "SPL lexing error"),
  ERROR_SPL_PARSE(2, "SPL parsing error"),
  ERROR_AST_GENERATE(11, "AST generating error"),
  ERROR_AST_EXPAND(12, "AST expanding error"),
  ERROR_FORMAT_SPL(21, "SPL formating error"),
  ERROR_FORMAT_JSON(22, "JSON formating error");

  private final int id;
  private final String description;

  SplParseErrorType(int id, String description) {
    this.id = id;
    this.description = description;
  }

  public int getId() {
    return id;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The ids are distinct across all constants, so only ERROR_OK has id 0.
   */
  public boolean isOK() {
    return id == ERROR_OK.id;
  }

  public boolean isUnknown() {
    return id == ERROR_UNKNOWN.id;
  }

  @NotNull
  @Override
  public String toString() {
    return "SplParseErrorType [id=" + id + ", description=" + description + ']';
  }
}
