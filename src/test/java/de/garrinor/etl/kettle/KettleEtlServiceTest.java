/*
 * Drives KettleEtlService with its collaborators set up by hand. A test JNDI context holds the
 * Kettle data source settings and an analyse URL, an in-memory repository serves definitions from
 * a map, and a resolver subclass records each job it prepares in lastJob. Tests run jobs by id or
 * by context, identifier and version, then inspect the recorded job's variables and the root job
 * file the service unpacked into the temp directory. The service, the definitions and lastJob are
 * shared across tests, and lastJob holds only the most recent run.
 */
package de.garrinor.etl.kettle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garrinor.domain.FileResource;
import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.domain.EtlJobDefinition;
import de.garrinor.etl.persistence.repositories.EtlJobDefinitionRepository;
import de.garrinor.kettle.KettleDataSourceSettings;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pentaho.di.core.parameters.UnknownParamException;
import org.pentaho.di.job.Job;
import org.springframework.jndi.JndiTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.test.util.ReflectionTestUtils;

class KettleEtlServiceTest {

	/**
	 * Each definition is stored under its id and under "IMPORT/id/2", the two keys the
	 * repository's lookup methods build.
	 */
	private static final Map<String, EtlJobDefinition> definitions = new HashMap<>();
	private static final KettleEtlService service = new KettleEtlService();
	private static byte[] zip;
	private static Job lastJob;

	@BeforeAll
	static void start() throws Exception {
		// The activated builder makes this context the JVM's initial JNDI context, so the
		// JndiTemplate lookups of the service and the resolver see the bindings below.
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		KettleDataSourceSettings settings = new KettleDataSourceSettings();
		settings.setUrl("jdbc:h2:mem:kettle");
		settings.setDriverClassName("org.h2.Driver");
		settings.setUsername("sa");
		// Bound under java:comp/env/jdbc/ plus the name the tests pass as JNDI_DATASOURCE_NAME.
		jndi.bind("java:comp/env/jdbc/KettleIP1DataSource", settings);
		jndi.bind("java:comp/env/ip2urls/Analyse", "http://127.0.0.1/analyse");

		zip = zip("root.kjb", Files.readAllBytes(Paths.get(KettleEtlServiceTest.class.getResource("/etl/root.kjb").toURI())));
		definition("def1", zip);
		// The only entry of this zip is named ../root.kjb, which points outside the extraction
		// directory, and the tests expect unpacking it to fail.
		definition("slip", zip("../root.kjb", new byte[1]));

		// captures the job the service builds, after its declared parameters are copied
		KettleSettingsResolver resolver = new KettleSettingsResolver() {
			@Override
			public void addKettleSettingsToJob(Job job) throws UnknownParamException {
				// Recorded before super runs, so the job is captured even when copying the
				// settings throws.
				lastJob = job;
				super.addKettleSettingsToJob(job);
			}
		};
		// The JndiTemplate is set by reflection into the field named jndiTemplate, and
		// afterPropertiesSet follows once the resolver is complete.
		ReflectionTestUtils.setField(resolver, "jndiTemplate", new JndiTemplate());
		resolver.afterPropertiesSet();
		service.setKettleSettingsResolver(resolver);
		service.setJndiTemplate(new JndiTemplate());
		service.setEtlJobDefinitionRepository(new EtlJobDefinitionRepository() {
			public EtlJobDefinition findById(String id) {
				return definitions.get(id);
			}

			public EtlJobDefinition findByContextAndIdentifierAndVersion(String context, String identifier, String version) {
				return definitions.get(context + "/" + identifier + "/" + version);
			}

			public List<EtlJobDefinition> list() {
				return new ArrayList<>(definitions.values());
			}
		});
		// Called last, after every collaborator is set.
		service.afterPropertiesSet();
	}

	@AfterAll
	static void stop() throws Exception {
		service.destroy();
	}

	private static void definition(String id, byte[] content) {
		EtlJobDefinition def = new EtlJobDefinition();
		def.setId(id);
		def.setContext("IMPORT");
		def.setIdentifier(id);
		def.setVersion("2");
		// The root job name must match the root.kjb entry in the zip.
		def.setKettleRootJobName("root");
		def.setKettleRepoZipFileResource(new FileResource());
		def.getKettleRepoZipFileResource().setContent(content);
		definitions.put(id, def);
		definitions.put("IMPORT/" + id + "/2", def);
	}

