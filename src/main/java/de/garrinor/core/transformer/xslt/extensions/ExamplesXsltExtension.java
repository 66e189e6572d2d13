/*
 * Sample extensions for stylesheets. One is an element that logs its XPath-evaluated name
 * attribute at info level, and the other is a function that joins its arguments with a separator.
 */
package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.core.transformer.xslt.AbstractXsltExtension;
import de.garrinor.core.transformer.xslt.XPathXsltEvaluator;

import org.apache.commons.lang.StringUtils;
import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beispiel XSLT-Extension Klasse
 */
public class ExamplesXsltExtension extends AbstractXsltExtension {

    /**
     * Slf4j Logger
     */
    private static final Logger log = LoggerFactory.getLogger(ExamplesXsltExtension.class);

    /**
     * Loggt den ausgewerteten Wert des Attributs name
     */
    public void logName(XSLProcessorContext context, ElemExtensionCall extensionElement) {
        // The name attribute is evaluated as an XPath expression against the current context, so
        // name="@id" logs the value of the current node's id.
        String name = XPathXsltEvaluator.evaluateXPathAttributeAsString(context, extensionElement, "name");
        log.info(name);
    }

    /**
     * Verbindet die Werte mit dem angegebenen Trennzeichen
     */
    public static String joinInto(String separator, String... value) {
        // Null elements are joined as empty strings, so joinInto("-", "a", null, "b") gives
        // "a--b".
        return StringUtils.join(value, separator);
    }


    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#getExtensionNamespace()
     */
    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/examples";
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return false;
    }

}
