// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.exception;

public class KettleXMLException extends KettleException {

	private static final long serialVersionUID = 1L;

	public KettleXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
