// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.exception;

public class KettleException extends Exception {

	private static final long serialVersionUID = 1L;

	public KettleException(String message) {
		super(message);
	}

	public KettleException(String message, Throwable cause) {
		super(message, cause);
	}
}
