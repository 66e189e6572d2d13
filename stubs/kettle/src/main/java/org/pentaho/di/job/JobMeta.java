// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.job;

import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.core.variables.VariableSpace;

/**
 * A loaded job: its name and its declared parameters.
 */
public class JobMeta extends NamedParamsDefault {

	private final String name;

	public JobMeta(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInternalKettleVariables(VariableSpace space) {
		space.setVariable("Internal.Job.Name", name);
	}
}
