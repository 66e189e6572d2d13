/*
 * Serves each SOAP request routed to it by running a Groovy implementation stored with the
 * endpoint configuration. The configuration is found from the HTTP path info. The handler then
 * checks that it supports the running server version and that the user in the security context is
 * permitted for its context. Only then does it load the script as a SoapEndpointImplAdapter and
 * return the script's response element. The collaborators are set through setters and are all used
 * by invoke.
 */
package de.garrinor.bss.ws;

import de.garrinor.bss.adapter.BssAuthorizationAdpater;
import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.bss.persistence.repositories.SoapEndpointConfigurationRepository;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.core.version.VersionNumber;
import de.garrinor.domain.auth.User;
import de.garrinor.groovy.GroovyCompiler;
import de.garrinor.utils.GarrinorStringUtils;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.http.HttpServletConnection;
import org.w3c.dom.Element;

public class BssSoapEndpointImplHandler {

	private static final Logger log = LoggerFactory.getLogger(BssSoapEndpointImplHandler.class);
	
	private ApplicationContext applicationContext;
	private GroovyCompiler groovyCompiler;
	private SoapEndpointConfigurationRepository soapEndpointConfigurationRepository;
	private BssAuthorizationAdpater bssAuthorizationAdpater;
	private VersionNumber currentServerVersion;
	
	/**
	 * Yields null when no transport context is bound; otherwise it expects the servlet transport.
	 */
	protected HttpServletRequest getHttpServletRequest(){
	    TransportContext ctx = TransportContextHolder.getTransportContext();
	    return (null != ctx ? ((HttpServletConnection) ctx.getConnection()).getHttpServletRequest() : null);	    
	}

	//
	// - BEGIN: Injection
	//
	
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}
	
	public void setGroovyCompiler(GroovyCompiler groovyCompiler) {
		this.groovyCompiler = groovyCompiler;
	}
	
	public void setSoapEndpointConfigurationRepository(SoapEndpointConfigurationRepository soapEndpointConfigurationRepository) {
		this.soapEndpointConfigurationRepository = soapEndpointConfigurationRepository;
	}
	
	public void setBssAuthorizationAdpater(BssAuthorizationAdpater bssAuthorizationAdpater) {
		this.bssAuthorizationAdpater = bssAuthorizationAdpater;
	}
	
	public void setCurrentServerVersion(VersionNumber currentServerVersion) {
		this.currentServerVersion = currentServerVersion;
	}
	
	// - END
	
	
	
	@ResponsePayload
	public Element invoke(MessageContext messageContext) throws Exception {
		
		HttpServletRequest request = getHttpServletRequest();

	    // Resources are loaded because the Groovy script's content is needed below.
	    SoapEndpointConfiguration endpointConf = soapEndpointConfigurationRepository.findByServiceName(GarrinorStringUtils.removePrependedSlash(request.getPathInfo()), true);
	    if(endpointConf != null) {
	    	
	    	// The version check comes before the user lookup, so an incompatible endpoint is
	    	// refused as not found without consulting authorization.
	    	if(endpointConf.supports(currentServerVersion)) {
		    			
	    	    User user = SecurityContextHelper.getUserFromSecurityContext();	    
	    	  
			    // The adapter decides using the user and the configuration's context string; the
			    // service name plays no part in the decision here.
			    if(bssAuthorizationAdpater.isUserPermittedForContext(user, endpointConf.getContext())) {
			    	
			    	log.info("Executing endpoint implementation for service : [{}], [{}]", endpointConf.getServiceName(), endpointConf.getDescription());
	
				    // On each call the stored script resource is handed to GroovyCompiler, which
				    // must produce a SoapEndpointImplAdapter.
				    SoapEndpointImplAdapter endpointImpl = groovyCompiler.loadScript(endpointConf.getGroovyEndpointImplResource(), SoapEndpointImplAdapter.class);
		    	
				    Element response = endpointImpl.handleSoapRequest(messageContext, endpointConf, user, applicationContext);
				    
				    // The security context is cleared before returning and before each exception
				    // this method throws itself, so the user does not stay bound to the thread.
				    SecurityContextHolder.clearContext();
				    
				    return response;
					
			    }
			    
			    SecurityContextHolder.clearContext();
				// The fault message names the service, its context and the user's qualified name.
				throw new BssEndpointAuthorizationFailed(MessageFormat.format("Endpoint authorization for service [{0}] with context [{1}] and user {2} failed.", 
						endpointConf.getServiceName(),
						endpointConf.getContext(),
						user.getQualifiedName()));
	    	}
	    	
	    	SecurityContextHolder.clearContext();
		    // A version mismatch is reported as not found, with the running version and the
		    // supported range in the message.
		    throw new BssEndpointNotFoundException(MessageFormat.format("Endpoint [{0}] is not compatible with current server version [{1}]. Only compatible with server version [{2}]", 
		    		endpointConf.getServiceName(),
		    		currentServerVersion,
		    		endpointConf.getSupportedServerVersions()));
	    }
	    
	    SecurityContextHolder.clearContext();
	    // The message carries the unmodified path info, not the name used for the lookup.
	    throw new BssEndpointNotFoundException(MessageFormat.format("No Endpoint Configuration found for service [{0}]", request.getPathInfo()));			
	}
}
