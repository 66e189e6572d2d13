/*
 * Drives the web UI controllers through MockMvc with the security filter chain, logged in as
 * admin, in the program's contexts and on the shared in-memory database. Before each test
 * web/data.sql is run again, a new MockMvc is built and a fresh session logs in. The helpers get,
 * modelOf and json send requests in that session and read back the model or a JSON body. The tests
 * cover the index tiles per role, job list, edit and history pages, ETL task list, log viewer
 * settings and downloads, protocol pages, SQL console and table import upload. One test swaps the
 * SQL data provider and restores it in finally; another replaces the controller's list of log
 * folders.
 */
package de.garrinor.web.common.controller;

import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import de.garrinor.core.logging.LogManagementService;
import de.garrinor.db.DbDataSet;
import de.garrinor.db.ISQLDataProvider;
import de.garrinor.domain.EntityBase;
import de.garrinor.domain.protocol.ProtocolSet;
import de.garrinor.web.ProgramContext;
import de.garrinor.web.WebTestSupport;
import de.garrinor.xmljobs.job.PriorityJobParameter;
import de.garrinor.xmljobs.job.domain.XmlJob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.Filter;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.validation.BindingResult;
import org.springframework.web.context.WebApplicationContext;

import ch.qos.logback.classic.Logger;

/**
 * The pages and actions of the six web UI controllers in the program's contexts, as the stub user,
 * with the data of web/data.sql.
 */
@ProgramContext
class WebUiTest {

	static {
		WebTestSupport.bindJndi();
	}

	/**
	 * This is the same data source the contexts get through JNDI, so rows written here are seen by
	 * the controllers and the reverse.
	 */
	private final JdbcTemplate db = new JdbcTemplate(WebTestSupport.DATA_SOURCE);
	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private Filter springSecurityFilterChain;
	private MockMvc mvc;
	private MockHttpSession session;

	@BeforeEach
	void setUp() throws Exception {
		// The script runs before each test, so rows that an earlier test changed or deleted are
		// set back before the next one.
		new ResourceDatabasePopulator(new ClassPathResource("web/data.sql")).execute(WebTestSupport.DATA_SOURCE);
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(springSecurityFilterChain).build();
		session = login("admin");
	}

	private MockHttpSession login(String user) throws Exception {
		MockHttpSession s = new MockHttpSession();
		// Each user logged in here has a password equal to its name. The result of the login is
		// not checked, so a failed login only shows up in later requests.
		mvc.perform(post("/login").session(s).param("username", "GARRINOR\\" + user).param("password", user));
		return s;
	}

	private ResultActions get(String url) throws Exception {
		return mvc.perform(MockMvcRequestBuilders.get(url).session(session));
	}

	private Map<String, Object> modelOf(String url) throws Exception {
		// This suits only URLs whose handler returns a model and view; a response written directly
		// as the body has no ModelAndView to read.
		return get(url).andReturn().getModelAndView().getModel();
	}

