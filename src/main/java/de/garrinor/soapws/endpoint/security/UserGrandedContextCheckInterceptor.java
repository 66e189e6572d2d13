/*
 * Enforces, for incoming SOAP requests, that the authenticated user may act in the context named
 * inside the message. Requests whose payload root namespace is listed as ignored skip the check.
 * Otherwise each configured location is asked in order for a context value, and the first
 * non-empty one is checked against the user from the security context through the authorization
 * adapter. Outgoing messages are left untouched, and a request without any context value is only
 * logged and let through.
 */
package de.garrinor.soapws.endpoint.security;

import de.garrinor.bss.adapter.BssAuthorizationAdpater;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.domain.auth.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.support.PayloadRootUtils;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.security.AbstractWsSecurityInterceptor;
import org.springframework.ws.soap.security.WsSecuritySecurementException;
import org.springframework.ws.soap.security.WsSecurityValidationException;
import org.springframework.ws.soap.security.wss4j.Wss4jSecurityValidationException;
import org.w3c.dom.Document;

public class UserGrandedContextCheckInterceptor extends
		AbstractWsSecurityInterceptor {

	private static final Logger log = LoggerFactory
			.getLogger(UserGrandedContextCheckInterceptor.class);

	private BssAuthorizationAdpater bssAuthorizationAdpater;
	private List<ContextElementLocation> contextElementLocations;
	/**
	 * Payload root namespaces for which no context check is made.
	 */
	private String[] ignoredNamespaces;

	/**
	 * Shared by all instances and used only to read the payload root name.
	 */
	private static TransformerFactory transformerFactory = TransformerFactory
			.newInstance();

	public void setIgnoredNamespaces(String... ignoredNamespaces) {
		this.ignoredNamespaces = ignoredNamespaces;
	}

	public void setContextElementLocations(
			List<ContextElementLocation> contextElementLocations) {
		this.contextElementLocations = contextElementLocations;
	}

	@Autowired
	public void setBssAuthorizationAdpater(
			BssAuthorizationAdpater bssAuthorizationAdpater) {
		this.bssAuthorizationAdpater = bssAuthorizationAdpater;
	}

	@Override
	protected void cleanUp() {
		// Nothing here
	}

	@Override
	protected void secureMessage(SoapMessage soapMessage,
			MessageContext messageContext)
			throws WsSecuritySecurementException {
		// Nothing here
	}

	@Override
	protected void validateMessage(SoapMessage soapMessage,
			MessageContext messageContext)
			throws WsSecurityValidationException {

		Document envelopeAsDocument = soapMessage.getDocument();

		// If the payload root name cannot be read, qn stays null and the namespace exemption is
		// skipped, so the request still goes through the context check.
		QName qn = null;
		try {
			qn = PayloadRootUtils.getPayloadRootQName(messageContext
					.getRequest().getPayloadSource(), transformerFactory);
		} catch (TransformerException e) {
			// nothing here
		}
		if (qn != null && ArrayUtils.contains(ignoredNamespaces, qn.getNamespaceURI())) {
			log.info("Context check not required for requests with namespace [{}].", qn.getNamespaceURI());
			return;
		}

		String context = null;
		// Locations are tried in list order and the first non-empty value wins; each one is given
		// the document's first child node.
		for (ContextElementLocation cel : contextElementLocations) {
			context = cel.findContextElementValue(envelopeAsDocument
					.getFirstChild());

			if (StringUtils.isNotEmpty(context)) {
				break;
			}
		}

		if (StringUtils.isNotEmpty(context)) {

			User u = SecurityContextHelper.getUserFromSecurityContext();

			if (u == null) {
				throw new Wss4jSecurityValidationException(
						"User credentials are null. The initial authentication was not successfull");
			}

			log.debug("Context for request is defined [{}]", context);

			if (!bssAuthorizationAdpater.isUserPermittedForContext(u, context)) {
				// The security context is cleared before throwing so the rejected user's
				// authentication does not stay in the holder.
				SecurityContextHolder.clearContext();
				throw new Wss4jSecurityValidationException("Authorization for user "
						+ u.getQualifiedName()
						+ " failed. The user is not allowed for context ["
						+ context + "]");
			}

			log.info(
					"The authorization for user '{}' was successful. [Context {}]",
					u.getQualifiedName(), context);

		} else {
			// With no context found the request is not rejected; the full message is written out
			// for the warning, and a write failure is logged while whatever was written is still
			// shown.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				soapMessage.writeTo(out);
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
			log.warn(
					"No context information found for the following soap request:\n {}",
					new String(out.toByteArray()));
		}

	}

}