	private static byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
		}
		return bytes.toByteArray();
	}

	@Test
	void executeByIdRunsTheExtractedRootJobWithRequestParametersAndJndiConnection() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("JNDI_DATASOURCE_NAME", "KettleIP1DataSource");
		params.put("MODE", "full");
		params.put("INPUT_XML", "<a/>");

		assertNotNull(service.executeEtlJob("def1", params, null));

		assertEquals("full", lastJob.getVariable("MODE"));
		// BATCH_SIZE is not passed, so its expected 10 comes from the root job itself.
		assertEquals("10", lastJob.getVariable("BATCH_SIZE"));
		assertEquals("<a/>", lastJob.getVariable("INPUT_XML"));
		// The bound analyse URL comes back with a trailing slash added.
		assertEquals("http://127.0.0.1/analyse/", lastJob.getVariable("AnalyseUrl"));
		String kjb = Files.readString(extractedRootJob("def1", zip));
		// The JNDI connection in the unpacked job was replaced by a generic one carrying the JDBC
		// URL of the bound settings.
		assertTrue(kjb.contains("<type>GENERIC</type>") && kjb.contains("<attribute>jdbc:h2:mem:kettle</attribute>"), kjb);
		assertFalse(kjb.contains("${JNDI_DATASOURCE_NAME}"));
		// An execution is no longer listed once executeEtlJob has returned.
		assertTrue(service.listActiveTasks().isEmpty());
	}

	@Test
	void executeByContextIdentifierAndVersion() throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("JNDI_DATASOURCE_NAME", "KettleIP1DataSource");

		assertNotNull(service.executeEtlJob("IMPORT", "def1", "2", params, "job-7"));
		// MODE is not passed this time, so the job's own value, delta, stays.
		assertEquals("delta", lastJob.getVariable("MODE"));
		assertTrue(service.listActiveTasks().isEmpty());
	}

	@Test
	void unknownDefinitionsZipSlipAndUnknownExecutionsAreRejected() {
		// An unknown id fails without a cause, and an unknown version fails as well.
		assertNull(assertThrows(EtlExecutionException.class, () -> service.executeEtlJob("nope", null, null)).getCause());
		assertThrows(EtlExecutionException.class, () -> service.executeEtlJob("IMPORT", "def1", "3", null, null));
		assertEquals("Error unpacking zip to etl job dir",
				assertThrows(EtlExecutionException.class, () -> service.executeEtlJob("slip", null, null)).getMessage());
		assertTrue(service.listActiveTasks().isEmpty());
		assertFalse(service.stopActiveTasks("nope"));
	}

	@Test
	void withoutParametersTheJobFilesAreExtractedUnchanged() throws Exception {
		// Same zip as def1, but the new id gives it its own extraction directory, named from id,
		// version and the zip's MD5.
		definition("noparams", zip);

		assertNotNull(service.executeEtlJob("noparams", null, null));
		assertTrue(Files.readString(extractedRootJob("noparams", zip)).contains("${JNDI_DATASOURCE_NAME}"));
	}

	@Test
	void aRepositoryWhoseExtractionFailedMidwayIsNotUsedLater() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("root.kjb"));
			out.write(Files.readAllBytes(Paths.get(KettleEtlServiceTest.class.getResource("/etl/root.kjb").toURI())));
			out.putNextEntry(new ZipEntry("data.bin"));
			byte[] data = new byte[20000];
			// A fixed seed gives the same bytes on each run; random data barely compresses, so
			// cutting 10000 bytes from the end lands inside data.bin.
			new Random(1).nextBytes(data);
			out.write(data);
		}
		// cut off inside data.bin
		definition("cut", Arrays.copyOf(bytes.toByteArray(), bytes.size() - 10000));

		// The second run must fail the same way, so the partly unpacked directory left by the
		// first run is not reused as if complete.
		for (int run = 0; run < 2; run++) {
			assertEquals("Error unpacking zip to etl job dir", assertThrows(EtlExecutionException.class,
					() -> service.executeEtlJob("cut", Map.of("JNDI_DATASOURCE_NAME", "KettleIP1DataSource"), null)).getMessage());
		}
	}

	private static Path extractedRootJob(String id, byte[] zip) throws Exception {
		Path dir = Paths.get(System.getProperty("java.io.tmpdir"));
		try (var tempDirs = Files.list(dir)) {
			// Looks in each bss-etl-tmp- directory of the temp directory for id-2-md5/root.kjb;
			// get() throws if none has it.
			return tempDirs.filter(p -> p.getFileName().toString().startsWith("bss-etl-tmp-"))
					.map(p -> p.resolve(id + "-2-" + DigestUtils.md5Hex(zip) + "/root.kjb")).filter(Files::exists).findFirst().get();
		}
	}
}
