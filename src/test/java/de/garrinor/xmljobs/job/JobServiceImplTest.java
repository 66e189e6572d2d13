package de.garrinor.xmljobs.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;
import javax.sql.DataSource;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.jndi.JndiTemplate;
import org.springframework.mock.jndi.SimpleNamingContext;

import de.garrinor.core.available.AvailableService;
import de.garrinor.core.exporter.XMLExporterService;
import de.garrinor.core.exporter.XMLExporterServiceImpl;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessorMvel2;
import de.garrinor.core.exporter.generator.jdbc.SqlScriptParameterResolver;
import de.garrinor.core.identity.IdentityService;
import de.garrinor.core.importer.TransformingImporterService;
import de.garrinor.core.importer.XMLImportDefinitionProcessor;
import de.garrinor.core.logging.LegacyLoggingService;
import de.garrinor.core.transformer.xslt.SpringBasedExtensibleXsltTransformer;
import de.garrinor.core.transformer.xslt.SpringBeanExtensionHandler;
import de.garrinor.core.transformer.xslt.XsltExtension;
import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.xml.validation.XmlSchemaValidationServiceImpl;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.XMLExportDefinitionRepository;
import de.garrinor.persistence.repositories.XMLImportDefinitionRepository;
import de.garrinor.utils.SessionIdGeneratorRandomBigInt;
import de.garrinor.xmljobs.flow.FlowParserFactory;
import de.garrinor.xmljobs.flow.domain.ConfigurationException;
import de.garrinor.xmljobs.flow.fileimport.XmlFileImportFlowParser;
import de.garrinor.xmljobs.flow.xmlpush.XmlPushFactory;
import de.garrinor.xmljobs.flow.xmlpush.XmlPushFlowParser;
import de.garrinor.xmljobs.job.domain.JobStatus;
import de.garrinor.xmljobs.job.domain.XmlJob;
import de.garrinor.xmljobs.job.domain.XmlJobDefinition;
import de.garrinor.xmljobs.job.mail.JobMailSenderImpl;
import de.garrinor.xmljobs.job.repositories.JobExecutionHistoryEntryRepository;
import de.garrinor.xmljobs.job.repositories.JobExecutionQueueEntryRepository;
import de.garrinor.xmljobs.job.repositories.JobRepository;

/**
 * Jobs run by JobServiceImpl through the flow parsers, wired by setters as the Spring config does,
 * on H2; the job store is kept in memory.
 */
class JobServiceImplTest {

	private static final String SERVER = "server-1";
	private static final Map<String, XmlJobDefinition> definitions = new ConcurrentHashMap<>();
	private static final ExecutorService executor = Executors.newCachedThreadPool();
	private static GenericApplicationContext ctx;
	private static JdbcTemplate db;
	private static JobServiceImpl service;

	@TempDir
	static Path dir;

