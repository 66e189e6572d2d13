/*
 * Tests the XML export service end to end against an in-memory H2 database in Oracle mode. setUp
 * loads export/data.sql into the database, binds the data source under the JNDI name that the
 * export definitions use, and starts the service in a Spring context. Each test builds a
 * definition from the mapping and template files under DIR, runs an export, and checks the written
 * XML or the EXPORT_LOG rows the run leaves behind. All tests share one database and one service,
 * so a change such as the EXPORTED update in the last test stays for any test that runs after it.
 */
package de.garrinor.core.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jndi.JndiTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessorMvel2;
import de.garrinor.core.exporter.generator.StreamingXmlFragmentGenerator;
import de.garrinor.core.exporter.generator.jdbc.JdbcFragmentStatementRunnerService;
import de.garrinor.core.exporter.generator.jdbc.SqlScriptParameterResolver;
import de.garrinor.core.exporter.parser.XmlFragmentDefinitionParser;
import de.garrinor.core.xml.ResourceIsMissingException;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.filesystem.FileSystemFileResourceRepository;
import de.garrinor.utils.SessionIdGeneratorRandomBigInt;

/**
 * The JDBC export on H2, with the service wired and started by a Spring context.
 */
class XMLExporterServiceImplTest {

	/**
	 * Serves both the service wiring and the tests; each lookup uses context "EXPORT" and a file
	 * name that starts with the relative path DIR.
	 */
	static final FileResourceRepository resources = new FileSystemFileResourceRepository();
	static final String DIR = "src/test/resources/export/";
	private static GenericApplicationContext ctx;
	private static XMLExporterService exporter;
	private static JdbcTemplate db;
	private static DataSource ds;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive when its last connection closes.
		// DriverManagerDataSource opens a new connection on every call, so without this setting
		// the tables from data.sql would be gone before the first test.
		ds = new DriverManagerDataSource("jdbc:h2:mem:export;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new ResourceDatabasePopulator(new ClassPathResource("export/data.sql")).execute(ds);
		db = new JdbcTemplate(ds);
		// The definitions name "jdbc/exportSource", and the service resolves that name under
		// java:comp/env/. emptyActivatedContextBuilder installs the mock naming context so that
		// this binding is what JNDI lookups see.
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/exportSource", ds);
		ctx = new GenericApplicationContext();
		exporter = start(ctx);
	}

	/**
	 * Registers and starts the export service in the given context, as the program wires it.
	 */
	static XMLExporterService start(GenericApplicationContext ctx) {
		// Both beans must be registered before refresh(), because refresh() creates the singletons
		// and runs their lifecycle callbacks.
		ctx.registerBean(JndiTemplate.class);
		// The supplier sets the collaborators by hand. The two resolver arguments are the
		// delimiters of placeholders in SQL scripts, so CUST is written as ${CUST}.
		ctx.registerBean(XMLExporterServiceImpl.class, () -> {
			XMLExporterServiceImpl s = new XMLExporterServiceImpl();
			s.setSessionIdGenerator(new SessionIdGeneratorRandomBigInt());
			s.setFileResourceRepository(resources);
			s.setSqlScriptParameterResolver(new SqlScriptParameterResolver("${", "}"));
			s.setExtendedStatementPreprocessor(new ExtendedStatementPreprocessorMvel2());
			return s;
		});
		ctx.refresh();
		// Looked up by interface type, which works only while exactly one bean implements
		// XMLExporterService.
		return ctx.getBean(XMLExporterService.class);
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		// JNDI stays active: the JVM keeps the first builder, so after deactivate() later bindings would not be seen.
	}

	/**
	 * Only the mapping varies between tests; passing null lets a test check the missing-resource
	 * path. The data source name is given without the java:comp/env/ prefix.
	 */
	private static XMLExportDefinition definition(FileResource mapping) {
		XMLExportDefinition def = new XMLExportDefinition();
		def.setContext("EXPORT");
		def.setIdentifier("ORDERS");
		def.setJdbcDatasourceName("jdbc/exportSource");
		def.setMappingFileResource(mapping);
		def.setTemplateFileResource(resources.findByName("EXPORT", DIR + "template.xml"));
		return def;
	}

	@Test
	void exportsRowsOfNestedAndIncludedFragmentsBetweenPreAndPostProcessing() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The parameter map supplies CUST, which the mapping's statements use to select ACME's
		// orders.
		exporter.exportAdvanced(out, definition(resources.findByName("EXPORT", DIR + "mapping.xml")), Map.of("CUST", "ACME"), "UTF-8", false);

