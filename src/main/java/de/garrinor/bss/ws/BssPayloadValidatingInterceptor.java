/*
 * Schema-validates SOAP requests and responses against the XSD stored in the endpoint
 * configuration that matches the HTTP path info. When no configuration matches, it falls back to
 * the standard Spring-WS payload validation. The current HTTP request comes from the thread-bound
 * transport context, whose connection is cast to HttpServletConnection, so it expects the servlet
 * transport. For a matched configuration, XmlSchemaValidationService does the checking, and any
 * errors go to the inherited error handlers, which decide what goes back to the client.
 */
package de.garrinor.bss.ws;

import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.bss.persistence.repositories.SoapEndpointConfigurationRepository;
import de.garrinor.core.xml.validation.XmlSchemaValidationService;
import de.garrinor.utils.GarrinorStringUtils;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.server.endpoint.interceptor.PayloadValidatingInterceptor;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class BssPayloadValidatingInterceptor extends PayloadValidatingInterceptor {

	private static final Logger log = LoggerFactory.getLogger(BssPayloadValidatingInterceptor.class);
	
	/**
	 * Start true and are kept in step with the parent by the overridden setters below; each
	 * handler checks its switch first.
	 */
	private Boolean validateRequest = true;

	private Boolean validateResponse = true;
	
	private XmlSchemaValidationService xmlSchemaValidationService;
	
	private SoapEndpointConfigurationRepository soapEndpointConfigurationRepository;
	
	//
	// - BEGIN: Injection
	//
	
	public void setXmlSchemaValidationService(XmlSchemaValidationService xmlSchemaValidationService) {
		this.xmlSchemaValidationService = xmlSchemaValidationService;
	}
	
    public void setSoapEndpointConfigurationRepository(SoapEndpointConfigurationRepository soapEndpointConfigurationRepository) {
    	this.soapEndpointConfigurationRepository = soapEndpointConfigurationRepository;
    }
	
	// - END
	
	@Override
	public void setValidateRequest(boolean validateRequest) {
		this.validateRequest = validateRequest;
		super.setValidateRequest(validateRequest);
	}
	
	@Override
	public void setValidateResponse(boolean validateResponse) {
		this.validateResponse = validateResponse;
		super.setValidateResponse(validateResponse);
	}
	
	protected HttpServletRequest getHttpServletRequest(){
	    TransportContext ctx = TransportContextHolder.getTransportContext();
	    // Returns null when no transport context is bound to the current thread.
	    return (null != ctx ? ((HttpServletConnection) ctx.getConnection()).getHttpServletRequest() : null);	    
	}
	
	@Override
	public boolean handleRequest(MessageContext messageContext, Object endpoint) throws IOException, SAXException, TransformerException {
		if(this.validateRequest) {
			HttpServletRequest request = getHttpServletRequest();
			

		    // Resources are loaded so that the XSD content reaches the validation service;
		    // handleResponse and the endpoint handler each repeat this lookup for the same
		    // message.
		    SoapEndpointConfiguration endpointConf = soapEndpointConfigurationRepository.findByServiceName(GarrinorStringUtils.removePrependedSlash(request.getPathInfo()), true);
		    if(endpointConf != null)
		    {
		    	// A matched configuration replaces the parent's validation entirely, so a
		    	// configuration without an XSD lets the request pass.
		    	return this.validatePayload(messageContext, endpointConf, true);
		    }

		    log.debug("Using default request validation handler. No dynamic endpoint configuration found for service uri [{}]", request.getPathInfo());
		    
			return super.handleRequest(messageContext, endpoint);
		}
		// With the switch off, the message passes without validation.
		return true;
	}

	/**
	 * Validates the request or the response payload, chosen by isRequest, against the
	 * configuration's XSD. Returns true when there is no XSD, no payload source, or no errors;
	 * otherwise returns the inherited error handler's result for that direction.
	 */
	private boolean validatePayload(MessageContext messageContext, SoapEndpointConfiguration endpointConf, boolean isRequest) throws SAXException, IOException, TransformerException
	{
		if(endpointConf.getXsdFileResource() != null) {
			log.debug("Excecuting validation for service [{}]", endpointConf.getServiceName());
			
			Source payloadSource = isRequest ? this.getValidationRequestSource(messageContext.getRequest()) : this.getValidationResponseSource(messageContext.getResponse());					
			if (payloadSource != null) {

				SAXParseException[] errors = xmlSchemaValidationService.validate(endpointConf.getXsdFileResource(), payloadSource);
				// ObjectUtils.isEmpty treats both a null and a zero-length array as no errors.
				if (!ObjectUtils.isEmpty(errors)) {
					return isRequest ? this.handleRequestValidationErrors(messageContext, errors) : this.handleResponseValidationErrors(messageContext, errors);
				}
			}
			
			return true;
		}
		
		log.debug("Validation canceled. No xsd definied for service [{}]", endpointConf.getServiceName());
		
		return true;
	}
	
	@Override
	public boolean handleResponse(MessageContext messageContext, Object endpoint) throws SAXException, IOException {
		if(this.validateResponse) {
			HttpServletRequest request = getHttpServletRequest();
			

		    SoapEndpointConfiguration endpointConf = soapEndpointConfigurationRepository.findByServiceName(GarrinorStringUtils.removePrependedSlash(request.getPathInfo()), true);
		    if(endpointConf != null)
		    {
		    	// A TransformerException while reading the response is logged, and control then
		    	// falls through to the parent's response validation below.
		    	try {
					return this.validatePayload(messageContext, endpointConf, false);
				} catch (TransformerException e) {
					log.error(e.getMessage(), e);
				}
		    }
		    else {
		    	log.debug("Using default response validation handler. No dynamic endpoint configuration found for service uri [{}]", request.getPathInfo());
		    }

			// Reached when no configuration matched and also after a logged transformer failure.
			return super.handleResponse(messageContext, endpoint);
		}
		return true;
	}
}
