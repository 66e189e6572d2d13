/*
 * Unchecked exception of the REST export module; the statement runner throws it with the original
 * exception as cause when loading, parsing or handling a response fails.
 */
package de.garrinor.core.exporter.generator.rest;

/**
 * 
 * General exception in the REST-Module
 *
 */
public class RestBasedStatementRunnerException extends RuntimeException {

	private static final long serialVersionUID = -994784042193593709L;

	public RestBasedStatementRunnerException() {
		super();
	}

	public RestBasedStatementRunnerException(String message, Throwable cause) {
		super(message, cause);
	}

	public RestBasedStatementRunnerException(String message) {
		super(message);
	}

	public RestBasedStatementRunnerException(Throwable cause) {
		super(cause);
	}

}
