/*
 * Runs XML jobs end to end through the program's JobService in the shared contexts. Each test
 * stores a flow XML as a file resource and a job definition pointing at it with define, often
 * filling a flow from src/test/resources/jobs with flow. It then starts the job and waits with run
 * or await. Results are read from the job status, the history repository, tables the flows write
 * such as PUSH_LOG, and the static runs list and gate. The tests cover scheduling, queue and
 * shutdown, stop, error mail, the push, SOAP, ETL, import and parameter flows, and the validation
 * of flow XML.
 */
package de.garrinor.xmljobs.job;

import static de.garrinor.xmljobs.job.domain.JobStatus.DISABLED;
import static de.garrinor.xmljobs.job.domain.JobStatus.DISABLED_BY_SERVER;
import static de.garrinor.xmljobs.job.domain.JobStatus.ENABLED;
import static de.garrinor.xmljobs.job.domain.JobStatus.ERROR;
import static de.garrinor.xmljobs.job.domain.JobStatus.FINISHED;
import static de.garrinor.xmljobs.job.domain.JobStatus.QUEUED;
import static de.garrinor.xmljobs.job.domain.JobStatus.RUNNING;
import static de.garrinor.xmljobs.job.domain.JobStatus.SERVER_SHUTDOWN;
import static de.garrinor.xmljobs.job.domain.JobStatus.UNSUPPORTED;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasProperty;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.Message.RecipientType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.Filter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.context.WebApplicationContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.garrinor.bss.ws.BssMessageDispatcherServlet;
import de.garrinor.web.ProgramContext;
import de.garrinor.web.WebTestSupport;
import de.garrinor.xmljobs.flow.domain.CancelException;
import de.garrinor.xmljobs.flow.domain.ConfigurationException;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.XmlJob;
import de.garrinor.xmljobs.job.mail.JobMailSender;
import de.garrinor.xmljobs.job.repositories.JobExecutionHistoryEntryRepository;

/**
 * XML jobs run by the program's jobService (root-context.xml) on jobs stored in its database with
 * their flow XML in FileResources: scheduling, queue, stop and halt, history, error mail, the flow
 * types and job parameters.
 */
@ProgramContext
class JobServiceImplTest {

	static {
		WebTestSupport.bindJndi();
	}

	/** What the Groovy test flows note, and the gate the blocking flow waits at. */
	public static final List<String> runs = new CopyOnWriteArrayList<>();
	/**
	 * Starts with no permits, so a flow that acquires it blocks until a test calls release; each
	 * release lets one blocked acquire go on.
	 */
	public static final Semaphore gate = new Semaphore(0);

	private static final JdbcTemplate db = new JdbcTemplate(WebTestSupport.DATA_SOURCE);
	/**
	 * A Groovy flow whose execute does nothing, for tests where only status, scheduling or update
	 * rules matter.
	 */
	private static final String GROOVY = "<groovy-flow xmlns=\"http://www.vendor.example/schema/groovy-flow\" version=\"1.0\">"
			+ "<groovy-class>class F implements de.garrinor.xmljobs.flow.XmlFlow { void execute(de.garrinor.xmljobs.flow.FlowContext c) {} }"
			+ "</groovy-class></groovy-flow>";

	@TempDir
	static Path dir;

	@Autowired
	private JobService service;
	@Autowired
	private JobExecutionHistoryEntryRepository history;
	@Autowired
	private JobMailSender mailSender;
	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private Filter springSecurityFilterChain;

