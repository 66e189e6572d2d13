package de.garrinor.core.xml;

import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Merges a stored XSD and the schemas its xs:include and xs:import elements name (found through
 * the FileResourceRepository, relative to the naming file) into one schema, as a WSDL carries it.
 * Each file is merged once, its components take the main schema's target namespace; an import
 * without schemaLocation stays.
 */
public class XmlSchemaInliner {

	private static final String XMLNS = XMLConstants.XMLNS_ATTRIBUTE_NS_URI;

	private final FileResource xsd;
	private final FileResourceRepository fileResourceRepository;
	private final Set<String> mergedUris = new HashSet<>();

	public XmlSchemaInliner(FileResource xsd, FileResourceRepository fileResourceRepository) {
		this.xsd = xsd;
		this.fileResourceRepository = fileResourceRepository;
	}

	public StringWriter inlineSchema() throws Exception {
		Element schema = parse(xsd);
		mergedUris.add(xsd.getURI());
		inline(schema, xsd, schema);
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(schema.getOwnerDocument()),
				new StreamResult(writer));
		return writer;
	}

	/**
	 * Removes the includes and imports of schema (read from resource) and adds the components of
	 * the schemas they name to target.
	 */
	private void inline(Element schema, FileResource resource, Element target) throws Exception {
		for (Element ref : children(schema)) {
			String location = ref.getAttribute("schemaLocation");
			if (!isReference(ref) || location.isEmpty()) {
				continue;
			}
			schema.removeChild(ref);
			FileResource named = fileResourceRepository.findByRelativeFilename(location, resource.getFullName(),
					resource.getContext());
			if (named == null) {
				throw new FileNotFoundException(location + " (from " + resource.getFullName() + ")");
			}
			if (!mergedUris.add(named.getURI())) {
				continue;
			}
			Element namedSchema = parse(named);
			inline(namedSchema, named, target);
			for (Element component : children(namedSchema)) {
				Element copy = (Element) target.getOwnerDocument().importNode(component, true);
				// the prefixes its schema declared go to the root (not all parsers take them
				// from inner elements), or onto the component where the root binds them otherwise
				NamedNodeMap attributes = namedSchema.getAttributes();
				for (int i = 0; i < attributes.getLength(); i++) {
					Attr attribute = (Attr) attributes.item(i);
					if (!XMLNS.equals(attribute.getNamespaceURI())) {
						continue;
					}
					if (!target.hasAttributeNS(XMLNS, attribute.getLocalName())) {
						target.setAttributeNS(XMLNS, attribute.getName(), attribute.getValue());
					} else if (!target.getAttributeNS(XMLNS, attribute.getLocalName()).equals(attribute.getValue())
							&& !copy.hasAttributeNS(XMLNS, attribute.getLocalName())) {
						copy.setAttributeNS(XMLNS, attribute.getName(), attribute.getValue());
					}
				}
				target.insertBefore(copy, isReference(component) ? target.getFirstChild() : null);
			}
		}
	}

	private static boolean isReference(Element e) {
		return XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(e.getNamespaceURI())
				&& ("include".equals(e.getLocalName()) || "import".equals(e.getLocalName()));
	}

	private static List<Element> children(Element parent) {
		List<Element> elements = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				elements.add((Element) n);
			}
		}
		return elements;
	}

	private static Element parse(FileResource resource) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(resource.getContent())).getDocumentElement();
	}
}
