package de.garrinor.core.xml.partialdom;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds small DOMs of parts of an XML stream, so large files need not be read into memory whole.
 */
public class PartialDomService {

	/**
	 * Reads the stream in one pass and builds, for each base tag (an element's local name), a DOM
	 * of the first element of that name, without namespaces. Reading stops once all are found; a
	 * base tag that does not occur is missing from the result.
	 */
	public Map<String, XMLTag> createDoms(InputStream inputStream, Set<String> baseTags)
			throws XMLStreamException, ParserConfigurationException {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
		Map<String, XMLTag> doms = new HashMap<String, XMLTag>();
		// base tag -> node of its DOM that takes the next content
		Map<String, Node> openNodes = new HashMap<String, Node>();
		try {
			while (reader.hasNext() && doms.size() < baseTags.size()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					String name = reader.getLocalName();
					if (baseTags.contains(name) && !openNodes.containsKey(name) && !doms.containsKey(name)) {
						openNodes.put(name, builder.newDocument());
					}
					for (Map.Entry<String, Node> entry : openNodes.entrySet()) {
						Element element = document(entry.getValue()).createElement(name);
						for (int i = 0; i < reader.getAttributeCount(); i++) {
							element.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
						}
						entry.setValue(entry.getValue().appendChild(element));
					}
				} else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA) {
					for (Node node : openNodes.values()) {
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							node.appendChild(node.getOwnerDocument().createTextNode(reader.getText()));
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT) {
					for (Iterator<Map.Entry<String, Node>> it = openNodes.entrySet().iterator(); it.hasNext();) {
						Map.Entry<String, Node> entry = it.next();
						Node parent = entry.getValue().getParentNode();
						if (parent.getNodeType() == Node.DOCUMENT_NODE) {
							doms.put(entry.getKey(), XMLDoc.from(parent, true));
							it.remove();
						} else {
							entry.setValue(parent);
						}
					}
				}
			}
		} finally {
			reader.close();
		}
		return doms;
	}

	private static Document document(Node node) {
		return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
	}
}
