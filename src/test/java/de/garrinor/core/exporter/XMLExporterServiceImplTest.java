package de.garrinor.core.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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
import de.garrinor.core.exporter.generator.jdbc.SqlScriptParameterResolver;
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

	static final FileResourceRepository resources = new FileSystemFileResourceRepository();
	static final String DIR = "src/test/resources/export/";
	private static GenericApplicationContext ctx;
	private static XMLExporterService exporter;
	private static JdbcTemplate db;

	@BeforeAll
	static void setUp() throws Exception {
		DataSource ds = new DriverManagerDataSource("jdbc:h2:mem:export;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new ResourceDatabasePopulator(new ClassPathResource("export/data.sql")).execute(ds);
		db = new JdbcTemplate(ds);
		SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/exportSource", ds);
		ctx = new GenericApplicationContext();
		exporter = start(ctx);
	}

	/**
	 * Registers and starts the export service in the given context, as the program wires it.
	 */
	static XMLExporterService start(GenericApplicationContext ctx) {
		ctx.registerBean(JndiTemplate.class);
		ctx.registerBean(XMLExporterServiceImpl.class, () -> {
			XMLExporterServiceImpl s = new XMLExporterServiceImpl();
			s.setSessionIdGenerator(new SessionIdGeneratorRandomBigInt());
			s.setFileResourceRepository(resources);
			s.setSqlScriptParameterResolver(new SqlScriptParameterResolver("${", "}"));
			s.setExtendedStatementPreprocessor(new ExtendedStatementPreprocessorMvel2());
			return s;
		});
		ctx.refresh();
		return ctx.getBean(XMLExporterService.class);
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		// JNDI stays active: the JVM keeps the first builder, so after deactivate() later bindings would not be seen.
	}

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
		exporter.exportAdvanced(out, definition(resources.findByName("EXPORT", DIR + "mapping.xml")), Map.of("CUST", "ACME"), "UTF-8", false);

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><export><title>Orders</title><orders>"
				+ "<order><number type=\"order\">1</number><customer>ACME</customer><items>"
				+ "<item><name gift=\"false\">Ink</name><qty>5</qty></item>"
				+ "<item><name gift=\"true\">Pen</name><qty>2</qty></item></items></order>"
				+ "<order><number type=\"order\">2</number><customer>ACME</customer><note>urgent</note></order>"
				+ "</orders></export>", out.toString(StandardCharsets.UTF_8));
		assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM EXPORT_LOG WHERE CUSTOMER = 'ACME'", Integer.class));
	}

	@Test
	void missingMappingIsReported() {
		assertThrows(ResourceIsMissingException.class, () -> exporter.export(new ByteArrayOutputStream(), definition(null), Map.of()));
	}
}
