/*
 * Contract for Groovy endpoint scripts: given the message context, the configuration, the
 * authorized user and the application context, return the SOAP response payload element.
 */
package de.garrinor.bss.ws;

import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.domain.auth.User;

import org.springframework.context.ApplicationContext;
import org.springframework.ws.context.MessageContext;
import org.w3c.dom.Element;

public interface SoapEndpointImplAdapter {

	Element handleSoapRequest(MessageContext messageContext, SoapEndpointConfiguration endpointConf, User user, ApplicationContext applicationContext);
}
