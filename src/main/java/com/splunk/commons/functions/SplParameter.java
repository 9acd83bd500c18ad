/*
 * Runtime-retained marker for method parameters; isWildcardAllowed defaults to false, so wildcard
 * support must be opted into.
 */
package com.splunk.commons.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface SplParameter {
  boolean isWildcardAllowed() default false;

}
