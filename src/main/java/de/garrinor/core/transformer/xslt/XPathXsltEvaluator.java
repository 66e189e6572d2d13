/*
 * Helpers for extension elements whose attributes hold XPath. The attribute text is read from the
 * element, compiled and run against the transformer's current node. The result is then converted
 * by XPath's string, number or boolean rules.
 */
package de.garrinor.core.transformer.xslt;

import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xml.utils.WrappedRuntimeException;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;

/**
 * <p>
 * Evaluates attributes of extension elements as XPath in the current context.
 * A missing or empty attribute gives "", 0 or <code>false</code>.
 * </p>
 */
public final class XPathXsltEvaluator {

    /**
     * Static helpers only; never instantiated.
     */
    private XPathXsltEvaluator() {
    }

    public static String evaluateXPathAttributeAsString(final XSLProcessorContext context, final ElemExtensionCall extensionElement,
                                                        final String attributeName) {
        XObject result = evaluateAttribute(context, extensionElement, attributeName);
        // The value is an expression, not text: attr="'abc'" gives abc, while attr="abc" selects
        // child elements named abc and gives the string value of the first one.
        return result == null ? "" : result.str();
    }

    public static double evaluateXPathAttributeAsDouble(final XSLProcessorContext context, final ElemExtensionCall extensionElement,
                                                        final String attributeName) throws TransformerException {
        XObject result = evaluateAttribute(context, extensionElement, attributeName);
        // XPath number rules apply: "2 + 3" gives 5.0, and a non-numeric string gives NaN.
        return result == null ? 0 : result.num();
    }

    public static boolean evaluateXPathAttributeAsBool(final XSLProcessorContext context, final ElemExtensionCall extensionElement,
                                                       final String attributeName) throws TransformerException {
        XObject result = evaluateAttribute(context, extensionElement, attributeName);
        return result != null && result.bool();
    }

    /**
     * Evaluates the expression against the current node, with the namespaces and variables in scope of the element.
     */
    public static XObject handleXPathExpression(final XSLProcessorContext context, final ElemExtensionCall extensionElement,
                                                final String xpathExpression) {
        try {
            XPathContext xctxt = context.getTransformer().getXPathContext();
            // The element serves both as locator for error messages and as prefix resolver, so
            // prefixes declared on or above it can be used.
            XPath xpath = new XPath(xpathExpression, extensionElement, extensionElement, XPath.SELECT, null);
            return xpath.execute(xctxt, xctxt.getCurrentNode(), extensionElement);
        } catch (TransformerException e) {
            // Parse and evaluation errors leave as an unchecked WrappedRuntimeException carrying
            // the TransformerException.
            throw new WrappedRuntimeException(e);
        }
    }

    private static XObject evaluateAttribute(final XSLProcessorContext context, final ElemExtensionCall extensionElement,
                                             final String attributeName) {
        String expression = extensionElement.getAttribute(attributeName);
        // isEmpty treats null and "" alike, so no expression is compiled for either.
        return StringUtils.isEmpty(expression) ? null : handleXPathExpression(context, extensionElement, expression);
    }
}
