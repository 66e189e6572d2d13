/*
 * Tests the import pieces without a Spring context. TransformingImporterService is built with a
 * hand-made XSLT transformer, five extensions, an H2 data source and a recording protocol adapter,
 * and stylesheets from src/test/resources/importer. Other tests run inline stylesheets through the
 * transformer, check that a failed transform fails the import, and validate XML against a schema
 * whose includes come from the same repository.
 */
package de.garrinor.core.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.xml.sax.SAXParseException;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.core.transformer.xslt.SpringBasedExtensibleXsltTransformer;
import de.garrinor.core.transformer.xslt.SpringBeanExtensionHandler;
import de.garrinor.core.transformer.xslt.TransformerInfo;
import de.garrinor.core.transformer.xslt.XsltExtension;
import de.garrinor.core.transformer.xslt.extensions.CrudJdbcXsltExtensions;
import de.garrinor.core.transformer.xslt.extensions.DateTimeXsltExtension;
import de.garrinor.core.transformer.xslt.extensions.UUIDGeneratorXsltExtension;
import de.garrinor.core.transformer.xslt.extensions.WriteLogXsltExtension;
import de.garrinor.core.transformer.xslt.extensions.XmlResponseXsltExtension;
import de.garrinor.core.xml.validation.XmlSchemaValidationServiceImpl;
import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.filesystem.FileSystemFileResourceRepository;

class XmlImportTest {

	/**
	 * resource() reads every file through this repository under src/test/resources/importer with
	 * context "IMPORTER".
	 */
	private static final FileResourceRepository REPOSITORY = new FileSystemFileResourceRepository();

	@Test
	void transformImportsPersonsInsertingThenUpdatingAndAnswersFromTheResponseNode() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps this database for the whole JVM, and its tables are created
		// without IF NOT EXISTS, so the test can run only once per JVM.
		dataSource.setURL("jdbc:h2:mem:xmlimport;MODE=Oracle;DB_CLOSE_DELAY=-1");
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		jdbc.execute("CREATE TABLE CITY (ZIP VARCHAR2(5), NAME VARCHAR2(40))");
		jdbc.execute("INSERT INTO CITY VALUES ('10115', 'Berlin'), ('80331', 'Muenchen')");
		jdbc.execute("CREATE TABLE PERSON (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), CITY VARCHAR2(40), GUID VARCHAR2(32), VALID_TO DATE)");

