package com.splunk.commons.ast.nodes.expressions;

/**
 * Type a sort key is compared as. The lower-cased name is the SPL conversion function, as in
 * num(size).
 */
public enum FieldType {
    AUTO,
    STR,
    IP,
    NUM
}
