/*
 * Drives the SOAP dispatcher servlet in-process with mock requests and checks WSDL delivery, the
 * Echo endpoint, fault messages, and the ETL, import and export endpoints. The servlet is built
 * once and kept in a static field. The first setUp loads soapws/data.sql, stores a one-entry zip
 * holding root.kjb as file resource SOAPWS_ETL_ZIP, and starts the servlet under the parent of the
 * test's application context. send issues raw requests, call wraps a payload in an envelope with a
 * UsernameToken, and test extracts the testResponse element. The last test exercises the token
 * service directly under concurrent use.
 */
package de.garrinor.bss.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garrinor.etl.kettle.KettleEtlService;
import de.garrinor.etl.kettle.KettleSettingsResolver;
import de.garrinor.soapws.endpoint.security.ResourceAvailabilityService;
import de.garrinor.soapws.endpoint.security.ResourceAvailabilityServiceImpl;
import de.garrinor.web.ProgramContext;
import de.garrinor.web.WebTestSupport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.pentaho.di.job.Job;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.WebApplicationContext;
import org.w3c.dom.Element;

/**
 * The SOAP servlet as web.xml runs it (context soapws-context.xml under the program's root
 * context) with the endpoint configurations of soapws/data.sql and the example Echo endpoint.
 */
@ProgramContext
class SoapEndpointTest {

	static {
		// Runs once when the class is initialised, before any test method.
		WebTestSupport.bindJndi();
	}

	/**
	 * The two %s placeholders take the password first, then the body payload.
	 */
	private static final String ENVELOPE = "<s:Envelope xmlns:s='http://schemas.xmlsoap.org/soap/envelope/'><s:Header>"
			+ "<wsse:Security xmlns:wsse='http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd'>"
			+ "<wsse:UsernameToken><wsse:Username>GARRINOR/admin</wsse:Username><wsse:Password>%s</wsse:Password>"
			+ "</wsse:UsernameToken></wsse:Security></s:Header><s:Body>%s</s:Body></s:Envelope>";
	private static final String ECHO = "<echoRequest xmlns='urn:garrinor:echo'><context>%s</context><text>Hi</text></echoRequest>";

	private static BssMessageDispatcherServlet servlet;

	@Autowired
	private WebApplicationContext wac;

	@BeforeEach
	void setUp() throws Exception {
		// The static field keeps the servlet across tests, so the database setup and servlet
		// initialisation run only on the first setUp.
		if (servlet == null) {
			new ResourceDatabasePopulator(new ClassPathResource("soapws/data.sql")).execute(WebTestSupport.DATA_SOURCE);
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("root.kjb"));
				out.write("<job><name>root</name></job>".getBytes(StandardCharsets.UTF_8));
			}
			// MERGE keyed on ID replaces an existing row, so running the setup again does not fail
			// on a duplicate key.
			new JdbcTemplate(WebTestSupport.DATA_SOURCE).update("MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, CONTENT) KEY (ID)"
					+ " VALUES ('SOAPWS_ETL_ZIP', 'SOAPWS', 'etl.zip', ?)", (Object) zip.toByteArray());

