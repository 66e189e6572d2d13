/*
 * Runtime exception for a missing endpoint configuration or one that does not support the running
 * server version, reported as a SOAP Server fault.
 */
package de.garrinor.bss.ws;

import org.springframework.ws.soap.server.endpoint.annotation.FaultCode;
import org.springframework.ws.soap.server.endpoint.annotation.SoapFault;

@SoapFault(faultCode=FaultCode.SERVER)
public class BssEndpointNotFoundException extends RuntimeException {
	
	private static final long serialVersionUID = 3030294020949802465L;

	public BssEndpointNotFoundException(String message) {
		super(message);
	}

	public BssEndpointNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}
}