	@BeforeAll
	static void setUp() {
		DataSource ds = new DriverManagerDataSource("jdbc:h2:mem:jobs;MODE=Oracle;DB_CLOSE_DELAY=-1");
		new ResourceDatabasePopulator(new ClassPathResource("jobs/data.sql")).execute(ds);
		db = new JdbcTemplate(ds);

		ctx = new GenericApplicationContext();
		ctx.registerBean(JndiTemplate.class);
		ctx.registerBean(XMLExporterServiceImpl.class, () -> {
			XMLExporterServiceImpl s = new XMLExporterServiceImpl();
			s.setSessionIdGenerator(new SessionIdGeneratorRandomBigInt());
			s.setFileResourceRepository(stub(FileResourceRepository.class, null));
			s.setSqlScriptParameterResolver(new SqlScriptParameterResolver("${", "}"));
			s.setExtendedStatementPreprocessor(new ExtendedStatementPreprocessorMvel2());
			s.setDefaultDataSource(ds);
			return s;
		});
		ctx.refresh();

		XMLExportDefinition export = new XMLExportDefinition();
		export.setContext("PUSH");
		export.setIdentifier("ITEMS");
		export.setMappingFileResource(resource("export-mapping.xml"));
		export.setTemplateFileResource(resource("export-template.xml"));
		XmlPushFlowParser push = new XmlPushFlowParser();
		push.setXmlExportDefinitionRepository(stub(XMLExportDefinitionRepository.class, export));
		push.setXmlPushFactory(new XmlPushFactory());
		push.setDataSource(ds);
		push.setXmlExporterService(ctx.getBean(XMLExporterService.class));
		push.setExecutorService(executor);
		push.setLegacyLoggingService(stub(LegacyLoggingService.class, null));

		SpringBasedExtensibleXsltTransformer transformer = new SpringBasedExtensibleXsltTransformer();
		transformer.setExtensionHandlerClass(SpringBeanExtensionHandler.class.getName());
		transformer.setXsltExtensionRepository(new ArrayList<XsltExtension>());
		TransformingImporterService importer = new TransformingImporterService();
		importer.setDataSource(ds);
		importer.setExtensibleXsltTransformer(transformer);
		XMLImportDefinition order = new XMLImportDefinition();
		order.setXsdFileResource(resource("order.xsd"));
		order.setXsltFileResource(resource("order-import.xsl"));
		order.setResponseTransformFileResource(resource("order-response.xsl"));
		XmlSchemaValidationServiceImpl validation = new XmlSchemaValidationServiceImpl();
		validation.setFileResourceRepository(stub(FileResourceRepository.class, null));
		XMLImportDefinitionProcessor processor = new XMLImportDefinitionProcessor();
		processor.setXmlImportDefinitionRepository(stub(XMLImportDefinitionRepository.class, order));
		processor.setTransformingImporterService(importer);
		processor.setXmlSchemaValidationService(validation);
		processor.setCurrentServerVersion(new VersionNumber("1.0"));
		XmlFileImportFlowParser fileImport = new XmlFileImportFlowParser();
		fileImport.setImportFileExecutorService(executor);
		fileImport.setXmlImportDefinitionProcessor(processor);

		FlowParserFactory parsers = new FlowParserFactory();
		parsers.setFlowParsers(List.of(push, fileImport));

		AvailableService available = new AvailableService();
		available.setIsJobServiceEnabled(true);
		service = new JobServiceImpl();
		service.setAvailableService(available);
		service.setJobRepository(new Jobs());
		service.setFlowParserFactory(parsers);
		service.setJobExecutorService(executor);
		service.setScheduledExecutorService(Executors.newSingleThreadScheduledExecutor());
		service.setIdentityService(new IdentityService() {
			public String getName() {
				return "test";
			}

			public String getId() {
				return SERVER;
			}
		});
		// the servlet container's java:comp/env, without per-job entries
		service.setJndiTemplate(new JndiTemplate() {
			@Override
			public Object lookup(String name) throws NamingException {
				return new SimpleNamingContext();
			}
		});
		service.setCurrentServerVersion(new VersionNumber("1.0"));
		service.setJobExecutionQueueEntryRepository(stub(JobExecutionQueueEntryRepository.class, null));
		service.setJobExecutionHistoryEntryRepository(stub(JobExecutionHistoryEntryRepository.class, null));
		service.setJobMailSender(new JobMailSenderImpl());
		service.init();
	}

	@AfterAll
	static void tearDown() {
		executor.shutdownNow();
		ctx.close();
	}

	@Test
	void xmlPushWritesOneFilePerGroupAfterThePreFunctionAndRunsItsGroovyStep() throws Exception {
		XmlJob job = run(job("push", "push-flow.xml", dir.toString()));

		assertEquals(JobStatus.FINISHED, job.getLastExecution().getStatus());
		assertEquals(3, job.getLastExecution().getItems());
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		assertEquals(head + "<items rows=\"2\"><item><name>a</name><label>L</label></item>"
				+ "<item><name>b</name><label>L</label></item></items>", Files.readString(dir.resolve("push-2.xml")));
		assertEquals(head + "<items rows=\"1\"><item><name>c</name><label>L</label></item></items>",
				Files.readString(dir.resolve("push-3.xml")));
		assertEquals(List.of("SENT", "SENT", "SENT", "OLD"), db.queryForList("SELECT STATE FROM PUSH_ITEM ORDER BY ID", String.class));
		assertEquals(List.of("done"), log("done%"));
	}

	@Test
	void soapPushSendsHeadersAndUsernameTokenAndHandsTheResponseOnOrRunsOnExceptionWhenItFails() throws Exception {
		List<String> requests = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/push", exchange -> {
			requests.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ok xmlns=\"urn:t\">1</ok>"
					+ "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/push";
			assertEquals(JobStatus.FINISHED, run(job("soap", "soap-flow.xml", uri)).getLastExecution().getStatus());
		} finally {
			server.stop(0);
		}
		String request = requests.get(0);
		assertTrue(request.matches("(?s).*<(\\w+:)?Tenant xmlns(:\\w+)?=\"urn:t\">7</.*"), request);
		assertTrue(request.contains("<wsse:Username>push</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
				+ "oasis-200401-wss-username-token-profile-1.0#PasswordText\">secret</wsse:Password>"), request);
		assertTrue(request.contains("<items><item><name>d</name><label>S</label></item></items>"), request);
		assertEquals(1, log("%<ok xmlns=\"urn:t\">1</ok>").size());

