package de.garrinor.web.common.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import de.garrinor.db.SQLDataProvider;

import java.nio.charset.StandardCharsets;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The SQL console on an H2 database of its own, through SQLDataProvider.
 */
class SqlQueriesControllerTest {

	private final MockMvc mvc;

	SqlQueriesControllerTest() {
		SQLDataProvider provider = new SQLDataProvider();
		provider.setDataSource(new SingleConnectionDataSource("jdbc:h2:mem:", true));
		SqlQueriesController controller = new SqlQueriesController();
		ReflectionTestUtils.setField(controller, "sqlDataProvider", provider);
		mvc = MockMvcBuilders.standaloneSetup(controller).build();
	}

	private JSONObject run(String url, String sql) throws Exception {
		return (JSONObject) new JSONParser().parse(mvc.perform(post(url).param("pageIndex", "1").param("pageSize", "20")
				.param("sqlQuery", sql)).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8));
	}

	@Test
	void updateGivesItsCountAndQueryItsHeaderAndRows() throws Exception {
		run("/sqlqueries/update", "CREATE TABLE T (ID INT, NAME VARCHAR(9))");
		assertTrue(run("/sqlqueries/update", "INSERT INTO T VALUES (1, 'a'), (2, NULL)").get("info").toString().endsWith(": 2"));

		JSONObject result = (JSONObject) run("/sqlqueries/data", "SELECT ID, NAME AS N FROM T ORDER BY ID").get("result");
		assertEquals("[\"ID\",\"N\"]", result.get("fields").toString());
		assertEquals("[[\"1\",\"a\"],[\"2\",null]]", result.get("data").toString());
		assertEquals(2L, result.get("itemsCount"));
		assertEquals("Keine Daten gefunden", run("/sqlqueries/data", "SELECT * FROM T WHERE ID = 3").get("info"));
	}

	@Test
	void badStatementsGiveTheDatabaseError() throws Exception {
		assertTrue(run("/sqlqueries/data", "SELECT * FROM MISSING").get("error").toString()
				.startsWith("Fehler bei der Abfrage: Table \"MISSING\" not found"));
		assertTrue(run("/sqlqueries/update", "DELETE FROM MISSING").get("error").toString()
				.startsWith("Table \"MISSING\" not found"));
	}
}
