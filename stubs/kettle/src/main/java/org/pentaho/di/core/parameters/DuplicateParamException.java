// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.parameters;

import org.pentaho.di.core.exception.KettleException;

public class DuplicateParamException extends KettleException {

	private static final long serialVersionUID = 1L;

	public DuplicateParamException(String message) {
		super(message);
	}
}
