package de.garrinor.core.exporter.generator;

import java.util.Map;

/** A simple interface whose implementations support
 * extended statements with scripting support.
 * This means you can use (beside the statement itself):
 *   - an object map
 *   - advanced statement preprocessing with 
 *     string interpolation and control structures like
 *     if/then/else, foreach or repeat..until 
 *
 */
public interface ExtendedStatementPreprocessor {

    /**
     * Preprocesses the base statement, so that string interpolation
     * and control structures like if/then/else, foreach or repeat..until
     * are executed and the results inserted in the statement at the 
     * right position. 
     * 
     * @param baseStatement original statement
     * @param params map with parameters
     * @return the statement after interpolation/preprocessing
     */
    public String preprocess (String baseStatement, Map<String, Object> params) throws ExtendedStatementPreprocessorException;
    
}
