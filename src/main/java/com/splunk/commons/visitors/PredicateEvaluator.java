package com.splunk.commons.visitors;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.IPredicate;

/**
 * Evaluates a search or where predicate on a row. Whatever cannot be decided, such as a
 * comparison with Unknown.VALUE or a null, counts as a possible match.
 */
public class PredicateEvaluator {
    private IPredicate predicate;

    public void setPredicate(IPredicate predicate) {
        this.predicate = predicate;
    }

    /**
     * @return false only when the predicate cannot match the row
     */
    public boolean evaluate(Row row) {
        final ExpressionEvaluator evaluator = new ExpressionEvaluator();
        final Object result = evaluator.evaluate(evaluator.prepare(predicate.getNode()), row, true);
        return !Boolean.FALSE.equals(result);
    }
}
