/*
 * Runtime-retained marker annotation for types, such as JsonKeyValuePair; it declares no members.
 */
package com.splunk.commons.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface  SplParameterSet {
}
