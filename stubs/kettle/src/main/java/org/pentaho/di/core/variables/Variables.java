// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.variables;

import java.util.HashMap;
import java.util.Map;

/**
 * Named string variables; a name not set here is looked up in the parent space.
 */
public class Variables implements VariableSpace {

	private final Map<String, String> values = new HashMap<>();
	private VariableSpace parent;

	@Override
	public String getVariable(String name) {
		String value = values.get(name);
		return value == null && parent != null ? parent.getVariable(name) : value;
	}

	@Override
	public void setVariable(String name, String value) {
		values.put(name, value);
	}

	@Override
	public void initializeVariablesFrom(VariableSpace parent) {
		this.parent = parent;
	}
}
