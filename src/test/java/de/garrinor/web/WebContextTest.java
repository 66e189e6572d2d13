/*
 * Checks the web form login through the full security filter chain in the contexts declared by
 * ProgramContext. The static block binds the JNDI entries before Spring builds those contexts,
 * which look them up. Before each test a MockMvc is built from the web application context with
 * springSecurityFilterChain added. A MockHttpSession carries a login from one request to the next.
 */
package de.garrinor.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import javax.servlet.Filter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The program's root, security and MVC contexts on H2 in memory with the ip1 profile (the
 * default), and the web login of the legacy stub user.
 */
@ProgramContext
public class WebContextTest {

	static {
		WebTestSupport.bindJndi();
	}

	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private Filter springSecurityFilterChain;
	private MockMvc mvc;

	@BeforeEach
	void setUp() {
		// Without addFilters, requests would reach the controllers with no security applied, and
		// none of the login, redirect or access checks would hold.
		mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(springSecurityFilterChain).build();
	}

	@Test
	void stubUserLogsInWithRightPasswordOnly() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// A successful form login redirects to the root and leaves the authentication in the given
		// session, which the next request reuses.
		mvc.perform(post("/login").session(session).param("username", "GARRINOR\\admin").param("password", "admin"))
				.andExpect(redirectedUrl("/"));
		mvc.perform(get("/").session(session)).andExpect(status().isOk()).andExpect(view().name("index"));
		// This failed login is sent without a session, so the logged-in session above is not
		// touched; a wrong password redirects to /login?error.
		mvc.perform(post("/login").param("username", "GARRINOR\\admin").param("password", "wrong"))
				.andExpect(redirectedUrl("/login?error"));
		// A request with no logged-in session is redirected to the absolute login URL, built on
		// MockMvc's default host localhost.
		mvc.perform(get("/")).andExpect(redirectedUrl("http://localhost/login"));
	}

	@Test
	void pageNeedingMissingRoleGoesToAccessDenied() throws Exception {
		// MERGE keyed on ID inserts or replaces user 2 in S50, so running the test again in the
		// shared in-memory database does not fail on a duplicate key; this statement adds no role
		// row.
		new JdbcTemplate(WebTestSupport.DATA_SOURCE).update(
				"MERGE INTO S50 KEY (ID) VALUES (2, 1, 'guest', '33E9232989576B5CFAA06654217D7A1A', NULL, 0)");
		MockHttpSession session = new MockHttpSession();
		mvc.perform(post("/login").session(session).param("username", "GARRINOR\\guest").param("password", "guest"))
				.andExpect(redirectedUrl("/"));
		// The user can log in but lacks the role that /sqlqueries needs, so the request is
		// forwarded to /accessdenied instead of being redirected to the login.
		mvc.perform(get("/sqlqueries").session(session)).andExpect(forwardedUrl("/accessdenied"));
	}
}
