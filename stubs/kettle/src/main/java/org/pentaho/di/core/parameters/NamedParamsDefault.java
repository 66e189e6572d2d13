// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.parameters;

import java.util.LinkedHashMap;
import java.util.Map;

import org.pentaho.di.core.variables.Variables;

/**
 * Declared named parameters (name, default value, description) and their values. activateParameters
 * turns each into a variable: its value, else its default.
 */
public class NamedParamsDefault extends Variables {

	// name -> { default value, description, value }
	private final Map<String, String[]> params = new LinkedHashMap<>();

	public void addParameterDefinition(String key, String defValue, String description) throws DuplicateParamException {
		if (params.containsKey(key)) {
			throw new DuplicateParamException("Duplicate parameter '" + key + "'");
		}
		params.put(key, new String[] { defValue, description, null });
	}

	public void setParameterValue(String key, String value) throws UnknownParamException {
		String[] param = params.get(key);
		if (param == null) {
			throw new UnknownParamException("Unknown parameter '" + key + "'");
		}
		param[2] = value;
	}

	public String getParameterDefault(String key) {
		String[] param = params.get(key);
		return param != null ? param[0] : null;
	}

	public String getParameterValue(String key) {
		String[] param = params.get(key);
		return param != null ? param[2] : null;
	}

	/**
	 * Replaces the declarations and values by those of the given parameters.
	 */
	public void copyParametersFrom(NamedParamsDefault other) {
		params.clear();
		other.params.forEach((key, param) -> params.put(key, param.clone()));
	}

	public void activateParameters() {
		params.forEach((key, param) -> setVariable(key, param[2] != null ? param[2] : param[0]));
	}
}
