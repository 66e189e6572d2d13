/*
 * Runs REST-based XML exports end to end against a local HTTP server fed from
 * export/rest-data.json and compares the exact XML produced. setUp starts the server on a free
 * port, binds the exporter's JNDI settings and an in-memory H2 cache database, and registers an
 * OAuth client pointed at that server. It then starts the exporter through
 * XMLExporterServiceImplTest; each test begins with an emptied cache. export builds a
 * DPT_REST_JSON definition from a mapping and a template resource and injects the user's
 * parameters before exporting.
 */
package de.garrinor.core.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.garrinor.core.security.oauth.SimpleOauth2ClientImpl;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.DataProviderType;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.stubs.restserver.RestServerStub;

/**
 * REST exports (v2 and v1) against the REST/OAuth stand-in, with the H2-backed fragment cache.
 */
class RestExportTest {

	/**
	 * The expected v2 output: a deleted order is written with only its id and deleted flag,
	 * followed by the other orders, one of them with nested items.
	 */
	private static final String V2 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders>"
			+ "<order><id>o9</id><deleted>true</deleted></order>"
			+ "<order><id>o1</id><number>1</number><created>2024-03-01T10:00:00.000</created><contract>c2lnbmVk</contract>"
			+ "<items><item><name>Pen</name><qty>2</qty></item><item><name>Ink</name><qty>5</qty></item></items></order>"
			+ "<order><id>o3</id><number>3</number></order></orders>";
	private static Map<String, Object> data;
	private static RestServerStub server;
	private static String url;
	private static GenericApplicationContext ctx;
	private static XMLExporterService exporter;
	private static JdbcTemplate cacheDb;

	@BeforeAll
	static void setUp() throws Exception {
		// The same map backs the server and is read by the cache test, which changes an order in
		// it directly.
		data = new ObjectMapper().readValue(RestExportTest.class.getResource("/export/rest-data.json"), Map.class);
		server = new RestServerStub(data);
		// Port 0 lets start pick a free port, which it returns for the base URL.
		url = "http://127.0.0.1:" + server.start(0);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so
		// cache rows survive between the data source's separate connections.
		DataSource cacheDs = new DriverManagerDataSource("jdbc:h2:mem:xmlgenCache;DB_CLOSE_DELAY=-1");
		cacheDb = new JdbcTemplate(cacheDs);
		SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
		// Binds 2 as the maximum number of entries per REST request.
		jndi.bind("java:comp/env/xmlgen/maxEntriesPerRestRequest", 2);
		jndi.bind("java:comp/env/xmlgen/cacheMaxHeapMb", 1L);
		jndi.bind("java:comp/env/xmlgen/cacheMaxOffHeapMb", 2L);
		jndi.bind("java:comp/env/jdbc/xmlgenCacheDataSource", cacheDs);
		ctx = new GenericApplicationContext();
		ctx.registerBean(SimpleOauth2ClientImpl.class, () -> {
			SimpleOauth2ClientImpl client = new SimpleOauth2ClientImpl();
			client.setOauthServerUrl(url + "/rest/v2/");
			client.setClientId("client");
			client.setClientSecret("secret");
			return client;
		});
		exporter = XMLExporterServiceImplTest.start(ctx);
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		server.stop();
	}

	@BeforeEach
	void emptyCache() {
		// Clears the exporter's cache so that fragments cached by an earlier test do not answer
		// the next test's requests.
		exporter.clearCache();
	}

