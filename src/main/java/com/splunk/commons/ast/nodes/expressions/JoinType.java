package com.splunk.commons.ast.nodes.expressions;

/**
 * Join kinds. The lower-cased name is the SPL type= value.
 */
public enum JoinType {
    INNER,
    LEFT,
    RIGHT,
    OUTER
}
