/*
 * Runs XmlSchemaInliner on a schema whose includes nest, then checks that the output text holds no
 * include and that a validator built from that text alone applies the included types.
 */
package de.garrinor.core.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.filesystem.FileSystemFileResourceRepository;

import java.io.StringReader;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.xml.validation.XmlValidator;
import org.springframework.xml.validation.XmlValidatorFactory;

class XmlSchemaInlinerTest {

	@Test
	void includesAtAnyDepthBecomeOneSchema() throws Exception {
		FileResourceRepository repository = new FileSystemFileResourceRepository();
		String schema = new XmlSchemaInliner(repository.findByName(null, getClass().getResource("/xsd/main.xsd").getPath()),
				repository).inlineSchema().toString();
		// A plain text check: any remaining include element, or any other occurrence of the word,
		// fails it.
		assertFalse(schema.contains("include"));

		// common.xsd, included twice, is merged once; the Id type from it applies
		XmlValidator validator = XmlValidatorFactory.createValidator(new ByteArrayResource(schema.getBytes("UTF-8")),
				XMLConstants.W3C_XML_SCHEMA_NS_URI);
		// The validator reads the merged schema from bytes, so nothing can be resolved from disk;
		// the pass/fail pair of id 5 and id x shows the included Id type is in force.
		assertEquals(0, validator.validate(new StreamSource(new StringReader("<order xmlns='urn:t'><id>5</id></order>"))).length);
		assertNotEquals(0, validator.validate(new StreamSource(new StringReader("<order xmlns='urn:t'><id>x</id></order>"))).length);
	}
}