			MockServletContext servletContext = new MockServletContext();
			// Registers the parent of the test context as the root web application context, from
			// which the servlet's own context inherits its beans.
			servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, wac.getParent());
			MockServletConfig config = new MockServletConfig(servletContext, "soapws");
			config.addInitParameter("contextConfigLocation", "classpath:spring/soapws-context.xml");
			servlet = new BssMessageDispatcherServlet();
			servlet.init(config);
		}
	}

	/**
	 * Returns the response unread so callers can check either its status or its content.
	 */
	private static MockHttpServletResponse send(String method, String service, String content) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(method, "/soapws/" + service);
		// Path info carries the service name; for example, /Echo for service Echo.
		request.setPathInfo("/" + service);
		request.setContentType("text/xml; charset=UTF-8");
		request.setContent(content.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	/**
	 * Each call authenticates with the given password and the username fixed in ENVELOPE.
	 */
	private static String call(String service, String password, String payload) throws Exception {
		return send("POST", service, String.format(ENVELOPE, password, payload)).getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * Every test request names context DEMO, with the given content placed after the context
	 * element.
	 */
	private static String request(String content) {
		return "<testRequest xmlns='urn:t'><context>DEMO</context>" + content + "</testRequest>";
	}

	/** The testResponse element of a call of a test service with a testRequest of the given content. */
	private static Element test(String service, String content) throws Exception {
		String response = call(service, "admin", request(content));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element e = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagNameNS("urn:t", "testResponse").item(0);
		// Fails with the whole response as the message when no testResponse element is present, as
		// happens on a SOAP fault.
		assertTrue(e != null, response);
		return e;
	}

	@Test
	void wsdlIsTheStoredOneOrBuiltFromTheXsdWithItsIncludesInlined() throws Exception {
		assertTrue(send("GET", "TestStored.wsdl", "").getContentAsString().contains("name=\"Stored\""));
		String built = send("GET", "TestImport.wsdl", "").getContentAsString();
		assertTrue(built.contains("complexType name=\"Request\"") && !built.contains("include"), built);
		assertTrue(built.contains("<soap:address location=\"/soapws/TestImport\"/>"), built);
		// A GET for the WSDL of an unknown service is answered with status 405.
		assertEquals(405, send("GET", "Unknown.wsdl", "").getStatus());
	}

	@Test
	void exampleEchoAnswersTheTextAndTheAuthenticatedUser() throws Exception {
		String response = call("Echo", "admin", String.format(ECHO, "DEMO"));
		assertTrue(response.contains(">Hi</text><user xmlns=\"urn:garrinor:echo\">GARRINOR\\admin</user></echoResponse>"), response);
	}

	@Test
	void faults() throws Exception {
		String echo = String.format(ECHO, "DEMO");
		assertTrue(call("Echo", "wrong", echo).contains("Authentication of Username Password Token Failed"));
		assertTrue(call("Echo", "admin", String.format(ECHO, "OTHER")).contains("The user is not allowed for context [OTHER]"));
		// The fault for EchoOther names context OTHER, although the request itself carries DEMO.
		assertTrue(call("EchoOther", "admin", echo).contains("with context [OTHER] and user GARRINOR\\admin failed"));
		assertTrue(call("Echo", "admin", echo.replace("<text>Hi</text>", "")).contains("The content of element 'echoRequest' is not complete"));
		// no configuration: validated against the default schema, which declares nothing
		assertTrue(call("Unknown", "admin", echo).contains("Cannot find the declaration of element 'echoRequest'"));
		// EchoV2 is rejected by a version check against the server version 1.0 reported in the
		// fault.
		assertTrue(call("EchoV2", "admin", echo).contains("Endpoint [EchoV2] is not compatible with current server version [1.0]"));
	}

	@Test
	void etlEndpointRunsItsJobWithPayloadAndUserAndAnswersFromTheResult() throws Exception {
		KettleEtlService etl = wac.getBean(KettleEtlService.class);
		// Saves the current resolver by reflection so the finally block can put it back for the
		// other tests sharing this context.
		Object resolver = ReflectionTestUtils.getField(etl, "kettleSettingsResolver");
		Job[] job = new Job[1];
		// The replacement only records the job it receives, so the test can read the variables the
		// endpoint set on it.
		etl.setKettleSettingsResolver(new KettleSettingsResolver() {
			@Override
			public void addKettleSettingsToJob(Job targetJob) {
				job[0] = targetJob;
			}
		});
		try {
			assertEquals("ran SOAPWS_ETL", test("TestEtl", "<text>etl</text>").getTextContent());
		} finally {
			etl.setKettleSettingsResolver((KettleSettingsResolver) resolver);
		}
		// The job variables show that the endpoint passed on the request payload and the
		// authenticated user name.
		assertTrue(job[0].getVariable("SOAP_REQUEST_PAYLOAD").contains("<text>etl</text>"));
		assertEquals("admin", job[0].getVariable("userName"));
		assertTrue(call("TestEtlFail", "admin", request("")).contains("Execution of etl endpoint [TestEtlFail] failed"));
	}

	@Test
	void importEndpointImportsThePayloadAndAnswersTheImportResponse() throws Exception {
		assertEquals("imported hello", test("TestImport", "<text>hello</text>").getTextContent());
		assertEquals("admin", new JdbcTemplate(WebTestSupport.DATA_SOURCE)
				.queryForObject("SELECT USER_NAME FROM SOAP_IMPORT WHERE TEXT = 'hello'", String.class));
	}

	@Test
	void exportEndpointStartsTheExportAndReadsItBackByToken() throws Exception {
		String token = test("TestExport", "").getTextContent();
		StringBuilder output = new StringBuilder();
		// Reads parts until one carries done=true; on the first pass part is still null, so the
		// loop body runs at least once.
		for (Element part = null; part == null || !Boolean.parseBoolean(part.getAttribute("done"));) {
			part = test("TestExport", "<token>" + token + "</token>");
			output.append(part.getTextContent());
		}
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><users><user><login>admin</login></user></users>", output.toString());

		// once read, the token runs out after its disposal time (cut short here)
		wac.getBean(ResourceAvailabilityService.class).findToken(token).updateExpiration(-1);
		// Both the expired token and an id that was never issued are rejected with the same
		// message.
		for (String id : new String[] { token, "unknown" }) {
			assertTrue(call("TestExport", "admin", request("<token>" + id + "</token>")).contains("Unknown or expired token " + id));
		}
	}

	@Test
	void tokensCreatedAtOnceOrWhileTheCacheIsCompressedAreAllKept() throws Exception {
		ResourceAvailabilityServiceImpl tokens = new ResourceAvailabilityServiceImpl();
		tokens.setMaxCacheSize(Integer.MAX_VALUE);
		tokens.setThreadPoolTaskExecutor(wac.getBean(ThreadPoolTaskExecutor.class));
		// Creates 20000 tokens before the concurrent phase, so the compression has a filled cache
		// to work on.
		for (int i = 0; i < 20000; i++) {
			tokens.createResourceAvailabilityToken(null, "USERS", "export", "1");
		}
		Callable<List<String>> create = () -> {
			List<String> ids = new ArrayList<>();
			for (int i = 0; i < 10000; i++) {
				ids.add(tokens.createResourceAvailabilityToken(null, "USERS", "export", "1").getTokenId());
			}
			return ids;
		};
		// Four threads run one compression and three creators of 10000 tokens each at the same
		// time; invokeAll waits until all four are done.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			for (Future<List<String>> created : pool.invokeAll(List.of(() -> {
				tokens.compressTokenCache();
				return List.of();
			}, create, create, create))) {
				// Every id returned by a creator must still be found; the compression task returns
				// an empty list and adds nothing to check.
				for (String id : created.get()) {
					assertNotNull(tokens.findToken(id), id);
				}
			}
		} finally {
			pool.shutdown();
		}
	}
}
