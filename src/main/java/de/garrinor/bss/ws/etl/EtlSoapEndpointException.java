/*
 * Unchecked exception that Spring-WS turns into a SOAP server fault; the ETL endpoint's default
 * doHandleEtlException throws it, wrapping the failed job's EtlExecutionException.
 */
package de.garrinor.bss.ws.etl;

import org.springframework.ws.soap.server.endpoint.annotation.FaultCode;
import org.springframework.ws.soap.server.endpoint.annotation.SoapFault;

@SoapFault(faultCode=FaultCode.SERVER)
  public class EtlSoapEndpointException extends RuntimeException {

    private static final long serialVersionUID = 3030294020949802465L;

    public EtlSoapEndpointException(String message) {
      super(message);
    }

    /**
     * Keeps the original failure as cause so its stack trace survives.
     */
    public EtlSoapEndpointException(String message, Throwable cause) {
      super(message, cause);
    }

  }
