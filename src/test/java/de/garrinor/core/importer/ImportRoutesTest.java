/*
 * Tests the import routes inside the program's configured Spring context, with the data source and
 * JNDI bindings from WebTestSupport. Before each test, setUp stores the CITY and PERSON tables,
 * the schema, stylesheets and Groovy scripts as FILE_RESOURCE rows, a zipped ETL job, and six
 * import definitions. The statements use MERGE and IF NOT EXISTS so that the setup can repeat on
 * the shared database. Each test then imports persons through XMLImportDefinitionProcessor,
 * FileTransformingImporterService or TableImportService and checks the answer, the stored PERSON
 * rows, or the exception message.
 */
package de.garrinor.core.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.util.StreamUtils;
import org.xml.sax.InputSource;

import de.garrinor.domain.auth.User;
import de.garrinor.web.ProgramContext;
import de.garrinor.web.WebTestSupport;

/**
 * The import routes as the program's configuration joins them: import definitions (XSLT with response
 * XSLT and post script, ETL with its post script), the header-driven stream import and table-import packages.
 */
@ProgramContext
class ImportRoutesTest {

	static {
		// Runs when the class is loaded, before any test instance or autowired bean exists, so the
		// names the program looks up are already bound.
		WebTestSupport.bindJndi();
	}

	/**
	 * %s takes the person id. PERSON keeps its rows between tests and ID is the primary key, so
	 * tests that must insert use distinct ids (901, 902, 905).
	 */
	private static final String PERSONS = "<persons><person id='%s' zip='10115'>Anna</person></persons>";
	private static final Map<String, String> PARAMS = Map.of("validFrom", "2024-01-31");
	private final JdbcTemplate jdbc = new JdbcTemplate(WebTestSupport.DATA_SOURCE);
	/**
	 * Its id u7 appears in the post script's answer.
	 */
	private final User user = new User();

