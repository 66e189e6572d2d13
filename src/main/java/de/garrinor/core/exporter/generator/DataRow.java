package de.garrinor.core.exporter.generator;

import de.garrinor.domain.data.xml.exporter.ConversionHint;

import java.util.Map;

/**
 * A result row handed to callbacks, carrying the reference parameter values that nested rows
 * inherit.
 */
public interface DataRow {

	public Map<String, Object> getEvaluatedReferenceParameterValues ();
	
	/**
	 * Returns the field data in a XML compatible format.
	 * @param fieldName
	 * @param customValueExpression
	 * @param conversionHint
	 * @return
	 */
	public String getXmlCompatibleData (String fieldName, String customValueExpression, ConversionHint conversionHint);
	
	/** Returns the level of nesting subqueries 
	 * One means top level, started by the main query, two means first sub query level (as direct child 
	 * of a main query row) and so on...
	 * @return
	 */
	public int getNestingLevel();

}
