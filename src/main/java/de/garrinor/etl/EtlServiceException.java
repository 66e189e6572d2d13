/*
 * Unchecked counterpart of EtlExecutionException, so callers need not declare it.
 */
package de.garrinor.etl;

public class EtlServiceException extends RuntimeException {

	private static final long serialVersionUID = -1495064049103993931L;

	public EtlServiceException(String message, Throwable cause) { 
		super(message, cause); 
	}
	
}