		// a failed push runs on-exception, not the groovy step, and the job goes on
		assertEquals(JobStatus.FINISHED, run(job("soapDown", "soap-flow.xml", "http://127.0.0.1:1/push")).getLastExecution().getStatus());
		assertEquals(List.of("failed"), log("failed"));
		assertEquals(1, log("%<ok%").size());
	}

	@Test
	void failingPreFunctionEndsTheJobInErrorAfterThePostFunctionGotTheMessage() throws Exception {
		String flow = "<xml-push xmlns=\"http://www.garrinor.de/schema/xmlpush\" version=\"1.0\">"
				+ "<pre-sql-function>UPDATE NO_SUCH SET X = 1</pre-sql-function>"
				+ "<post-sql-function>INSERT INTO PUSH_LOG VALUES ('${errorMessage}')</post-sql-function></xml-push>";
		XmlJob job = run(define("failing", flow));

		assertEquals(JobStatus.ERROR, job.getLastExecution().getStatus());
		assertEquals(1, log("%NO_SUCH%").size());
	}

	@Test
	void fileImportImportsMatchingFilesOfItsFolderThroughTheImportDefinition() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		Files.writeString(in.resolve("a.xml"), "<order id=\"7\" type=\"new\"/>");
		Files.writeString(in.resolve("b.xml"), "<order id=\"8\" type=\"old\"/>");
		XmlJob job = run(job("import", "import-flow.xml", dir.toString()));

		assertEquals(JobStatus.FINISHED, job.getLastExecution().getStatus());
		assertEquals(List.of("7 folder"), db.queryForList("SELECT ID || ' ' || SOURCE FROM ORDER_IN", String.class));
		assertEquals("imported from folder", Files.readString(in.resolve("a.xml.done")));
		assertEquals(List.of("a.xml.done", "b.xml.skipped"), List.of(in.toFile().list()).stream().sorted().toList());
	}

	@Test
	void duplicateJobParameterNameIsAConfigurationError() throws Exception {
		String p = "<p:job-parameter><p:name>a</p:name><p:type>STRING</p:type></p:job-parameter>";
		String flow = "<xml-push xmlns=\"http://www.garrinor.de/schema/xmlpush\" xmlns:p=\"http://www.garrinor.de/schema/xmljobparameter\""
				+ " version=\"1.0\"><job-parameters>" + p + p + "</job-parameters></xml-push>";
		XmlJob job = service.getJob(define("dup", flow));

		assertEquals(JobStatus.ERROR, job.getStatus());
		assertInstanceOf(ConfigurationException.class, job.getLastExecution().getError());
	}

	/** Starts the job and waits until its run has ended. */
	private static XmlJob run(String id) throws InterruptedException {
		service.startJob(id);
		for (int i = 0; i < 200; i++) {
			XmlJob job = service.getJob(id);
			if (job.getLastExecution() != null && job.getStatus() != JobStatus.RUNNING && job.getStatus() != JobStatus.QUEUED) {
				return job;
			}
			Thread.sleep(50);
		}
		return fail("job did not end");
	}

	/** Defines a job of a flow file, its @ARG@ replaced. */
	private static String job(String id, String flowFile, String arg) {
		String flow = new String(resource(flowFile).getContent(), StandardCharsets.UTF_8);
		return define(id, flow.replace("@ARG@", arg));
	}

	private static List<String> log(String like) {
		return db.queryForList("SELECT MSG FROM PUSH_LOG WHERE MSG LIKE ?", String.class, like);
	}

	private static String define(String id, String flow) {
		XmlJobDefinition def = new XmlJobDefinition();
		def.setId(id);
		def.setIdentifier(id);
		def.setContext("TEST");
		def.setEnabled(true);
		def.setServerId(SERVER);
		FileResource file = new FileResource();
		file.setFilename(id + ".xml");
		file.setContent(flow.getBytes(StandardCharsets.UTF_8));
		def.setFlowFileResource(file);
		definitions.put(id, def);
		return id;
	}

	/** A file of src/test/resources/jobs, as a stored resource. */
	private static FileResource resource(String filename) {
		try (InputStream in = JobServiceImplTest.class.getResourceAsStream("/jobs/" + filename)) {
			FileResource r = new FileResource();
			r.setFilename(filename);
			r.setContent(in.readAllBytes());
			return r;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A repository whose lookups return the given value and whose lists are empty. */
	private static <T> T stub(Class<T> type, Object found) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getReturnType() == List.class ? new ArrayList<>() : found));
	}

	/** The job store; lookups hand out copies, as a database does. */
	private static class Jobs implements JobRepository {

		public List<XmlJobDefinition> listAll() {
			return new ArrayList<>(definitions.values());
		}

		public List<XmlJobDefinition> listAllByContext(String context) {
			return null;
		}

		public XmlJobDefinition findById(String id, boolean withDetails) {
			XmlJobDefinition def = definitions.get(id);
			return def == null ? null : new XmlJobDefinition(def);
		}

		public XmlJobDefinition findByIdentifier(String identifier, String version, String credentials, boolean withDetails) {
			return null;
		}

		public XmlJobDefinition update(XmlJobDefinition def) {
			return def;
		}
	}
}
