// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.trans.step;

/**
 * A step of a transformation: its name and whether it has an error hop.
 */
public class StepMeta {

	private final String name;
	private boolean doingErrorHandling;

	public StepMeta(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isDoingErrorHandling() {
		return doingErrorHandling;
	}

	public void setDoingErrorHandling(boolean doingErrorHandling) {
		this.doingErrorHandling = doingErrorHandling;
	}
}
