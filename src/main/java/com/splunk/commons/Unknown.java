package com.splunk.commons;

/**
 * Stands for a field value that is not known, such as a field of a representative row. Any
 * comparison with it counts as satisfied. Compare it by identity.
 */
public enum Unknown {
    VALUE
}
