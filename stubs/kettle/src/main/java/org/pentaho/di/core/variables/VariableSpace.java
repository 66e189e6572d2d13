// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.variables;

public interface VariableSpace {

	String getVariable(String name);

	void setVariable(String name, String value);

	void initializeVariablesFrom(VariableSpace parent);
}