	@Autowired
	private XMLImportDefinitionProcessor processor;
	@Autowired
	private FileTransformingImporterService fileImporter;
	@Autowired
	private TableImportService tableImport;
	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		user.setId("u7");
		// IF NOT EXISTS and MERGE ... KEY make these statements safe to repeat before every test.
		jdbc.execute("CREATE TABLE IF NOT EXISTS CITY (ZIP VARCHAR2(5), NAME VARCHAR2(40))");
		jdbc.execute("MERGE INTO CITY KEY (ZIP) VALUES ('10115', 'Berlin')");
		jdbc.execute("CREATE TABLE IF NOT EXISTS PERSON (ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(40), CITY VARCHAR2(40),"
				+ " GUID VARCHAR2(32), VALID_TO DATE)");
		// The second argument fills the PATH column and is null for resources that have no folder.
		file("xsd", null, "importroutes/persons.xsd");
		file("xsl", "xslt", "importer/xslt/import.xsl");
		file("incl", "common", "importer/common/person.xsl");
		file("resp", "xslt", "importer/xslt/response.xsl");
		file("postxml", null, "importroutes/PostXml.groovy");
		file("postetl", null, "importroutes/PostEtl.groovy");
		// The ETL job's file is a zip with one entry, root.kjb; the job definition refers to this
		// row through the id 'kjbzip'.
		jdbc.update("MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES ('kjbzip', 'ROUTES', 'etl.zip', ?)",
				zip("root.kjb", "<job><name>root</name></job>"));
		jdbc.update("MERGE INTO ETL_JOB_DEFINITION KEY (ID) VALUES ('etl', 'ROUTES', 'etl', '1', 'kjbzip', 'root')");
		// Future accepts only server version 2.0 and later. EtlMissing points to the unknown ETL
		// job "none". EtlNoPost has an ETL job but no post script.
		definition("Xslt", "* - *", "xsl", null, null);
		definition("XsltPost", "* - *", "xsl", "postxml", null);
		definition("Future", "2.0 - *", "xsl", null, null);
		definition("Etl", "* - *", null, "postetl", "etl");
		definition("EtlMissing", "* - *", null, "postetl", "none");
		definition("EtlNoPost", "* - *", null, null, "etl");
	}

	/**
	 * The stored file name is the last segment of the classpath, so "importer/xslt/import.xsl"
	 * becomes "import.xsl".
	 */
	private void file(String id, String path, String classpath) throws Exception {
		jdbc.update("MERGE INTO FILE_RESOURCE (ID, CONTEXT, PATH, FILENAME, CONTENT) KEY (ID) VALUES (?, 'ROUTES', ?, ?, ?)", id, path,
				classpath.substring(classpath.lastIndexOf('/') + 1), StreamUtils.copyToByteArray(new ClassPathResource(classpath).getInputStream()));
	}

	/**
	 * Every definition uses version 1.0 and the schema 'xsd'. The response transform 'resp' is set
	 * only when a stylesheet is given, so ETL definitions have none.
	 */
	private void definition(String identifier, String versions, String xsl, String post, String etl) {
		jdbc.update("MERGE INTO XML_IMPORT_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, SUPPORTED_SERVER_VERSIONS, XSD_FILE_ID, XSLT_FILE_ID,"
				+ " RESPONSE_TRANSFORM_FILE_ID, POST_SCRIPT_FILE_ID, ETL_JOB_ID) KEY (ID) VALUES (?, 'Routes', ?, '1.0', ?, 'xsd', ?, ?, ?, ?)",
				identifier, identifier, versions, xsl, xsl != null ? "resp" : null, post, etl);
	}

	/**
	 * Takes alternating entry names and contents; an odd number of arguments fails with an index
	 * error at i + 1. For example, zip("root.kjb", "<job>…</job>") yields one entry.
	 */
	private static byte[] zip(Object... nameAndContent) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (int i = 0; i < nameAndContent.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) nameAndContent[i]));
				out.write(((String) nameAndContent[i + 1]).getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/**
	 * The input is parsed into a namespace-aware DOM before processing, and the answer is decoded
	 * as UTF-8 with surrounding whitespace removed.
	 */
	private String process(String identifier, String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		DOMSource source = new DOMSource(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
		return new String(processor.processImportWithDefinition(source, "routes", "1.0", identifier, true, PARAMS, user), StandardCharsets.UTF_8).trim();
	}

	/**
	 * Fails the test unless the call throws a RuntimeException, and returns that exception's
	 * message.
	 */
	private String message(Executable executable) {
		return assertThrows(RuntimeException.class, executable).getMessage();
	}

	@Test
	void xsltRouteImportsAndAnswersWithTheResponseXsltOrThePostScriptOutput() throws Exception {
		// The city is looked up from zip 10115, which gives "Anna Berlin".
		assertEquals("<result>1</result>", process("xslt", String.format(PERSONS, 901)));
		assertEquals("Anna Berlin", jdbc.queryForObject("SELECT NAME || ' ' || CITY FROM PERSON WHERE ID = 901", String.class));
		// With a post script, the answer is the script's output, which wraps the result and names
		// the user.
		assertEquals("<post user='u7'><result>1</result></post>", process("xsltpost", String.format(PERSONS, 902)));
	}

	@Test
	void etlRouteHandsTheResultOrTheFailureToItsMandatoryPostScript() throws Exception {
		// The post script receives either the ETL result or the failure message. The same id is
		// reused here because none of these calls is expected to insert a row.
		assertEquals("done: Result true", process("etl", String.format(PERSONS, 903)));
		assertEquals("failed: Could not find ETL Job Definition with id none", process("etlmissing", String.format(PERSONS, 903)));
		// An ETL definition without a post script is refused.
		assertTrue(message(() -> process("etlnopost", String.format(PERSONS, 903))).endsWith("required for an import with ETL."));
	}

	@Test
	void etlRouteRefusesInputItCannotRead() {
		// An unclosed root element cannot be read, so the ETL route must fail with its processing
		// error.
		StreamSource broken = new StreamSource(new StringReader("<persons>"));
		assertTrue(message(() -> processor.processImportWithDefinition(broken, "routes", "1.0", "etl", false, PARAMS, user))
				.startsWith("Processing failed for XML Import Definition"));
	}

	@Test
	void invalidInputUnsupportedServerVersionAndUnknownDefinitionAreRefused() {
		// "cvc-elt.1.a" is the schema validator's error for an undeclared root element. The last
		// assertion shows that none of the refused calls stored person 904.
		assertTrue(message(() -> process("xslt", "<people/>")).contains("Validation failed: cvc-elt.1.a"));
		assertTrue(message(() -> process("future", String.format(PERSONS, 904))).endsWith("Server version 1.0 is not supported (Expected 2.0 - *)."));
		assertTrue(message(() -> process("nope", String.format(PERSONS, 904))).endsWith("Could not be found."));
		assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM PERSON WHERE ID = 904", Integer.class));
	}

	@Test
	void streamImportRunsTheDefinitionItsHeaderNamesAndRefusesAFileWithoutHeader() throws Exception {
		// The processing instruction names the context, identifier and version of the definition
		// to run.
		String header = "<?unifiedImportRequest context=\"routes\" importIdentifier=\"xslt\" importVersion=\"1.0\"?>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fileImporter.doStreamImport(new ByteArrayInputStream((header + String.format(PERSONS, 905)).getBytes()), out, PARAMS, user);
		assertEquals("<result>1</result>", out.toString().trim());
		out.reset();
		// A stream without the header is refused before anything is written to out, and person 906
		// is never stored.
		assertEquals("No processing instructions could be found.",
				message(() -> fileImporter.doStreamImport(new ByteArrayInputStream(String.format(PERSONS, 906).getBytes()), out, PARAMS, user)));
		assertEquals(0, out.size());
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM PERSON WHERE ID IN (905, 906)", Integer.class));
	}

	@Test
	void tableImportRefusesDevelopmentPackagesUnlessAllowedAndTheStartChecksThePackageFolder() throws Exception {
		// A package in development mode is refused by default.
		String development = pkg("development");
		assertTrue(message(() -> tableImport.importZipFile(development)).startsWith("Es ist nicht erlaubt ein Entwicklungspaket"));
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.getCurrentContextBuilder();
		// Allows development packages and points the package folder at the temp directory holding
		// the package. A fresh root context then imports that folder while it starts.
		jndi.bind("java:comp/env/tableimport/acceptDevelopmentPackage", true);
		jndi.bind("java:comp/env/tableimport/packageDir", dir.toString());
		try {
			// the program imports the package folder when it starts; allowed, the package still needs its signature
			BeanCreationException e = assertThrows(BeanCreationException.class, () -> new ClassPathXmlApplicationContext("spring/root-context.xml"));
			// The package's signature 'AAAA' does not match a.xml, so the start fails with the
			// hash error.
			assertEquals("Der Hash der Datei 'a.xml' stimmt nicht!", e.getMostSpecificCause().getMessage());
		} finally {
			// Binds the WebTestSupport names again so that later tests run with them.
			WebTestSupport.bindJndi();
		}
	}

	/**
	 * Writes a zip with an import.xml manifest, which names the mode and gives a.xml the signature
	 * 'AAAA', plus a.xml itself. The file is named after the mode and placed in the temp
	 * directory.
	 */
	private String pkg(String mode) throws Exception {
		Path file = dir.resolve(mode + ".zip");
		try (FileOutputStream out = new FileOutputStream(file.toFile())) {
			out.write(zip("import.xml", "<import mode='" + mode + "'><file name='a.xml' signature='AAAA'/></import>", "a.xml", "<import/>"));
		}
		return file.toString();
	}
}
