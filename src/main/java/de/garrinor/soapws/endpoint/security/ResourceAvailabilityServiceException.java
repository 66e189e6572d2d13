/*
 * Unchecked exception of the token service; the implementation throws it when the token cache is
 * still full after compression, and each constructor passes straight to RuntimeException.
 */
package de.garrinor.soapws.endpoint.security;

public class ResourceAvailabilityServiceException extends RuntimeException {

	private static final long serialVersionUID = -7962508303463774771L;

	public ResourceAvailabilityServiceException() {
		super();
	}

	public ResourceAvailabilityServiceException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public ResourceAvailabilityServiceException(String message) {
		super(message);
	}

	public ResourceAvailabilityServiceException(Throwable cause) {
		super(cause);
	}

}
