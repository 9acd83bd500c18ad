/*
 * Holds one piece of a parsed printf-style format: either a literal text run or a single
 * conversion with its flags, width, precision and specifier. SubFormats creates and fills these
 * while scanning a format string. Equality and hashing cover all eight fields, so two parsed
 * formats can be compared piece by piece.
 */
package com.splunk.commons.ast.nodes.expressions;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class SubFormatInfo implements Serializable {

  /**
   * This is the text of a literal piece, including the lone "%" produced from "%%". SubFormats
   * leaves it null for conversions.
   */
  private String literalStr;
  private Set<Character> flags;
  /**
   * This stays -1 when no digits were given. A width taken from an argument ("*") is marked by
   * hasArgWidth instead and leaves this at -1.
   */
  private int width;
  /**
   * -1 means no precision was given, while a "." with no digits after it sets this to 0.
   */
  private int precision;
  /**
   * This is the normalised specifier, e.g. 'i' is stored as 'd'. It stays null for literal pieces.
   */
  private Character conversionSpecifier;
  private boolean hasArgWidth;
  private boolean hasArgPrecision;
  /**
   * True for literal text runs and for "%%"; such pieces consume no argument.
   */
  private boolean isLiteral;

  public SubFormatInfo() {
    this.width = -1;
    this.precision = -1;
    this.conversionSpecifier = null;
    this.hasArgWidth = false;
    this.hasArgPrecision = false;
    // Flags start as an empty set rather than null, but setFlags can replace them with null.
    this.flags = new HashSet<>();
  }

  public void setIsLiteral(boolean isLiteral) {
    this.isLiteral = isLiteral;
  }

  public boolean getIsLiteral() {
    return isLiteral;
  }

  public void setLiteralStr(String literalStr) {
    this.literalStr = literalStr;
  }

  public String getLiteralStr() {
    return literalStr;
  }

  public void setFlags(Set<Character> flags) {
    this.flags = flags;
  }

  public Set<Character> getFlags() {
    return flags;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public int getPrecision() {
    return precision;
  }

  public void setConversionSpecifier(Character conversionSpecifier) {
    this.conversionSpecifier = conversionSpecifier;
  }

  public Character getConversionSpecifier() {
    return conversionSpecifier;
  }

  public void setHasArgWidth(boolean hasArgWidth) {
    this.hasArgWidth = hasArgWidth;
  }

  public boolean hasArgWidth() {
    return hasArgWidth;
  }

  public void setHasArgPrecision(boolean hasArgPrecision) {
    this.hasArgPrecision = hasArgPrecision;
  }

  public boolean hasArgPrecision() {
    return hasArgPrecision;
  }

  /**
   * Flags, literalStr and conversionSpecifier are compared null-aware: two nulls match, while one
   * null and one set value do not.
   */
  @Override
  public boolean equals(Object expectedSubFormatInfo) {
    if (!(expectedSubFormatInfo instanceof SubFormatInfo)) {
      return false;
    }
    SubFormatInfo expected = (SubFormatInfo) expectedSubFormatInfo;

    if (((flags == null && expected.flags != null) ||
        (flags != null && expected.flags == null) ||
        (flags != null && expected.flags != null && !flags.equals(expected.flags)))) {
      return false;
    }
    if (((literalStr == null && expected.literalStr != null) ||
        (literalStr != null && expected.literalStr == null) ||
        (literalStr != null && expected.literalStr != null && !literalStr
            .equals(expected.literalStr)))) {
      return false;
    }
    if (((conversionSpecifier == null && expected.conversionSpecifier != null) ||
        (conversionSpecifier != null && expected.conversionSpecifier == null) ||
        (conversionSpecifier != null && expected.conversionSpecifier != null
            && expected.conversionSpecifier != conversionSpecifier))) {
      return false;
    }
    if (width != expected.width || precision != expected.precision ||
        isLiteral != expected.isLiteral
            || hasArgWidth != expected.hasArgWidth || hasArgPrecision != expected.hasArgPrecision) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    return Objects
        .hash(flags, literalStr, width, precision, conversionSpecifier, hasArgWidth, hasArgPrecision,
            isLiteral);
  }
}
