package de.garrinor.utils.xml;

import java.io.BufferedReader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * Set of utility methods handling XML
 * 
 */
public class XmlUtils {

    private static final Logger log = LoggerFactory.getLogger(XmlUtils.class);

    /**
     * Retrieve the first element of a DOM node.
     * 
     * @param parent
     * @return the first child element or null
     */
    public static Element getFirstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null) {
            // Text, comment and other non-element children are skipped.
            if (Node.ELEMENT_NODE == n.getNodeType())
                return (Element) n;
            n = n.getNextSibling();
        }
        return null;
    }

    /**
     * Retrieve the next sibling element of an another element of a DOM node.
     * 
     * @param el
     * @return the next sibling element or null
     */
    public static Element getNextElement(Element el) {
        Node nd = el.getNextSibling();
        while (nd != null) {
            if (nd.getNodeType() == Node.ELEMENT_NODE)
                return (Element) nd;
            nd = nd.getNextSibling();
        }
        return null;
    }

    /**
     * Only direct children of the document are searched, so a processing instruction inside the
     * root element is never found.
     */
    public static ProcessingInstruction getFirstProcessingInstruction(Document doc) {
        Node n = doc.getFirstChild();
        while (n != null) {
            if (Node.PROCESSING_INSTRUCTION_NODE == n.getNodeType())
                return (ProcessingInstruction) n;
            n = n.getNextSibling();
        }
        return null;
    }

    /**
     * Tries to serialize a given XML node.
     * 
     * @param node
     * @return the serialized node with trimmed lines joined together
     */
    public static String serializeNodeToXml(Node node) {
        // Returned unchanged when serialization throws; the error is logged instead of propagated.
        String result = "[Serialization failed]";

        try {
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();

            // Requests the DOM Load and Save implementation, which provides the serializer.
            DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");

            LSSerializer writer = impl.createLSSerializer();

            BufferedReader br = new BufferedReader(new StringReader(writer.writeToString(node)));
            StringBuilder sb = new StringBuilder();
            String line;
            // Each line is trimmed and appended without a separator, so indentation and line
            // breaks are lost and text spanning lines is glued together.
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            
            result = sb.toString();

        } catch (Exception e) {
            log.error("Serialization of node [" + node.getLocalName() + "] failed", e);
        }

        return result;
    }
}