		List<Object[]> protocol = new ArrayList<>();
		TransformingImporterService service = new TransformingImporterService();
		service.setDataSource(dataSource);
		service.setExtensibleXsltTransformer(transformer());
		// The proxy records the argument array of each adapter call and returns null for every
		// method.
		service.setBssProtocolAdapter((BssProtocolAdapter) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BssProtocolAdapter.class }, (proxy, method, args) -> {
					protocol.add(args);
					return null;
				}));

		// Both runs import the same ids 1 and 2; only the first person's name changes between
		// them.
		String persons = "<persons><person id='1' zip='10115'>%s</person><person id='2' zip='80331'>Bert</person></persons>";
		List<String> rows = new ArrayList<>();
		// Each run adds two rows, so rows 0 and 1 come from the first run and rows 2 and 3 from
		// the second.
		for (String name : new String[] { "Anna", "Anna B." }) {
			StringWriter result = new StringWriter();
			service.transform(new StreamSource(new StringReader(String.format(persons, name))), new StreamResult(result),
					Map.of("validFrom", "2024-01-31"), null, resource("xslt/import.xsl"),
					resource("xslt/response.xsl"), null, null);
			assertEquals("<result>2</result>", result.toString().trim());
			rows.addAll(jdbc.queryForList("SELECT ID || ' ' || NAME || ' ' || CITY || ' ' || TO_CHAR(VALID_TO, 'YYYY-MM-DD') || ' ' || GUID"
					+ " FROM PERSON ORDER BY ID", String.class));
		}
		// VALID_TO is one year after validFrom (2024-01-31 gives 2025-01-31), and the GUID is 32
		// upper-case hex digits.
		assertTrue(rows.get(0).matches("1 Anna Berlin 2025-01-31 [0-9A-F]{32}"), rows.toString());
		// the second run updates by ID, all but the GUID (allow-update="false")
		assertEquals(List.of(rows.get(0).replace("Anna", "Anna B."), rows.get(1)), rows.subList(2, 4));
		// writeLog: action, message, reference id, info1, count1, running number and detail flag of each entry
		assertEquals(4, protocol.size());
		assertEquals(List.of("IMPORT", "persons: 2", "-1", "", 2, 0, false), entry(protocol.get(0)));
		assertEquals(List.of("DONE", "done", "-1", "", 0, 1, false), entry(protocol.get(1)));
	}

	private static SpringBasedExtensibleXsltTransformer transformer() {
		SpringBasedExtensibleXsltTransformer transformer = new SpringBasedExtensibleXsltTransformer();
		// The extension handler is given as a class name. The extensions are passed as a list, and
		// the response extension's prefix is the one stylesheet() declares.
		transformer.setExtensionHandlerClass(SpringBeanExtensionHandler.class.getName());
		transformer.setFileResourceRepository(REPOSITORY);
		transformer.setXsltExtensionRepository(new ArrayList<XsltExtension>(Arrays.asList(new CrudJdbcXsltExtensions(),
				new DateTimeXsltExtension(), new UUIDGeneratorXsltExtension(), new WriteLogXsltExtension(), new XmlResponseXsltExtension())));
		return transformer;
	}

	/** A stylesheet of these templates, with the response extension's prefix "resp". */
	private static TransformerInfo.Builder stylesheet(String templates, ByteArrayOutputStream response) {
		FileResource xsl = new FileResource();
		xsl.setContext("IMPORTER");
		xsl.setFilename("inline.xsl");
		xsl.setContent(("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' extension-element-prefixes='resp'"
				+ " xmlns:resp='http://www.garrinor.de/extensions/xml-response'>" + templates + "</xsl:stylesheet>").getBytes(StandardCharsets.UTF_8));
		// The input is a fixed <a/> and the ordinary output is discarded; only the response stream
		// is read back.
		return new TransformerInfo.Builder(new StreamSource(new StringReader("<a/>")), xsl, new StreamResult(new StringWriter())).xmlResponse(response);
	}

	@Test
	void anEmptyNodeSetAddsNothingToTheResponse() throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// transform returns an error instead of throwing it, so null means success. An empty
		// variable must leave the response as an empty <response/>.
		assertNull(transformer().transform(stylesheet("<xsl:template match='/'><xsl:variable name='none'><xsl:if test='false()'/></xsl:variable>"
				+ "<resp:addNodesetToResponse node-set='$none'/></xsl:template>", response).build()));
		assertTrue(response.toString().trim().endsWith("<response/>"), response.toString());
	}

	@Test
	void aStylesheetThatDoesNotCompileGivesItsError() {
		// A stylesheet that does not compile is thrown as TransformerConfigurationException rather
		// than returned.
		assertThrows(TransformerConfigurationException.class,
				() -> transformer().transform(stylesheet("<xsl:template match='/'>", null).build()));
	}

	@Test
	void aTransformReturningItsErrorFailsTheImport() {
		TransformingImporterService service = new TransformingImporterService();
		// The stub returns an error, and the service must throw it wrapped as the cause of a new
		// TransformerException.
		service.setExtensibleXsltTransformer(info -> new TransformerException("failed"));
		TransformerException e = assertThrows(TransformerException.class, () -> service.transform(new StreamSource(new StringReader("<a/>")),
				new StreamResult(new StringWriter()), Map.of(), null, null, null, null, null));
		assertEquals("failed", e.getCause().getMessage());
	}

	private static FileResource resource(String name) {
		return REPOSITORY.findByName("IMPORTER", "src/test/resources/importer/" + name);
	}

	/**
	 * Fails with an index error if the recorded call had fewer than 22 arguments.
	 */
	private static List<Object> entry(Object[] custom) {
		return List.of(custom[1], custom[2], custom[5], custom[8], custom[12], custom[20], custom[21]);
	}

	@Test
	void schemaValidationResolvesIncludesThroughTheRepositoryAndReturnsTheErrors() throws Exception {
		XmlSchemaValidationServiceImpl validation = new XmlSchemaValidationServiceImpl();
		// The repository is needed so that schema includes can be resolved through it.
		validation.setFileResourceRepository(REPOSITORY);
		FileResource xsd = resource("xsd/person.xsd");
		// A valid document yields an empty array, not null.
		assertEquals(0, validation.validate(xsd, new StreamSource(new StringReader("<person zip='10115'/>"))).length);
		SAXParseException[] errors = validation.validate(xsd, new StreamSource(new StringReader("<person zip='1X'/>")));
		// An invalid document yields errors whose first message names the bad value 1X.
		assertTrue(errors.length > 0 && errors[0].getMessage().contains("1X"), Arrays.toString(errors));
	}
}
