package com.splunk.commons.ast;

import org.jetbrains.annotations.NotNull;

/**
 * The <code>SplParseException</code> class is a type of runtime exceptions that are thrown by the
 * SPL parser, and it extends the RuntimeException class. So, you do not need to handle it with
 * try-catch block.
 */
public class SplParseException extends RuntimeException {

  private SplParseError error;
  private String command;

  public SplParseException(String message) {
    super(message);
  }

  public SplParseException(String message, Throwable t) {
    super(message, t);
  }

  public SplParseException(String message, String command, SplParseError error) {
    super(message);
    this.command = command;
    this.error = error;
  }

  public String getCommand() {
    return command;
  }

  public void setCommand(String command) {
    this.command = command;
  }

  /**
   * When no error was set, a new SplParseError carrying the message is built on each call and not
   * stored. Changes made to it are therefore lost.
   */
  public SplParseError getError() {
    if (error == null) {
      SplParseError splParseError = new SplParseError();
      splParseError.setReason(this.getMessage());
      return splParseError;
    }
    return error;
  }

  public void setError(SplParseError error) {
    this.error = error;
  }

  @NotNull
  @Override
  public String toString() {
    // Prints the stored error, which may be null even though getError never returns null.
    return super.toString() + ", command=" + command + ", error=" + error;
  }
}
