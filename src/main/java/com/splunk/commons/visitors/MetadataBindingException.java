/*
 * Unchecked exception the metadata binder throws when a dataset reference or an import cannot be
 * resolved.
 */
package com.splunk.commons.visitors;

public class MetadataBindingException extends RuntimeException {
    public MetadataBindingException(String message) {
        super(message);
    }
}
