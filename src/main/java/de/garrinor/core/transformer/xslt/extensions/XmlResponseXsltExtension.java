/*
 * Copies nodes that a stylesheet selects into the XML response node held by the shared
 * TransformerInfo. The node-set attribute is evaluated as XPath. Only a result tree fragment is
 * handled; any other result type, or null, adds nothing.
 */
package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.core.transformer.xslt.AbstractXsltExtension;
import de.garrinor.core.transformer.xslt.XPathXsltEvaluator;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xpath.objects.XObject;
import org.apache.xpath.objects.XRTreeFrag;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XSLT-Extension Klasse für den Xml-Response
 */
public class XmlResponseXsltExtension extends AbstractXsltExtension {

    /**
     * Hängt die Knoten aus dem Attribut node-set an den Xml-Response an
     */
    public void addNodesetToResponse(XSLProcessorContext context, ElemExtensionCall extensionElement) {
        String xPathExpression = extensionElement.getAttribute("node-set");
        XObject xPathResult = XPathXsltEvaluator.handleXPathExpression(context, extensionElement, xPathExpression);

        if (xPathResult != null && xPathResult.getType() == XObject.CLASS_RTREEFRAG) {

            // Only the first child of each listed node is copied, so any further siblings under
            // that node are not added to the response.
            NodeList nodeList = ((XRTreeFrag) xPathResult).convertToNodeset();
            Node xmlReturnResultNode = getTransformerInfo().getXmlResponseNode();

            for (int i = 0; i < nodeList.getLength(); i++) {
                Node item = nodeList.item(i).getFirstChild();
                // An empty fragment has no first child and adds nothing.
                if (item != null) {
                    // The node belongs to another document, so it must be imported, deep with all
                    // descendants, into the response's document before appendChild will accept it.
                    Node importNode = xmlReturnResultNode.getOwnerDocument().importNode(item, true);
                    xmlReturnResultNode.appendChild(importNode);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#getExtensionNamespace()
     */
    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/xml-response";
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return false;
    }
}
