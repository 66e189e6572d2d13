/*
 * Checked exception with message and cause; callers must catch or declare it.
 */
package de.garrinor.etl;

public class EtlExecutionException extends Exception {

	private static final long serialVersionUID = -1495064049103993931L;

	public EtlExecutionException(String message, Throwable cause) { 
		super(message, cause); 
	}
	
}
