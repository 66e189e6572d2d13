package de.garrinor.core.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import de.garrinor.utils.SessionIdGeneratorRandomBigInt;

/**
 * The JDBC export on H2, with the service wired and started by a Spring context.
 */
class XMLExporterServiceImplTest {

	private static final FileResourceRepository resources = new ClasspathResources();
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
		exporter = ctx.getBean(XMLExporterService.class);
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		SimpleNamingContextBuilder.getCurrentContextBuilder().deactivate();
	}

	private static XMLExportDefinition definition(FileResource mapping) {
		XMLExportDefinition def = new XMLExportDefinition();
		def.setContext("EXPORT");
		def.setIdentifier("ORDERS");
		def.setJdbcDatasourceName("jdbc/exportSource");
		def.setMappingFileResource(mapping);
		def.setTemplateFileResource(resources.findByName("EXPORT", "template.xml"));
		return def;
	}

	@Test
	void exportsRowsOfNestedAndIncludedFragmentsBetweenPreAndPostProcessing() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.exportAdvanced(out, definition(resources.findByName("EXPORT", "mapping.xml")), Map.of("CUST", "ACME"), "UTF-8", false);

		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><export><title>Orders</title><orders>"
				+ "<order><number type=\"order\">1</number><customer>ACME</customer><items>"
				+ "<item><name gift=\"false\">Ink</name><qty>5</qty></item>"
				+ "<item><name gift=\"true\">Pen</name><qty>2</qty></item></items></order>"
				+ "<order><number type=\"order\">2</number><customer>ACME</customer><note>urgent</note></order>"
				+ "</orders></export>", out.toString(StandardCharsets.UTF_8));
		assertEquals(1, db.queryForObject("SELECT COUNT(*) FROM EXPORT_LOG WHERE CUSTOMER = 'ACME'", Integer.class));
	}

	@Test
	void missingMappingOrIncludedResourceIsReported() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(ResourceIsMissingException.class, () -> exporter.export(out, definition(null), Map.of()));

		FileResource mapping = resources.findByName("EXPORT", "mapping.xml");
		mapping.setContent("<d><fragment-include location=\"missing.xml\"/></d>".getBytes(StandardCharsets.UTF_8));
		assertThrows(ResourceIsMissingException.class, () -> exporter.export(out, definition(mapping), Map.of()));
	}

	/**
	 * File resources of the context read from src/test/resources/export; null when absent, like the
	 * stored ones.
	 */
	private static class ClasspathResources implements FileResourceRepository {

		@Override
		public FileResource findById(String id) {
			return null;
		}

		@Override
		public FileResource findByName(String context, String filename) {
			try (InputStream in = getClass().getResourceAsStream("/export/" + filename)) {
				if (in == null) {
					return null;
				}
				FileResource r = new FileResource();
				r.setContext(context);
				r.setFilename(filename);
				r.setContent(in.readAllBytes());
				return r;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public FileResource findByRelativeFilename(String relativeFilename, String baseFilename, String context) {
			return findByName(context, relativeFilename);
		}

		@Override
		public void clearCache() {
		}
	}
}
