package de.garrinor.soapws.endpoint.security;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.xml.xpath.XPathExpressionFactory;
import org.w3c.dom.Node;

import lombok.Setter;

/**
 * Where a SOAP request carries its context: an XPath expression from the envelope, e.g.
 * "//ns:context", with the namespaces its prefixes stand for.
 */
@Setter
public class ContextElementLocation {

	private String expression;
	private Map<String, String> namespaces = new HashMap<>();

	/**
	 * The trimmed text the expression finds in the envelope, or null.
	 */
	public String findContextElementValue(Node envelope) {
		return StringUtils.trimToNull(XPathExpressionFactory.createXPathExpression(expression, namespaces)
				.evaluateAsString(envelope));
	}
}
