/*
 * Starts a RestServerStub on a local port with the JSON data of /export/rest-data.json, then
 * builds a Spring context whose oauthServerUrl property points at it, holding
 * SimpleOauth2ClientImpl and BssAuthenticationAdapterIp2. The tests log in through the adapter in
 * two ways: authenticate with a Spring Security token, and authticateUser with name, password and
 * a flag. They check the user, its LDAP flag, its domain and its authority, and that a wrong
 * password raises BadCredentialsException. Server, context and adapter are static, so every test
 * shares them, and they are closed after the last one.
 */
package de.garrinor.ip2.security.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.core.security.oauth.SimpleOauth2ClientImpl;
import de.garrinor.domain.auth.User;
import de.garrinor.stubs.restserver.RestServerStub;

/**
 * ip2 logins against the OAuth token endpoint of the REST/OAuth stand-in.
 */
class BssAuthenticationAdapterIp2Test {

	private static RestServerStub server;
	private static AnnotationConfigApplicationContext ctx;
	private static BssAuthenticationAdapterIp2 adapter;

	@BeforeAll
	static void setUp() throws Exception {
		server = new RestServerStub(new ObjectMapper().readValue(BssAuthenticationAdapterIp2Test.class.getResource("/export/rest-data.json"), Map.class));
		// The port is taken from the return value of start(0), so the URL can only be built once
		// the server runs.
		String url = "http://127.0.0.1:" + server.start(0) + "/rest/v2/";
		ctx = new AnnotationConfigApplicationContext();
		// addFirst puts this source ahead of the others, so oauthServerUrl resolves to the
		// server's URL; it has to be added before refresh, which creates the beans.
		ctx.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", Map.of("oauthServerUrl", url)));
		ctx.register(SimpleOauth2ClientImpl.class, BssAuthenticationAdapterIp2.class);
		ctx.refresh();
		adapter = ctx.getBean(BssAuthenticationAdapterIp2.class);
	}

	@AfterAll
	static void tearDown() {
		ctx.close();
		server.stop();
	}

	@Test
	void webAndLdapLoginsGetTheUserFromTheTokenEndpoint() {
		Authentication web = adapter.authenticate(new UsernamePasswordAuthenticationToken("ip2:admin", "admin"));
		User user = ((UserDetailsWrapper<User>) web.getPrincipal()).getDetails();
		assertEquals("admin", user.getName());
		assertFalse(user.isLdapUser());
		assertEquals("ROLE_USER", web.getAuthorities().iterator().next().getAuthority());

		// After the ip2: prefix, ldap: marks an LDAP login. The user name keeps its DOM\ prefix,
		// and DOM becomes the domain id.
		User ldap = adapter.authticateUser("ip2:ldap:DOM\\jdoe", "ldap-pw", true).getDetails();
		assertEquals("DOM\\jdoe", ldap.getName());
		assertTrue(ldap.isLdapUser());
		assertEquals("DOM", ldap.getDomain().getId());
	}

	@Test
	void wrongPasswordIsRejected() {
		assertThrows(BadCredentialsException.class, () -> adapter.authticateUser("ip2:admin", "wrong", true));
		// The LDAP user is also rejected with another user's password when the last argument is
		// false.
		assertThrows(BadCredentialsException.class, () -> adapter.authticateUser("ip2:ldap:DOM\\jdoe", "admin", false));
	}
}
