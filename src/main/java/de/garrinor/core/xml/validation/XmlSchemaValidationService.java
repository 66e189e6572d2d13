package de.garrinor.core.xml.validation;

import de.garrinor.domain.FileResource;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Validates XML against an XML schema stored as file resource.
 */
public interface XmlSchemaValidationService {

	/**
	 * @return the errors found, an empty array if the XML is valid
	 */
	SAXParseException[] validate(FileResource xsd, Source xml) throws SAXException, IOException;

}
