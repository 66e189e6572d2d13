package de.garrinor.core.exporter.generator.rest.v2;

import java.util.Map;

/**
 * Filters export elements by expression and keeps per-key counters. An empty expression always
 * accepts, and an empty counter key returns 0 without counting anything.
 */
public interface AcceptElementEvaluator {
	  /**
     * Evaluates the given expression taking the provided variables into account.
     *
     * @param expression
     *            Expression to interpret
     * @param row
     *            The db cursor row which can be access in
     *            the expression
     * @param globalScriptParams
     *           Global Script Parameter to access in expression
     * @return
     *          Returns "true" if the expression is empty or evaluates to true
     */
    boolean acceptElement(String expression,
    		 Map<String, Object> row,
    		 Map<String, Object> globalScriptParams);

    /**
     * Increases the counter stored for the given unique key of a tag.
     *
     * @param key
     *            Unique key of the counted element
     * @return the updated counter value, or 0 if the key is empty
     */
    int updateCounter(String key);
}