		// Order 1 has two nested item rows and no note, so it gets an items element and no note
		// element. Order 2 has a note and no items, so it gets the reverse. The gift attribute is
		// written as false or true for each item.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><export><title>Orders</title><orders>"
				+ "<order><number type=\"order\">1</number><customer>ACME</customer><items>"
				+ "<item><name gift=\"false\">Ink</name><qty>5</qty></item>"
				+ "<item><name gift=\"true\">Pen</name><qty>2</qty></item></items></order>"
				+ "<order><number type=\"order\">2</number><customer>ACME</customer><note>urgent</note></order>"
				+ "</orders></export>", out.toString(StandardCharsets.UTF_8));
		// Exactly one EXPORT_LOG row for ACME must exist after this export.
		assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM EXPORT_LOG WHERE CUSTOMER = 'ACME'", Integer.class));
	}

	@Test
	void missingMappingIsReported() {
		// A definition without a mapping resource must make export throw
		// ResourceIsMissingException.
		assertThrows(ResourceIsMissingException.class, () -> exporter.export(new ByteArrayOutputStream(), definition(null), Map.of()));
	}

	@Test
	void nullPlaceholderValueOfAScriptIsBoundAsSqlNull() {
		// A HashMap is needed because Map.of rejects null values.
		Map<String, Object> params = new HashMap<>();
		params.put("CUST", null);
		exporter.export(new ByteArrayOutputStream(), definition(resources.findByName("EXPORT", DIR + "mapping.xml")), params);
		// The placeholder is bound as SQL NULL, so the row matches IS NULL instead of holding the
		// placeholder text.
		assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM EXPORT_LOG WHERE CUSTOMER IS NULL", Integer.class));
	}

	@Test
	void keptCdataElementWithoutValueIsWrittenEmpty() {
		FileResource mapping = resources.findByName("EXPORT", DIR + "mapping.xml");
		// "." does not match line breaks here, so the first replacement removes the
		// post-processing block only if it sits on one line. The second replacement makes NOTE a
		// CDATA element that is kept when it is empty.
		mapping.setContent(new String(mapping.getContent(), StandardCharsets.UTF_8).replaceAll("<post-processing>.*</post-processing>", "")
				.replace("<source-field>NOTE</source-field>", "<source-field>NOTE</source-field><element-type>cdata</element-type><remove-empty-element>false</remove-empty-element>")
				.getBytes(StandardCharsets.UTF_8));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(out, definition(mapping), Map.of("CUST", "ACME"));
		// Order 1 has no note, so its note element must be written as an empty CDATA section
		// rather than dropped.
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<customer>ACME</customer><note><![CDATA[]]></note><items>"), out.toString(StandardCharsets.UTF_8));
	}

	@Test
	void reusedGeneratorFindsTheFragmentsOfTheNextDefinition() {
		// Marks ACME's orders as exported in the shared database; the mark is not undone
		// afterwards.
		db.update("UPDATE ORDERS SET EXPORTED = 1 WHERE CUSTOMER = 'ACME'");
		// One generator instance runs twice, first with an empty export-definition and then with
		// the real mapping. The second output must still contain order 1, which shows that the
		// fragments of the first definition do not take the place of the next definition's
		// fragments.
		StreamingXmlFragmentGenerator generator = new StreamingXmlFragmentGenerator(new JdbcFragmentStatementRunnerService(
				new SqlScriptParameterResolver("${", "}"), new ExtendedStatementPreprocessorMvel2(), ds), null, "EXPORT_ORDERS");
		byte[] template = resources.findByName("EXPORT", DIR + "template.xml").getContent();
		FileResource none = resources.findByName("EXPORT", DIR + "mapping.xml");
		// Changes only this in-memory FileResource to an empty definition; the mapping is read
		// again for the second run.
		none.setContent("<export-definition/>".getBytes(StandardCharsets.UTF_8));
		generator.startGenerator(new XmlFragmentDefinitionParser().parseFragmentDefinition(none, resources),
				new ByteArrayInputStream(template), new ByteArrayOutputStream(), new HashMap<>());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		generator.startGenerator(new XmlFragmentDefinitionParser().parseFragmentDefinition(resources.findByName("EXPORT", DIR + "mapping.xml"), resources),
				new ByteArrayInputStream(template), out, new HashMap<>(Map.of("CUST", "ACME")));
		assertTrue(out.toString(StandardCharsets.UTF_8).contains("<order><number type=\"order\">1</number><customer>ACME</customer>"), out.toString(StandardCharsets.UTF_8));
	}
}
