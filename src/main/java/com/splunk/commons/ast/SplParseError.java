package com.splunk.commons.ast;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A structured parse or compile error. Line and position are 0 when the error has no place in the
 * SPL text.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SplParseError {
  private String spl;
  private SplParseErrorType type;
  private String reason;
  /** The command the error occurred in, if known. */
  private String command;
  private int line;
  private int position;
  /** The offending token, if known. */
  private String token;
}
