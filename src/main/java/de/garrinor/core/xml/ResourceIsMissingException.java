package de.garrinor.core.xml;

/**
 * A file resource that an XML definition needs is missing or has no content. Unchecked.
 */
public class ResourceIsMissingException extends RuntimeException {

	private static final long serialVersionUID = 4720338160125581843L;

	public ResourceIsMissingException(String message) {
		super(message);
	}
}
