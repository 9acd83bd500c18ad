package com.splunk.commons.ast.matchers;

import java.io.Serializable;

/**
 * A matcher built once for a search leaf and applied to field values.
 */
public interface IMatcher extends Serializable {
    /**
     * Matchers that only match text, such as TermMatcher, do not support this; callers cast to the
     * concrete matcher instead.
     */
    default Boolean match(Object value) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not match arbitrary values.");
    }
}