	/**
	 * Asking for the ApplicationContext makes the Spring extension start the contexts first, so
	 * the script runs after the program has started on this database.
	 */
	@BeforeAll
	static void data(ApplicationContext started) throws IOException {
		new ResourceDatabasePopulator(new ClassPathResource("jobs/data.sql")).execute(WebTestSupport.DATA_SOURCE);
		// Builds a zip holding a single root.kjb entry and stores it as file resource T_ETL_ZIP in
		// context ETL, where the ETL flow test reads it.
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("root.kjb"));
			out.write("<job><name>root</name></job>".getBytes(UTF_8));
		}
		db.update("MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES ('T_ETL_ZIP', 'ETL', 'root.zip', ?)",
				(Object) zip.toByteArray());
	}

	@Test
	void scheduleAllJobsPlansTheRunnableJobsOnlyAndAPlannedJobRunsOnItsTrigger() throws Exception {
		// Five jobs, each set up below to end in a different scheduling result.
		List<String> ids = List.of("job-planned", "job-otherServer", "job-offByJndi", "job-disabled", "job-unsupported");
		for (String id : ids) {
			define(id, GROOVY);
		}
		// '* * * * * *' is a six-field cron that fires every second, so the one planned job runs
		// soon after scheduling.
		db.update("UPDATE XML_JOB_DEFINITION SET JOB_TRIGGER = '* * * * * *' WHERE ID IN (?, ?, ?, ?, ?)", ids.toArray());
		db.update("UPDATE XML_JOB_DEFINITION SET SERVER_ID = 'server2' WHERE ID = 'job-otherServer'");
		db.update("UPDATE XML_JOB_DEFINITION SET ENABLED = 0 WHERE ID = 'job-disabled'");
		db.update("UPDATE XML_JOB_DEFINITION SET SUPPORTED_SERVER_VERSIONS = '2.0 - *' WHERE ID = 'job-unsupported'");
		// Binding jobs/<id>/enabled to false in JNDI switches only this job off, and it gets
		// DISABLED_BY_SERVER rather than DISABLED.
		SimpleNamingContextBuilder.getCurrentContextBuilder().bind("java:comp/env/jobs/job-offByJndi/enabled", false);
		try {
			// Only job-planned is planned. job-otherServer is bound to server2, job-disabled has
			// ENABLED 0, and job-unsupported gets UNSUPPORTED from its version range '2.0 - *'.
			assertEquals(List.of("job-planned"), scheduled());
			assertEquals(DISABLED, service.getJob("job-otherServer").getStatus());
			assertFalse(service.getJob("job-otherServer").isBoundToActualServer());
			assertEquals(DISABLED_BY_SERVER, service.getJob("job-offByJndi").getStatus());
			assertEquals(DISABLED, service.getJob("job-disabled").getStatus());
			assertEquals(UNSUPPORTED, service.getJob("job-unsupported").getStatus());

			// With a trigger every second, a history entry appears once the first scheduled run
			// has ended.
			await(() -> !history.listByJob("job-planned", false, 1).isEmpty());
			assertEquals("FINISHED", history.listByJob("job-planned", false, 1).get(0).getStatus());
		} finally {
			// Disabling all five jobs in finally and scheduling again must leave none of them
			// planned, so the every-second trigger does not keep firing during later tests.
			db.update("UPDATE XML_JOB_DEFINITION SET ENABLED = 0 WHERE ID IN (?, ?, ?, ?, ?)", ids.toArray());
			assertEquals(List.of(), scheduled());
		}
	}

	@Test
	void aRunningJobQueuesFurtherStartsWhichClearEmptiesAndHaltPersistsAndRestores() throws Exception {
		// The test relies on the blocking flow adding its p value to runs and then waiting for a
		// permit on gate.
		String id = define("job-queue", flow("blocking-flow.xml"));
		service.startJob(id, params("p", "a"));
		await(() -> runs.contains("a"));
		// While run a blocks, these two starts are queued instead of run, which gives a queue
		// count of 2.
		service.startJob(id, params("p", "b"));
		service.startJob(id, params("p", "c"));
		assertEquals(2, service.getJob(id).getQueueCount());
		// Clearing drops b and c, so they never run.
		service.clearJobQueue(id);
		assertEquals(0, service.getJob(id).getQueueCount());

		service.startJob(id, params("p", "d"));
		// With prepareShutDown(true) the queued start d leaves the in-memory queue for a row in
		// JOB_EXECUTION_QUEUE, with its parameters as JSON, and new starts are refused.
		service.prepareShutDown(true);
		try {
			assertTrue(service.isPreparedForShutdown());
			assertEquals(0, service.getJob(id).getQueueCount());
			assertTrue(db.queryForObject("SELECT PARAMS_JSON FROM JOB_EXECUTION_QUEUE WHERE JOB_ID = ?", String.class, id).contains("\"d\""));
			// Releasing the gate lets run a end; because shutdown is being prepared, the job's
			// status becomes SERVER_SHUTDOWN.
			gate.release();
			await(() -> service.getJob(id).getStatus() == SERVER_SHUTDOWN);
			assertThrows(XmlJobsException.class, () -> service.startJob(id));
		} finally {
			// The finally block always returns the service to normal. The next two checks show
			// that the stored start is back in the queue and its table row has been deleted.
			service.prepareShutDown(false);
		}
		assertEquals(1, service.getJob(id).getQueueCount());
		assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM JOB_EXECUTION_QUEUE WHERE JOB_ID = ?", Integer.class, id));

		// After this start, the restored start with p=d runs and blocks on the gate again until
		// the release below.
		service.startJob(id);
		await(() -> runs.contains("d"));
		gate.release();
		await(() -> service.getJob(id).getStatus() == ENABLED);
		// a ran before d, and the cleared starts b and c never ran at all.
		assertTrue(runs.indexOf("a") < runs.indexOf("d") && !runs.contains("b") && !runs.contains("c"), runs.toString());
	}

	@Test
	void stopJobInterruptsTheRunAndTheHistoryShowsHowItEnded() throws Exception {
		String id = define("job-stop", flow("blocking-flow.xml"));
		service.startJob(id, params("p", "stop me"));
		await(() -> runs.contains("stop me"));
		// stopJob returns true here. The interrupted run ends as ERROR, with InterruptedException
		// in its error text and the start parameter in its parameter JSON.
		assertTrue(service.stopJob(id));

		await(() -> !history.listByJob(id, true, 1).isEmpty());
		JobExecutionHistoryEntry entry = history.listByJob(id, true, 1).get(0);
		assertEquals("ERROR", entry.getStatus());
		assertTrue(entry.getError().contains("java.lang.InterruptedException"), entry.getError());
		assertTrue(entry.getJobParamsJson().contains("stop me"));
	}

	@Test
	void theJettyEnvDatabasesKeepWorkingOnAThreadThatAStopInterrupted() throws IOException {
		// Each H2 URL from jetty-env.xml is opened with ./target/db/ swapped for the temporary
		// folder, so the files under target are left alone.
		Matcher urls = Pattern.compile("<Set name=\"URL\">(.*?)</Set>")
				.matcher(Files.readString(Path.of("src/main/webapp/WEB-INF/jetty-env.xml")));
		List<String> stored = new ArrayList<>();
		while (urls.find()) {
			JdbcDataSource file = new JdbcDataSource();
			file.setURL(urls.group(1).replace("./target/db/", dir.toAbsolutePath() + "/db/"));
			JdbcTemplate fileDb = new JdbcTemplate(file);
			fileDb.execute("CREATE TABLE HISTORY (ID INT)");
			fileDb.update("INSERT INTO HISTORY VALUES (1)");
			// SHUTDOWN closes the database, so the next statement has to open the file again.
			fileDb.execute("SHUTDOWN");
			// the file is opened again, read and written on the interrupted thread
			Thread.currentThread().interrupt();
			try {
				fileDb.update("INSERT INTO HISTORY VALUES (2)");
			} finally {
				// Thread.interrupted clears the flag whether or not the insert succeeded, so the
				// reads below and later tests run on a thread that is not interrupted.
				Thread.interrupted();
			}
			stored.addAll(fileDb.queryForList("SELECT ID || '' FROM HISTORY ORDER BY ID", String.class));
			fileDb.execute("SHUTDOWN");
		}
		// Each URL's table must hold both rows, 1 from before and 2 written while interrupted; two
		// URLs give 1, 2, 1, 2.
		assertEquals(List.of("1", "2", "1", "2"), stored);
	}

	@Test
	void aRunEndingInErrorIsInTheHistoryAndMailedToTheJobsErrorAddress() throws Exception {
		// The pre-SQL names a table that does not exist, so each run fails. The post-SQL still
		// writes the error message into PUSH_LOG, which later gives two matching log rows for the
		// two runs.
		String id = define("job-failing", "<xml-push xmlns=\"http://www.garrinor.de/schema/xmlpush\" version=\"1.0\">"
				+ "<pre-sql-function>UPDATE NO_SUCH SET X = 1</pre-sql-function>"
				+ "<post-sql-function>INSERT INTO PUSH_LOG VALUES ('${errorMessage}')</post-sql-function></xml-push>");
		// Two addresses separated by a semicolon become two TO recipients of the error mail.
		db.update("UPDATE XML_JOB_DEFINITION SET ERROR_MAIL_ADDRESS = 'ops@example.org; dev@example.org' WHERE ID = ?", id);
		// The setup asks for port 0, so the port actually bound is read back from getSmtp and
		// given to the mail sender.
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		MimeMessage mail;
		try {
			// setConfig takes semicolon-separated key=value pairs; finally sets it back to an
			// empty config and stops the server.
			mailSender.setConfig("host=127.0.0.1;port=" + smtp.getSmtp().getPort());
			assertEquals(ERROR, run(id).getLastExecution().getStatus());
			assertEquals(ERROR, run(id).getLastExecution().getStatus());
			// Waits for 4 received messages: two failing runs, each mailed to two recipients.
			assertTrue(smtp.waitForIncomingEmail(5000, 4));
			mail = smtp.getReceivedMessages()[0];
		} finally {
			mailSender.setConfig("");
			smtp.stop();
		}
		assertEquals(2, log("%NO_SUCH%").size());
		assertTrue(mail.getSubject().startsWith("BSS Fehler aufgetreten im JOB: job-failing / 1 (Verfahren:TEST) am "), mail.getSubject());
		assertEquals("[ops@example.org, dev@example.org]", Arrays.toString(mail.getRecipients(RecipientType.TO)));
		// The content is a multipart whose first part is itself a multipart, and that part's first
		// part is the HTML text, with quotes escaped as &quot;.
		String html = (String) ((MimeMultipart) ((MimeMultipart) mail.getContent()).getBodyPart(0).getContent()).getBodyPart(0).getContent();
		assertTrue(html.contains("<b>job-failing / 1</b> (Verfahren TEST)") && html.contains("Table &quot;NO_SUCH&quot; not found"), html);

		List<JobExecutionHistoryEntry> entries = history.listByJob(id, false, 10);
		// The list comes newest first, so the second run, with execution index 2, leads.
		assertEquals(List.of(2, 1), entries.stream().map(JobExecutionHistoryEntry::getExecutionIndex).collect(Collectors.toList()));
		JobExecutionHistoryEntry last = history.findById(entries.get(0).getId());
		assertEquals("ERROR", last.getStatus());
		assertEquals(0, last.getItems());
		assertTrue(last.getError().contains("NO_SUCH"));
		// A run started without parameters stores [] as its parameter JSON.
		assertEquals("[]", last.getJobParamsJson());
		// The search text #002 finds only the entry of the second run.
		assertEquals(List.of(last.getId()), history.searchForEntries(id, "#002", 10).stream().map(JobExecutionHistoryEntry::getId)
				.collect(Collectors.toList()));
		// After deleting one entry a single entry remains; deleteByJobId then removes the rest.
		history.delete(last);
		assertEquals(1, history.listByJob(id, true, 10).size());
		history.deleteByJobId(id);
		assertTrue(history.listByJob(id, true, 10).isEmpty());
	}

	@Test
	void xmlPushWritesAFilePerGroupAndItsBreakConditionEndsARunEarly() throws Exception {
		// flow puts the temporary folder in place of @0@ in push-flow.xml, and the pushed files
		// are written there.
		XmlJob job = run(define("job-push", flow("push-flow.xml", dir)));

		assertEquals(FINISHED, job.getLastExecution().getStatus());
		// Three rows are pushed, in groups of 2 and 1, into push-2.xml and push-3.xml; each file's
		// rows attribute gives its count.
		assertEquals(3, job.getLastExecution().getItems());
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		assertEquals(head + "<items rows=\"2\"><item><name>a</name><label>L</label></item>"
				+ "<item><name>b</name><label>L</label></item></items>", Files.readString(dir.resolve("push-2.xml")));
		assertEquals(head + "<items rows=\"1\"><item><name>c</name><label>L</label></item></items>",
				Files.readString(dir.resolve("push-3.xml")));
		// The three pushed rows now read SENT, and the fourth keeps OLD.
		assertEquals(List.of("SENT", "SENT", "SENT", "OLD"), db.queryForList("SELECT STATE FROM PUSH_ITEM ORDER BY ID", String.class));
		assertEquals(List.of("done"), log("done%"));

		// the sent rows again: max-items stops after the first group, max-duration before any row
		job = run("job-push", "state", "SENT", "maxItems", "2");
		// maxItems 2 cancels the run with a CancelException after the first group of two rows, so
		// the status is ERROR and the table afterwards reads SENT, SENT, READY, OLD.
		assertEquals(ERROR, job.getLastExecution().getStatus());
		assertInstanceOf(CancelException.class, job.getLastExecution().getError());
		assertEquals(2, job.getLastExecution().getItems());
		assertEquals(List.of("SENT", "SENT", "READY", "OLD"), db.queryForList("SELECT STATE FROM PUSH_ITEM ORDER BY ID", String.class));
		// maxSeconds 0 cancels before any row, so no item is counted.
		job = run("job-push", "state", "SENT", "maxSeconds", "0");
		assertInstanceOf(CancelException.class, job.getLastExecution().getError());
		assertEquals(0, job.getLastExecution().getItems());
	}

	@Test
	void soapPushSendsTheExportToTheProgramsOwnEndpointAndRunsOnExceptionWhenItRefuses() throws Exception {
		// Starts Jetty on a local port with the program's SOAP dispatcher servlet. Its context
		// gets the test's root context as parent, so the job calls the program's own endpoint.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler handler = new ServletContextHandler();
		handler.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac.getParent());
		handler.addServlet(BssMessageDispatcherServlet.class, "/soapws/*")
				.setInitParameter("contextConfigLocation", "classpath:spring/soapws-context.xml");
		server.setHandler(handler);
		server.start();
		try {
			String uri = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/soapws/push";
			// flow fills in the endpoint URI and admin or wrong. Both runs FINISH, because the
			// refused call is handled inside the flow rather than failing the run.
			assertEquals(FINISHED, run(define("job-soap", flow("soap-flow.xml", uri, "admin"))).getLastExecution().getStatus());
			assertEquals(FINISHED, run(define("job-soapRefused", flow("soap-flow.xml", uri, "wrong"))).getLastExecution().getStatus());
		} finally {
			server.stop();
		}
		// Only the accepted call logs a pushed response.
		List<String> responses = log("%<pushed%");
		assertEquals(1, responses.size(), responses.toString());
		// The pattern accepts both orders of the two attributes in the response.
		assertTrue(responses.get(0).matches("(?s).*<pushed (tenant=\"7\" user=\"admin\"|user=\"admin\" tenant=\"7\")>1</pushed>"),
				responses.get(0));
		// The refused call logs the simple class name of the SOAP fault exception.
		assertEquals(List.of("refused SoapFaultClientException"), log("refused%"));
	}

	@Test
	void etlFlowRunsItsEtlJobsThroughTheEtlServiceAndNotesTheirResults() throws Exception {
		// Runs the ETL flow, which reaches the ETL service and the T_ETL_ZIP resource stored in
		// @BeforeAll.
		XmlJob job = run(define("job-etl", flow("etl-flow.xml")));

		assertEquals(FINISHED, job.getLastExecution().getStatus());
		assertEquals(1, job.getLastExecution().getItems());
		// The three results are logged in this order; the missing ETL job is logged as failed, yet
		// the run still finishes with 1 item counted.
		assertEquals(List.of("etl ROOT done", "etl ROOT skipped",
				"etl MISSING failed: Could not find ETL Job Definition with context ETL, identifer MISSING and version 1"), log("etl %"));
	}

	@Test
	void fileImportLooksItsUserUpByIdAndImportsMatchingFilesThroughTheImportDefinition() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in"));
		// Three inputs: a has type new and user 1, b has type old, and c has type new but names
		// user 99.
		Files.writeString(in.resolve("a.xml"), "<order id=\"7\" type=\"new\" user=\"1\" login=\"ADMIN\"/>");
		Files.writeString(in.resolve("b.xml"), "<order id=\"8\" type=\"old\"/>");
		Files.writeString(in.resolve("c.xml"), "<order id=\"9\" type=\"new\" user=\"99\" login=\"nobody\"/>");
		XmlJob job = run(define("job-import", flow("import-flow.xml", in)));

		assertEquals(FINISHED, job.getLastExecution().getStatus());
		assertEquals(1, job.getLastExecution().getItems());
		// Only a is imported. The name admin comes from the user found by id 1, not from the
		// file's login attribute ADMIN.
		assertEquals(List.of("7 folder admin"), db.queryForList("SELECT ID || ' ' || SOURCE FROM ORDER_IN", String.class));
		assertEquals("imported from folder", Files.readString(in.resolve("a.xml.done")));
		// Each file is renamed by its outcome to .done, .skipped or .failed; sorting makes the
		// comparison independent of directory order.
		assertEquals(List.of("a.xml.done", "b.xml.skipped", "c.xml.failed"), Arrays.stream(in.toFile().list()).sorted().collect(Collectors.toList()));
	}

	@Test
	void fileImportHandsAFileWhoseNameFailsTheConditionToNotFoundWithoutReadingIt() throws Exception {
		Path in = Files.createDirectories(dir.resolve("in-names"));
		Files.writeString(in.resolve("notes.txt"), "no xml");
		// The folder wildcard is widened to * and a file-name condition *.xml is added, so
		// notes.txt is listed but fails the condition. It ends as .skipped and the run finishes
		// even though its content is not XML.
		String flow = flow("import-flow.xml", in).replace("wildcard=\"*.xml\"", "wildcard=\"*\"")
				.replace("<conditions>", "<conditions><file-name wildcard=\"*.xml\"/>");
		assertEquals(FINISHED, run(define("job-importNames", flow)).getLastExecution().getStatus());
		assertTrue(Files.exists(in.resolve("notes.txt.skipped")));
	}

	@Test
	void parametersComeFromTheXmlAndSavedValuesOverrideThemWithPasswordsStoredEncrypted() throws Exception {
		String id = define("job-params", flow("params-flow.xml"));
		XmlJob job = service.getJob(id);
		List<JobParameter> params = job.getJobDefinition().getJobParameters();
		// The five parameters of params-flow.xml come back with their default values and types;
		// secret has no default.
		assertEquals("count=3 INTEGER,big=10000000000 LONG,name=abc STRING,flag=true BOOLEAN,secret=null PASSWORD", params.stream()
				.map(p -> p.getName() + "=" + p.getObjectValue() + " " + p.getTypeName()).collect(Collectors.joining(",")));
		assertEquals("Count", params.get(0).getDisplayName());
		assertEquals(Map.of("group", "Limits"), params.get(0).getRenderingHints());
		assertEquals(Map.of("size", "20"), params.get(4).getRenderingHints());
		assertEquals(Map.of("columns", "2"), job.getJobDefinition().getRenderingHints());
		// An empty count and the name ABC each record one validation error on their parameter.
		params.get(0).setValue("");
		params.get(2).setValue("ABC");
		assertEquals(1, params.get(0).getErrors().size());
		assertEquals(1, params.get(2).getErrors().size());

		params.get(0).setValue("5");
		params.get(2).setValue("xyz");
		params.get(4).setValue("s3cret");
		// updateJob stores the values; secret must be stored neither as the plain text nor as
		// null, yet reading the job back gives the plain value.
		service.updateJob(job);
		Map<String, String> stored = db.queryForList("SELECT NAME, PERSISTENT_VALUE FROM JOB_PARAMETER WHERE JOB_ID = ?", id).stream()
				.collect(Collectors.toMap(row -> (String) row.get("NAME"), row -> String.valueOf(row.get("PERSISTENT_VALUE"))));
		assertEquals("5", stored.get("count"));
		assertFalse(stored.get("secret").contains("s3cret") || "null".equals(stored.get("secret")));
		assertEquals("s3cret", service.getJob(id).getJobDefinition().getJobParameters().get(4).getValue());

		run(id);
		// The run sees the saved values, with secret in plain text.
		assertTrue(runs.contains("count=5,big=10000000000,name=xyz,flag=true,secret=s3cret"), runs.toString());
		String json = history.listByJob(id, true, 1).get(0).getJobParamsJson();
		// The history JSON labels each parameter as display name plus [name] and masks the
		// password as ********.
		assertTrue(json.contains("\"Count [count]\"") && json.contains("********") && !json.contains("s3cret"), json);

		// a stored value failing its validation keeps the job from running
		job = service.getJob(id);
		// updateJob still stores this invalid name, but the next run ends with a validation error
		// instead of running the flow.
		job.getJobDefinition().getJobParameters().get(2).setValue("ABC");
		service.updateJob(job);
		assertTrue(run(id).getLastExecution().getErrorMessage().contains("Validierungsfehler"));
	}

	@Test
	void anUnsupportedJobRefusesAnUpdateWithoutStoringIt() {
		String id = define("job-locked", GROOVY);
		db.update("UPDATE XML_JOB_DEFINITION SET SUPPORTED_SERVER_VERSIONS = '2.0 - *' WHERE ID = ?", id);
		XmlJob job = service.getJob(id);
		job.getJobDefinition().setEnabled(false);
		// An UNSUPPORTED job refuses the update, and ENABLED stays 1 in the table.
		assertThrows(XmlJobsException.class, () -> service.updateJob(job));
		assertEquals(1, db.queryForObject("SELECT ENABLED FROM XML_JOB_DEFINITION WHERE ID = ?", Integer.class, id));
	}

	@Test
	void aStartParameterWithoutValueHasAText() {
		// A null value is printed as [null] in the text.
		assertEquals("Priority param name: [p] with value: [null]", new PriorityJobParameter("p", null).toString());
	}

	@Test
	void invalidFlowXmlGivesErrorWithItsHistoryRowAndForeignXmlGivesUnsupported() {
		// A groovy-flow without its groovy-class fails validation as soon as the job is loaded.
		// The job is in ERROR and its history entry names the missing element.
		String invalid = define("job-invalid", "<groovy-flow xmlns=\"http://www.vendor.example/schema/groovy-flow\" version=\"1.0\"/>");
		XmlJob job = service.getJob(invalid);
		assertEquals(ERROR, job.getStatus());
		assertTrue(job.getLastExecution().getErrorMessage().startsWith("Validierungsfehler"));
		JobExecutionHistoryEntry entry = history.listByJob(invalid, true, 1).get(0);
		assertEquals("ERROR", entry.getStatus());
		assertTrue(entry.getError().contains("groovy-class"), entry.getError());

		String p = "<p:job-parameter><p:name>a</p:name><p:type>STRING</p:type></p:job-parameter>";
		// Declaring the same parameter twice gives ERROR with a ConfigurationException.
		String twice = define("job-twice", "<xml-push xmlns=\"http://www.garrinor.de/schema/xmlpush\" "
				+ "xmlns:p=\"http://www.garrinor.de/schema/xmljobparameter\" version=\"1.0\"><job-parameters>" + p + p + "</job-parameters></xml-push>");
		job = service.getJob(twice);
		assertEquals(ERROR, job.getStatus());
		assertInstanceOf(ConfigurationException.class, job.getLastExecution().getError());

		// A root element in an unknown namespace makes the job UNSUPPORTED and writes no history
		// entry.
		String foreign = define("job-foreign", "<flow xmlns=\"urn:other\" version=\"1.0\"/>");
		assertEquals(UNSUPPORTED, service.getJob(foreign).getStatus());
		assertTrue(history.listByJob(foreign, true, 1).isEmpty());
	}

	@Test
	void readmeExampleJobLoadsThroughTheSqlConsoleStartsFromTheJobListAndShowsItsHistory() throws Exception {
		// Builds its own MockMvc with the security filter chain, since this class keeps none, and
		// logs in as admin in a new session.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(springSecurityFilterChain).build();
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login").session(session).param("username", "GARRINOR\\admin").param("password", "admin"));
		String sql = StreamUtils.copyToString(new ClassPathResource("xmljobs/example-job.sql").getInputStream(), UTF_8);
		// Loads the example job's SQL through the SQL console; the answer must contain info.
		mvc.perform(post("/sqlqueries/update").session(session).param("sqlQuery", sql)).andExpect(content().string(containsString("info")));

		mvc.perform(get("/job/list").session(session)).andExpect(model().attribute("jobs", hasItem(hasProperty("id", is("EXAMPLE")))));
		// Starting from the job list redirects back to it with a success message naming the job
		// and its version.
		mvc.perform(get("/job/start/EXAMPLE").session(session)).andExpect(redirectedUrl("/job/list/"))
				.andExpect(flash().attribute("messages", contains("Job 'EXAMPLE 1' wurde erfolgreich gestartet.")));
		await(() -> !history.listByJob("EXAMPLE", false, 1).isEmpty());
		// The history page shows one finished entry with 1 item and the parameter value Hello.
		mvc.perform(get("/job/history/EXAMPLE/*").session(session))
				.andExpect(model().attribute("entryList", contains(hasProperty("status", is("FINISHED")))))
				.andExpect(model().attribute("historyEntry", hasProperty("items", is(1))))
				.andExpect(model().attribute("historyEntryParameter", contains(hasProperty("value", is("Hello")))));
	}

	/** Stores a job of this flow XML, enabled and bound to this server. */
	private static String define(String id, String flow) {
		// MERGE keyed on ID replaces an earlier row with the same id, so a job can be defined
		// again; the file resource and the job share the id.
		db.update("MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID) VALUES (?, 'TEST', ?, ?)", id, id + ".xml",
				flow.getBytes(UTF_8));
		db.update("MERGE INTO XML_JOB_DEFINITION (ID, CONTEXT, IDENTIFIER, VERSION, ENABLED, SERVER_ID, FLOW_FILE_ID) KEY (ID) "
				+ "VALUES (?, 'TEST', ?, '1', 1, 'server1', ?)", id, id, id);
		return id;
	}

	/** A flow of src/test/resources/jobs, @0@, @1@ … replaced by the arguments. */
	private static String flow(String file, Object... args) throws IOException {
		String flow = StreamUtils.copyToString(new ClassPathResource("jobs/" + file).getInputStream(), UTF_8);
		for (int i = 0; i < args.length; i++) {
			// Each @i@ is replaced by args[i].toString(); for example flow("push-flow.xml", dir)
			// puts the folder path in place of @0@.
			flow = flow.replace("@" + i + "@", args[i].toString());
		}
		return flow;
	}

	/** Parameters of a start, given as name, value, … */
	private static List<PriorityJobParameter> params(String... nameValues) {
		List<PriorityJobParameter> params = new ArrayList<>();
		// The arguments are read in pairs of name and value; an odd count throws
		// ArrayIndexOutOfBoundsException at the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new PriorityJobParameter(nameValues[i], nameValues[i + 1]));
		}
		return params;
	}

	/** Starts the job with these parameters and waits until its run has ended. */
	private XmlJob run(String id, String... nameValues) throws InterruptedException {
		service.startJob(id, params(nameValues));
		// The run counts as ended once the status is neither RUNNING nor QUEUED.
		await(() -> !EnumSet.of(RUNNING, QUEUED).contains(service.getJob(id).getStatus()));
		return service.getJob(id);
	}

	private List<String> scheduled() {
		// scheduleAllJobs returns the planned jobs; only ids starting with job- are kept, so other
		// jobs in the database do not count.
		return service.scheduleAllJobs().stream().map(XmlJob::getId).filter(id -> id.startsWith("job-")).collect(Collectors.toList());
	}

	private static List<String> log(String like) {
		// like is an SQL LIKE pattern, with % matching any text.
		return db.queryForList("SELECT MSG FROM PUSH_LOG WHERE MSG LIKE ?", String.class, like);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 300 times with a 50 ms sleep after each miss, about 15 seconds, and then
		// fails the test.
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
