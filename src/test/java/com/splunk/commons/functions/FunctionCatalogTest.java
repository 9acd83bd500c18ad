/*
 * Checks that FunctionCatalog.resolve picks an overload by name and argument count, accepts extra
 * arguments for a variadic function, and returns an empty Optional when nothing fits.
 */
package com.splunk.commons.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Resolving functions by name and arity. */
class FunctionCatalogTest {
  private final FunctionCatalog catalog = new FunctionCatalog();

  @Test
  void resolvesOverloadsByArityAndVariadicFunctionsBeyondTheirParameters() {
    assertEquals(2, catalog.resolve("mvindex", 2).get().getParameters().size());
    assertEquals(3, catalog.resolve("mvindex", 3).get().getParameters().size());
    FunctionInfo mvappend = catalog.resolve("mvappend", 5).get();
    assertEquals(FunctionParameterStyle.VARIABLE_LAST, mvappend.getParameterStyle());
    // mvindex has only two- and three-parameter forms, so four arguments match nothing.
    assertFalse(catalog.resolve("mvindex", 4).isPresent());
  }

  @Test
  void findsNothingForAnUnknownNameAndRejectsAnEmptyOne() {
    assertFalse(catalog.resolve("nosuch", 1).isPresent());
    // An unknown name gives an empty result, but an empty name is rejected outright.
    assertThrows(IllegalArgumentException.class, () -> catalog.resolve("", 1));
  }
}
