/*
 * Decides with an MVEL boolean expression whether a data row is accepted, exposing the row, the
 * global parameters and this object to the expression. Per-key counters held in a map let
 * expressions count occurrences across calls on the same instance.
 */
package de.garrinor.core.exporter.generator.rest.v2;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mvel2.MVEL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptElementEvaluatorMvel implements AcceptElementEvaluator {
    private static final Logger log = LoggerFactory.getLogger(AcceptElementEvaluatorMvel.class);


    Map<String, Integer> counterMap = new HashMap<>();


    @Override
    public boolean acceptElement(String expression,
                                  Map<String, Object> item,
                                  Map<String, Object> globalScriptParams) {
        if (StringUtils.isNotEmpty(expression)) {
        	Map<String, Object> expressionValues = new HashMap<>();
            expressionValues.put("row", item);
            expressionValues.put("staticParams", globalScriptParams);
            // Exposes updateCounter to the expression, so counts persist between evaluations.
            expressionValues.put("counter", this);
            return MVEL.evalToBoolean(expression, expressionValues);
        }
        return true;
    }

	@Override
	public int updateCounter(String key) {
		// Example: the first call with "a" stores and returns 1, and the second returns 2; an
		// empty or null key returns 0 and stores nothing.
		int current=0;
		if (StringUtils.isNotEmpty(key)) {
			if (counterMap.containsKey(key)) {
				current = counterMap.get(key).intValue();
			}
			current = current + 1;
			counterMap.put(key, current);
		}
		return current;
	}
    
}