	private static JSONObject json(ResultActions result) throws Exception {
		// The body is read as UTF-8 because the messages compared later contain umlauts.
		// json-simple parses whole numbers as Long, which is why the tests compare with 2L and 0L.
		return (JSONObject) new JSONParser().parse(result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
	}

	@SuppressWarnings("unchecked")
	private static List<String> ids(Object entities) {
		// Maps the entities to their ids, keeping list order, so the tests check the order as well
		// as the content.
		return ((List<EntityBase>) entities).stream().map(EntityBase::getId).collect(toList());
	}

	@SuppressWarnings("unchecked")
	private String tiles(MockHttpSession s) throws Exception {
		// tileButtons is a list of rows of buttons; the result gives the names row by row as a
		// string, for example [[A, B], [C]].
		List<List<ControllerBase.TileButtonDefintion>> rows = (List<List<ControllerBase.TileButtonDefintion>>) mvc
				.perform(MockMvcRequestBuilders.get("/").session(s)).andReturn().getModelAndView().getModel().get("tileButtons");
		return rows.stream().map(r -> r.stream().map(ControllerBase.TileButtonDefintion::getName).collect(toList())).collect(toList()).toString();
	}

	@Test
	void indexShowsTheTilesOfTheUsersRolesAndTheCacheMessages() throws Exception {
		// The expected string fixes both the tile labels admin sees and how they are split into
		// three rows.
		assertEquals("[[Server-Protokoll, Jobs], [ETL-Tasks, Logausgaben], [DB-Werkzeuge]]", tiles(session));
		// User 3 is merged with the single role BSS_ACCESS_LOGVIEW, and its index then shows just
		// one row holding one tile.
		db.update("MERGE INTO S50 KEY (ID) VALUES (3, 1, 'viewer', 'DCB024A08574ACA03170C103AED54CAB', NULL, 0)");
		db.update("MERGE INTO S50_ROLE KEY (USER_ID, ROLE_NAME) VALUES (3, 'BSS_ACCESS_LOGVIEW')");
		assertEquals("[[Logausgaben]]", tiles(login("viewer")));

		get("/reloadDefinitions").andExpect(model().attribute("messages", List.of("Schnittstellen-Definitionen erneut geladen.")));
		get("/clearXmlgenCache").andExpect(model().attribute("messages", List.of("XML-Export Cache erfolgreich geleert.")));
	}

	@Test
	@SuppressWarnings("unchecked")
	void jobIsListedAndItsTriggerAndParameterSavedButABadCronRefused() throws Exception {
		// The job list model must contain webjob.
		assertTrue(((List<XmlJob>) modelOf("/job/list").get("jobs")).stream().anyMatch(j -> "webjob".equals(j.getId())));
		List<JobController.GroupedJobParameter> groups = (List<JobController.GroupedJobParameter>) modelOf("/job/edit/webjob").get("jobGroups");
		// The edit page groups the job's parameters, and the group names must come in this order.
		assertEquals("[Grenzen, Standard Einstellungen]", groups.stream().map(JobController.GroupedJobParameter::getGroupName).collect(toList()).toString());

		// Posts a valid six-field cron and an INTEGER parameter limit with value 7; a successful
		// save redirects to the job list.
		save("0 0 0 1 1 *").andExpect(redirectedUrl("/job/list/"));
		// UNION ALL returns the stored trigger and the stored value of limit as one list, so both
		// results of the save are checked in one assertion.
		assertEquals(Arrays.asList("0 0 0 1 1 *", "7"), db.queryForList("SELECT JOB_TRIGGER FROM XML_JOB_DEFINITION WHERE ID = 'webjob'"
				+ " UNION ALL SELECT PERSISTENT_VALUE FROM JOB_PARAMETER WHERE JOB_ID = 'webjob' AND NAME = 'limit'", String.class));
		// An invalid cron returns the form view /job/edit, and the field errors are in the model
		// under BindingResult's prefix plus the attribute name job.
		BindingResult errors = (BindingResult) save("nope").andExpect(view().name("/job/edit")).andReturn().getModelAndView().getModel()
				.get(BindingResult.MODEL_KEY_PREFIX + "job");
		assertEquals("Das Format entspricht keiner gültigen Cron-Definition.", errors.getFieldError("jobDefinition.trigger").getDefaultMessage());
	}

	private ResultActions save(String trigger) throws Exception {
		// Binds the trigger, the enabled flag and one parameter through indexed property paths, in
		// the way the edit form posts them.
		return mvc.perform(post("/job/save/webjob").session(session).param("jobDefinition.trigger", trigger)
				.param("jobDefinition.enabled", "true").param("jobDefinition.jobParameters[0].name", "limit")
				.param("jobDefinition.jobParameters[0].typeName", "INTEGER").param("jobDefinition.jobParameters[0].value", "7"));
	}

	@Test
	@SuppressWarnings("unchecked")
	void historyShowsSearchesAndDeletesEntries() throws Exception {
		// The entry id * lists all history entries of webjob. The order checked is webhist2 then
		// webhist1, and the first of them is also the selected entryId.
		Map<String, Object> m = modelOf("/job/history/webjob/*");
		assertEquals(List.of("webhist2", "webhist1"), ids(m.get("entryList")));
		assertEquals("webhist2", m.get("entryId"));
		assertEquals("limit", ((List<PriorityJobParameter>) modelOf("/job/history/webjob/webhist1").get("historyEntryParameter")).get(0).getName());
		get("/job/historysearch/webjob?searchText=timeout").andExpect(redirectedUrl("/job/history/webjob/*?searchText=timeout"));
		assertEquals(List.of("webhist2"), ids(modelOf("/job/history/webjob/*?searchText=timeout").get("entryList")));

		get("/job/history/delete/webjob/webhist2").andExpect(redirectedUrl("/job/history/webjob"));
		assertEquals(List.of("webhist1"), ids(modelOf("/job/history/webjob/*").get("entryList")));
		get("/job/history/deleteAll/webjob");
		assertEquals(List.of(), ids(modelOf("/job/history/webjob/*").get("entryList")));
	}

	@Test
	void etlTaskListRenders() throws Exception {
		get("/etltask/list").andExpect(view().name("/etltask/list")).andExpect(model().attributeExists("taskInfos"));
	}

	@Test
	void logViewerShowsTheRingBufferAndEachSettingChangesTheService() throws Exception {
		get("/logmanagement/createRBAppender").andExpect(redirectedUrl("/logmanagement/logviewer"));
		// createRBAppender has to run before this warn, or the ring buffer would not catch the
		// line.
		LoggerFactory.getLogger("webui").warn("viewer line");
		// The model holds the service object itself, so the later checks read its live state after
		// each settings request.
		LogManagementService s = (LogManagementService) modelOf("/logmanagement/logviewer").get("LogMgmtService");
		assertTrue(s.getLogMessages().contains("webui - viewer line"));

		get("/logmanagement/setmaxloggerlines?maxLoggerLines=50");
		get("/logmanagement/setmaxMessageSize?setmaxMessageSize=300");
		get("/logmanagement/setresettrigger?LogTriggerMinutes=30");
		get("/logmanagement/setshowexceptions");
		get("/logmanagement/pause");
		// 50, 300 and 30 come from the three settings requests above; both flags read false after
		// setshowexceptions and pause.
		assertEquals(List.of(50, 300, 30, false, false), List.of(s.getMaxRBAppenderLines(), s.getMaxMessageSize(),
				s.getResetLogConfAfterNMinutes(), s.getRbAppenderShowExceptions(), s.getRbAppenderActive()));
		get("/logmanagement/resume");
		assertTrue(s.getRbAppenderActive());
		get("/logmanagement/setuseprettyprint");
		assertEquals(false, modelOf("/logmanagement/logviewer").get("usePrettyPrint"));

		// The input is a logger name and a level separated by a space; the logger dump must then
		// show that pair.
		mvc.perform(post("/logmanagement/modifylevel").session(session).param("LevelModifierInput", "webui ERROR"));
		assertTrue(modelOf("/logmanagement/dumplogger").get("loggerdump").toString().contains("webui ERROR"));
		get("/logmanagement/reset");
		// After reset the webui logger has no level of its own, so Logback's getLevel gives null
		// and the level is inherited again.
		assertNull(((Logger) LoggerFactory.getLogger("webui")).getLevel());
		get("/logmanagement/info").andExpect(redirectedUrl("/logmanagement/logviewer"));
		get("/logmanagement/clear");
		// clear empties the buffer, so the line logged earlier is gone.
		assertFalse(s.getLogMessages().contains("viewer line"));
		get("/logmanagement/stop").andExpect(redirectedUrl("/"));
		// stop redirects to the index and removes the appender.
		assertFalse(s.getRbAppenderExists());
	}

	@Test
	void downloadZipsTheChosenFilesOfALogFolder(@TempDir Path dir) throws Exception {
		// Two files with different extensions, so selecting by extension and selecting by name can
		// be told apart.
		Files.writeString(dir.resolve("app.log"), "line");
		Files.writeString(dir.resolve("dump.bin"), "x");
		// Replaces the controller's configured folders with the temporary folder, so folder index
		// 0 refers to it.
		ReflectionTestUtils.setField(wac.getBean(LogManagementController.class), "logFilePathList", List.of(dir.toString()));
		// extensionsOfLogFiles=log picks app.log only; the listing right after still counts both
		// files.
		assertEquals(List.of("app.log"), zipEntries(get("/logmanagement/download?logFileFolder=0&extensionsOfLogFiles=log")));
		assertEquals(2, ((Collection<?>) modelOf("/logmanagement/listLogFiles?logFileFolder=0").get("logFileList")).size());
		// The POST selects by name: selectfiles is 1 and a parameter named with the full path of
		// dump.bin is set to on, so the archive holds only dump.bin.
		assertEquals(List.of("dump.bin"), zipEntries(mvc.perform(post("/logmanagement/download").session(session)
				.param("logFileFolder", "0").param("selectfiles", "1").param(dir.resolve("dump.bin").toString(), "on"))));
	}

	private static List<String> zipEntries(ResultActions result) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(result.andReturn().getResponse().getContentAsByteArray()))) {
			// getNextEntry returns null after the last entry, which ends the loop.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				names.add(e.getName());
			}
		}
		return names;
	}

	@Test
	void protocolDataGivesPermittedCodesOnlyAndInfoShowsTheGroup() throws Exception {
		// With pageIndex 1 and pageSize 1 one row comes back, while itemsCount still reports both
		// matches for code DEMO and text webui; sorted by lfdNr ascending, that row is webp1.
		JSONObject page = json(get("/protocol/data?pageIndex=1&pageSize=1&sortField=lfdNr&sortOrder=asc&filterCode=DEMO&searchText=webui"));
		assertEquals(2L, page.get("itemsCount"));
		assertEquals("webp1", ((JSONObject) ((List<?>) page.get("data")).get(0)).get("id"));
		// The code OTHER matches nothing: the count is 0 and data is an empty array rather than
		// absent.
		JSONObject none = json(get("/protocol/data?pageIndex=1&pageSize=9&filterCode=OTHER"));
		assertEquals(List.of(0L, List.of()), List.of(none.get("itemsCount"), none.get("data")));
		// The /protocol page preselects DEMO as its filter code.
		assertEquals("DEMO", modelOf("/protocol").get("filterCode"));

		// The info page holds the entry itself, the entries listed with it (webp1 and webp2) and
		// its bemLines array of two lines, a and b.
		Map<String, Object> m = modelOf("/protocol/info/webp1");
		assertEquals("webp1", ((ProtocolSet) m.get("ps")).getId());
		assertEquals(List.of("webp1", "webp2"), ((List<?>) m.get("protocolList")).stream().map(p -> ((ProtocolSet) p).getId()).collect(toList()));
		assertEquals(List.of("a", "b"), Arrays.asList((String[]) m.get("bemLines")));
	}

	/**
	 * webp3 must not be shown to admin: the info page answers 403 Forbidden instead.
	 */
	@Test
	void protocolInfoRefusesAnEntryOfAContextNotPermitted() throws Exception {
		get("/protocol/info/webp3").andExpect(status().isForbidden());
	}

	private JSONObject sql(String url, String sql) throws Exception {
		// Posts a statement to the SQL console for page 1 with 20 rows and returns the JSON
		// answer.
		return json(mvc.perform(post(url).session(session).param("pageIndex", "1").param("pageSize", "20").param("sqlQuery", sql)));
	}

	@Test
	void sqlConsoleGivesColumnsRowsAndCountsOrTheDatabaseError() throws Exception {
		// The answer to CREATE is not checked; it only makes the table used by the statements that
		// follow.
		sql("/sqlqueries/update", "CREATE TABLE WEB_T (ID INT, NAME VARCHAR(9))");
		// The update answer reports the number of rows changed, here the 2 inserted rows.
		assertEquals("Anzahl der veränderten Zeilen: 2", sql("/sqlqueries/update", "INSERT INTO WEB_T VALUES (1, 'a'), (2, NULL)").get("info"));
		JSONObject result = (JSONObject) sql("/sqlqueries/data", "SELECT ID, NAME AS N FROM WEB_T ORDER BY ID").get("result");
		assertEquals("[\"ID\",\"N\"]", result.get("fields").toString());
		// All values come back as strings, and SQL NULL comes back as JSON null.
		assertEquals("[[\"1\",\"a\"],[\"2\",null]]", result.get("data").toString());
		assertEquals(2L, result.get("itemsCount"));
		assertEquals("Keine Daten gefunden", sql("/sqlqueries/data", "SELECT * FROM WEB_T WHERE ID = 3").get("info"));
		// A query error is prefixed with the console's text, while an update error starts directly
		// with the database message.
		assertTrue(sql("/sqlqueries/data", "SELECT * FROM MISSING").get("error").toString()
				.startsWith("Fehler bei der Abfrage: Table \"MISSING\" not found"));
		assertTrue(sql("/sqlqueries/update", "DELETE FROM MISSING").get("error").toString().startsWith("Table \"MISSING\" not found"));
	}

	@Test
	void sqlConsoleReportsAnErrorThatHasNoCause() throws Exception {
		// Swaps the controller's provider for one whose two methods always throw, and puts the
		// original back in finally so the other tests in the shared context get the real provider.
		SqlQueriesController controller = wac.getBean(SqlQueriesController.class);
		Object provider = ReflectionTestUtils.getField(controller, "sqlDataProvider");
		ReflectionTestUtils.setField(controller, "sqlDataProvider", new ISQLDataProvider() {
			@Override
			public DbDataSet getQueryResult(String sql) throws SQLException {
				// This SQLException has no cause, so the error text has to come from the
				// exception's own message.
				throw new SQLException("Keine Verbindung");
			}

			@Override
			public int updateSqlQuery(String sql) {
				throw new DataIntegrityViolationException("Doppelter Schlüssel");
			}
		});
		try {
			// For a query, the text prefix is kept in front of the message of an exception that
			// has no cause.
			assertEquals("Fehler bei der Abfrage: Keine Verbindung", sql("/sqlqueries/data", "SELECT 1").get("error"));
			assertEquals("Doppelter Schlüssel", sql("/sqlqueries/update", "INSERT INTO WEB_T VALUES (1, 'a')").get("error"));
		} finally {
			ReflectionTestUtils.setField(controller, "sqlDataProvider", provider);
		}
	}

	private ResultActions upload(byte[] content) throws Exception {
		// The part is named file and the content type is left null.
		return mvc.perform(multipart("/tableimport/importZipFile").file(new MockMultipartFile("file", "p.zip", null, content)).session(session));
	}

	@Test
	void tableImportRefusesAnEmptyFileAndAnUnsignedPackage() throws Exception {
		// An empty upload is refused before any zip is read, and the message goes back as a flash
		// attribute.
		upload(new byte[0]).andExpect(flash().attribute("errors", "Die ausgewählte Datei ist leer!"));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("import.xml"));
			// The signature given for data.xml does not match its content, so the import fails on
			// the hash check and redirects back to /tableimport.
			out.write("<import><file name=\"data.xml\" signature=\"AAAA\"/></import>".getBytes(StandardCharsets.UTF_8));
			out.putNextEntry(new ZipEntry("data.xml"));
			out.write("<x/>".getBytes(StandardCharsets.UTF_8));
		}
		upload(zip.toByteArray()).andExpect(redirectedUrl("/tableimport"))
				.andExpect(flash().attribute("errors", "Fehler beim Import: Der Hash der Datei 'data.xml' stimmt nicht!"));
	}
}