	private static String export(FileResource mapping, String template, User user) {
		XMLExportDefinition def = new XMLExportDefinition();
		def.setContext("EXPORT");
		def.setIdentifier("ORDERS");
		def.setDataProviderType(DataProviderType.DPT_REST_JSON);
		def.setRestDatasourceUrl(url);
		def.setMappingFileResource(mapping);
		def.setTemplateFileResource(XMLExporterServiceImplTest.resources.findByName("EXPORT", XMLExporterServiceImplTest.DIR + template));
		// Copied into a HashMap because a map from Map.of cannot take further entries.
		Map<String, Object> params = new HashMap<>(Map.of("CUST", "Süd GmbH", "LAST_SYNC", "01.01.2024"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exporter.export(out, def, ExportParamInjector.injectUserParams(user, params));
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String exportV2() {
		return export(XMLExporterServiceImplTest.resources.findByName("EXPORT", XMLExporterServiceImplTest.DIR + "rest-v2.xml"), "rest-v2-template.xml", user("admin", "admin", false));
	}

	private static User user(String name, String password, boolean ldap) {
		User user = new User();
		user.setName(name);
		user.setPassword(password);
		user.setLdapUser(ldap);
		return user;
	}

	@Test
	void v2ExportWritesDeletedIdsAndAcceptedEntitiesOfPagedQueriesInDetailViewWithNestedListsAndFiles() {
		assertEquals(V2, exportV2());
	}

	@Test
	void secondV2ExportIsServedFromTheCacheUntilClearCache() {
		// The first order of bss$Order in the shared data; changing it shows whether a later
		// export reads from the server or from the cache.
		Map<String, Object> o1 = ((Map<String, List<Map<String, Object>>>) data.get("entities")).get("bss$Order").get(0);
		exportV2();
		assertEquals(2, cacheDb.queryForObject("SELECT COUNT(*) FROM CACHE_ENTRIES", Integer.class));
		// The server now answers 11 for order o1, yet the next export must still give number 1
		// from the cache.
		o1.put("number", 11);
		try {
			assertEquals(V2, exportV2());
			exporter.clearCache();
			assertEquals(0, cacheDb.queryForObject("SELECT COUNT(*) FROM CACHE_ENTRIES", Integer.class));
			// After clearCache the export reads the server again and picks up the changed number.
			assertEquals(V2.replace("<number>1</number>", "<number>11</number>"), exportV2());
		} finally {
			// Restores the shared data so that other tests still see number 1.
			o1.put("number", 1);
		}
	}

	@Test
	void v1ExportOfLdapUserLogsInAsServiceUserAndFailsWithItsWrongPassword() {
		FileResource mapping = XMLExporterServiceImplTest.resources.findByName("EXPORT", XMLExporterServiceImplTest.DIR + "rest-v1.xml");
		// An LDAP user; the test name says the v1 mapping then logs in as the service user.
		User ldapUser = user("DOM\\jdoe", "ldap-pw", true);
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders><order><id>o1</id><number>1</number></order>"
				+ "<order><id>o2</id><number>2</number></order><order><id>o3</id><number>3</number></order></orders>",
				export(mapping, "rest-v1-template.xml", ldapUser));

		// Replaces the service password in the mapping content, so the next login is refused.
		mapping.setContent(new String(mapping.getContent(), StandardCharsets.UTF_8).replace("svc-pw", "wrong").getBytes(StandardCharsets.UTF_8));
		// the refused login is reported as such, its error body is not taken for a session
		XmlExporterServiceException e = assertThrows(XmlExporterServiceException.class, () -> export(mapping, "rest-v1-template.xml", ldapUser));
		// The cause carries the HTTP status of the refused login, here 401.
		assertEquals("Login refused with HTTP status [401]", e.getCause().getMessage());
	}

	@Test
	void v1StatementWrittenOverSeveralLinesIsSentAsJson() {
		FileResource mapping = XMLExporterServiceImplTest.resources.findByName("EXPORT", XMLExporterServiceImplTest.DIR + "rest-v1.xml");
		// Moves the statement's where clause onto a new indented line; the output must still match
		// that of the single-line statement.
		mapping.setContent(new String(mapping.getContent(), StandardCharsets.UTF_8).replace(" where ", "\n\t\t\twhere ").getBytes(StandardCharsets.UTF_8));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders><order><id>o1</id><number>1</number></order>"
				+ "<order><id>o2</id><number>2</number></order><order><id>o3</id><number>3</number></order></orders>",
				export(mapping, "rest-v1-template.xml", user("DOM\\jdoe", "ldap-pw", true)));
	}
}
