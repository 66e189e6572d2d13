/*
 * Compiles the stored XSD with a JAXP schema factory and then validates the given XML against it.
 * The factory's resolver loads each xs:include and xs:import through
 * TransformationResourceResolverDb. The handler collects the reported errors and fatal errors into
 * an array. setFileResourceRepository must be called before validate, since each call builds a new
 * resolver from the repository.
 */
package de.garrinor.core.xml.validation;

import de.garrinor.core.transformer.xslt.TransformationResourceResolverDb;
import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Validates with the JAXP schema factory; xs:import and xs:include are resolved through the file resource
 * repository relative to the including schema.
 */
public class XmlSchemaValidationServiceImpl implements XmlSchemaValidationService {

	private FileResourceRepository fileResourceRepository;

	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	@Override
	public SAXParseException[] validate(FileResource xsd, Source xml) throws SAXException, IOException {
		TransformationResourceResolverDb resolver = new TransformationResourceResolverDb(fileResourceRepository);
		SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
		schemaFactory.setResourceResolver((type, namespaceURI, publicId, systemId, baseURI) -> {
			try {
				// The cast assumes that the resolver returns a StreamSource, and the baseURI that
				// the factory passes in lets relative schema locations resolve against the
				// including file.
				StreamSource source = (StreamSource) resolver.resolve(systemId, baseURI);
				LSInputImpl input = new LSInputImpl();
				input.setByteStream(source.getInputStream());
				input.setSystemId(source.getSystemId());
				return input;
			} catch (TransformerException e) {
				// The resolver callback cannot throw checked exceptions, so a failed lookup is
				// rethrown unchecked.
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		});
		// Giving the schema's fileresource URI as system id supplies the base URI for the main
		// schema's own includes and imports.
		Validator validator = schemaFactory.newSchema(new StreamSource(new ByteArrayInputStream(xsd.getContent()), xsd.getURI())).newValidator();
		final List<SAXParseException> errors = new ArrayList<SAXParseException>();
		// Warnings fall through to DefaultHandler, which ignores them, and errors are only
		// recorded, so validation goes on after each one.
		validator.setErrorHandler(new DefaultHandler() {

			@Override
			public void error(SAXParseException e) {
				errors.add(e);
			}

			@Override
			public void fatalError(SAXParseException e) {
				errors.add(e);
			}
		});
		validator.validate(xml);
		return errors.toArray(new SAXParseException[0]);
	}

}
