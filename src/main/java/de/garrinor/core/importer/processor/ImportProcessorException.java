/*
 * Unchecked, so the builder can throw it from SAX callbacks whose signatures declare only
 * SAXException.
 */
package de.garrinor.core.importer.processor;

public class ImportProcessorException extends RuntimeException {

	private static final long serialVersionUID = 1079815231519631464L;

	public ImportProcessorException() {
		super();
	}

	public ImportProcessorException( String message, Throwable cause ) {
		super( message, cause );
	}

	public ImportProcessorException( String message ) {
		super( message );
	}

	public ImportProcessorException( Throwable cause ) {
		super( cause );
	}

}
