/*
 * Base for a result row that passes named reference parameters down to nested rows. The
 * constructor copies the parent's evaluated values, then evaluates this row's own definitions,
 * either through an MVEL expression or through the subclass's getObject. It stores each result
 * under its binding name, so a child's value replaces the parent's under the same name. getObject
 * runs from this constructor, before any subclass constructor body, so it may rely only on row and
 * state set here.
 */
package de.garrinor.core.exporter.generator;

import de.garrinor.domain.data.xml.exporter.ReferenceParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.mvel2.MVEL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDataRow {

	private final static Logger log = LoggerFactory.getLogger(AbstractDataRow.class);

	protected int nestingLevel;

	protected Object row;

	/**
	 * A null definitions list passed to the constructor leaves this empty, so no parameters are
	 * evaluated.
	 */
	protected List<ReferenceParameter> referenceParameterDefinitions = new ArrayList<ReferenceParameter>();

	protected Map<String, Object> evaluatedReferenceParameterValues = new HashMap<String, Object>();


	protected AbstractDataRow(Object row, List<ReferenceParameter> referenceParameterDefinitions,
			DataRow parentDataRow) {
		this.row = row;
		if (referenceParameterDefinitions != null) {
			this.referenceParameterDefinitions.addAll(referenceParameterDefinitions);
		}
		if ((parentDataRow != null) && (parentDataRow.getEvaluatedReferenceParameterValues() != null)) {
			evaluatedReferenceParameterValues.putAll(parentDataRow.getEvaluatedReferenceParameterValues());
		}
		evaluateReferenceParameterValues();
		// A row without a parent gets level 1; a row whose parent is at level 1 gets level 2.
		nestingLevel =  (parentDataRow != null?parentDataRow.getNestingLevel():0) + 1;
	}


	public Map<String, Object> getEvaluatedReferenceParameterValues() {
		return evaluatedReferenceParameterValues;
	}


	protected abstract Object getObject(String fieldName);

	
	public Object getObjectByExpression(String customExpression, Map<String, Object> staticParams) {
		Map<String,Object> expressionValues = new HashMap<String,Object>();
		expressionValues.put("row", row);
		expressionValues.put("staticParams", staticParams);
		try {
			// The expression sees exactly two variables: row, the raw row object, and
			// staticParams; any failure is logged and rethrown wrapped.
			return MVEL.eval(customExpression, expressionValues);
		}
		catch (Exception e) {
			log.error("Error evaluating Expression " + customExpression, e);
			throw new StreamingXmlFragmentGeneratorFailedException("Error evaluating Expression "
					+ customExpression, e);
		}
	}
	
	
	
	protected void evaluateReferenceParameterValues() {
		// This snapshot holds only the inherited values, so expressions cannot see parameters
		// evaluated earlier in this same loop.
		Map<String,Object> staticParams = new HashMap<String,Object>(evaluatedReferenceParameterValues);
		for (ReferenceParameter referenceParameter : referenceParameterDefinitions) {
			String bindingName = referenceParameter.getName();
			String sourceField = referenceParameter.getSourceField();
			Object parameterValue = null;
			// An expression takes precedence over sourceField; a null or empty expression falls
			// back to getObject.
			if (StringUtils.isNotEmpty(referenceParameter.getCustomValueExpression())) {
				parameterValue = getObjectByExpression(referenceParameter.getCustomValueExpression(), staticParams);
				log.debug("Applying expression '{}'.", referenceParameter.getCustomValueExpression());
			}
			else {
				parameterValue = getObject(sourceField);
			}
			log.debug("The reference parameter was loaded with name '{}' and value '{}'.",
					bindingName, parameterValue);
			// Null results are stored as well, and a later definition with the same name
			// overwrites an earlier one.
			evaluatedReferenceParameterValues.put(bindingName, parameterValue);
		}
	}


	public int getNestingLevel() {
		return nestingLevel;
	}
}
