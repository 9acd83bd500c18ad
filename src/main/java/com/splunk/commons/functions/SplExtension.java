package com.splunk.commons.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link SplExtension} represents a SPLv2 extension and is used to enumerate all of the commands,
 * scalar functions and aggregate functions that are contained with that extension.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface SplExtension {
}
