// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

public class UnknownParamException extends KettleException {

	private static final long serialVersionUID = 1L;

	public UnknownParamException(String message) {
		super(message);
	}
}
