// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.exception;

public class KettleStepException extends KettleException {

	private static final long serialVersionUID = 1L;

	public KettleStepException(String message) {
		super(message);
	}
}
