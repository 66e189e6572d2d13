/*
 * Applies XWSS security validation to incoming messages, except those whose payload root element
 * belongs to one of the configured ignored namespaces. Messages whose root name cannot be read are
 * validated as usual.
 */
package de.garrinor.bss.ws;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.support.PayloadRootUtils;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.security.WsSecurityValidationException;
import org.springframework.ws.soap.security.xwss.XwsSecurityInterceptor;

public class BssXwsSecurityInterceptor extends XwsSecurityInterceptor {

	/**
	 * One shared factory is used to read the payload root name of every message.
	 */
	private static TransformerFactory transformerFactory =
			TransformerFactory.newInstance();

	private String[] ignoredNamespaces;
	
	/**
	 * With no namespaces set, the array stays null, ArrayUtils.contains returns false, and every
	 * message is validated.
	 */
	public void setIgnoredNamespaces(String... ignoredNamespaces) {
		this.ignoredNamespaces = ignoredNamespaces;
	}
	
	@Override
	protected void validateMessage(SoapMessage soapMessage, MessageContext messageContext) throws WsSecurityValidationException {
			
		QName qn = null;
		try {
			qn = PayloadRootUtils.getPayloadRootQName(messageContext.getRequest().getPayloadSource(), transformerFactory);
		} catch (TransformerException e) {
			//de excepetion kommt noch sauber von superclass
		}
		
		
		if(qn != null && ArrayUtils.contains(ignoredNamespaces, qn.getNamespaceURI())) 
		{
			// no validation required... skipping super.validateMessage
			return;
		}
		
		super.validateMessage(soapMessage, messageContext);
	}
	
	

}
