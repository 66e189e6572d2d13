/*
 * Unchecked exception for failed statement preprocessing, so callers need not declare it; the
 * constructors match RuntimeException's.
 */
package de.garrinor.core.exporter.generator;

public class ExtendedStatementPreprocessorException extends RuntimeException {

	private static final long serialVersionUID = -7962508303463774771L;


	public ExtendedStatementPreprocessorException() {
		super();
	}


	public ExtendedStatementPreprocessorException(String message, Throwable cause) {
		super(message, cause);
	}


	public ExtendedStatementPreprocessorException(String message) {
		super(message);
	}


	public ExtendedStatementPreprocessorException(Throwable cause) {
		super(cause);
	}
}
