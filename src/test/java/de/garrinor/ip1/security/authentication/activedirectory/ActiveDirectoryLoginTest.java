/*
 * Starts an UnboundID in-memory directory on a free local port before the tests, shaped to answer
 * binds the way the program's directory logins expect, and points the program's LDAP context
 * source at it. Per-class lifecycle lets the non-static setup use the injected base DN and beans.
 * The test JNDI context is deactivated while the directory runs and reactivated after. A legacy
 * user row whose GUID matches one directory user links the two, and the tests then log in over the
 * web form, through the SOAP authentication manager and directly through the authenticator.
 */
package de.garrinor.ip1.security.authentication.activedirectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import java.net.InetAddress;

import javax.servlet.Filter;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestInstance.Lifecycle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import de.garrinor.domain.auth.User;
import de.garrinor.ip1.security.authentication.legacy.BssAuthenticationAdapterIp1;
import de.garrinor.ip1.security.authentication.legacy.LegacyAuthenticator;
import de.garrinor.soapws.endpoint.security.WsAuthManager;
import de.garrinor.web.ProgramContext;
import de.garrinor.web.WebTestSupport;

/**
 * Active Directory logins (ip1) of the program against an in-memory directory server on 127.0.0.1:
 * web login with the JNDI flag set, SOAP logins named DOMAIN\name.
 */
@ProgramContext
@TestInstance(Lifecycle.PER_CLASS)
class ActiveDirectoryLoginTest {

	static {
		// Runs when the class is loaded, so the JNDI names are bound before the Spring context is
		// built.
		WebTestSupport.bindJndi();
	}

	/**
	 * jdoe's objectGUID is these hex digits as bytes, and the S50 row stores the same text, which
	 * is how the legacy user is matched; nobody gets a GUID with each a turned into 0 and so
	 * matches no row.
	 */
	private static final String GUID = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
	private InMemoryDirectoryServer server;
	private SimpleNamingContextBuilder jndi;

	@Autowired
	private WebApplicationContext wac;
	@Autowired
	private Filter springSecurityFilterChain;
	@Autowired
	private BssAuthenticationAdapterIp1 adapter;
	@Autowired
	private DefaultSpringSecurityContextSource contextSource;
	@Value("${ldapBaseDn}")
	private String base;

	@BeforeAll
	void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
		// A null schema turns off schema checking, so the user and domain entries and their
		// attributes are accepted as given.
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// AD takes the down-level name GARRINOR\name on bind and refuses a disabled account
		config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
			@Override
			public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
				// The bind name arrives as DOMAIN\name and the prefix is stripped; the name
				// disabled is refused with a directory-style error, and others are rebound as
				// cn=name under the base with the same password, which the server checks against
				// userPassword.
				String name = request.getRequest().getBindDN().replace("GARRINOR\\", "");
				if (name.equals("disabled")) {
					throw new LDAPException(ResultCode.INVALID_CREDENTIALS,
							"80090308: LdapErr: DSID-0C09030B, comment: AcceptSecurityContext error, data 533, v893");
				}
				request.setRequest(new SimpleBindRequest("cn=" + name + "," + base, request.getRequest().getPassword().getValue()));
			}
		});
		server = new InMemoryDirectoryServer(config);
		// The base entry carries maxPwdAge, which the account details read back.
		server.add(new Entry(base, new Attribute("objectClass", "domain"), new Attribute("maxPwdAge", "-36288000000000")));
		for (String name : new String[] { "jdoe", "nobody" }) {
			server.add(new Entry("cn=" + name + "," + base, new Attribute("objectClass", "user"), new Attribute("sAMAccountName", name),
					new Attribute("userPassword", "secret"), new Attribute("mail", name + "@garrinor.local"),
					new Attribute("objectGUID", Hex.decodeHex((name.equals("jdoe") ? GUID : GUID.replace('a', '0')).toCharArray())),
					new Attribute("pwdLastSet", "133000000000000000"), new Attribute("userAccountControl", "66048")));
		}
		server.startListening();
		// an inactive test JNDI leaves contexts that name their factory (LDAP) to it and keeps its bindings
		jndi = SimpleNamingContextBuilder.getCurrentContextBuilder();
		jndi.deactivate();
		// the program's context source on the test server's port, as -DldapUrl=... sets it
		contextSource.setUrl("ldap://127.0.0.1:" + server.getListenPort());
		// Reinitialised so that the new URL takes effect.
		contextSource.afterPropertiesSet();
		// MERGE with KEY (ID) inserts or updates row 1301, so the setup can run again against the
		// same database.
		new JdbcTemplate(WebTestSupport.DATA_SOURCE).update("MERGE INTO S50 KEY (ID) VALUES (1301, 1, 'jdoe', NULL, ?, 0)", GUID);
	}

	@AfterAll
	void stopDirectory() throws Exception {
		// Reactivated so that later test classes in this JVM find the test JNDI bindings again.
		jndi.activate();
		server.shutDown(true);
	}

	@Test
	void webLoginWithFlagSetGoesToTheDirectory() throws Exception {
		// The security filter chain is added so that POST /login is handled by the login filter.
		MockMvc mvc = MockMvcBuilders.webAppContextSetup(wac).addFilters(springSecurityFilterChain).build();
		setFlag(true);
		try {
			// A good password redirects to /, and a wrong one goes back to the login page with
			// error.
			mvc.perform(post("/login").param("username", "GARRINOR\\jdoe").param("password", "secret")).andExpect(redirectedUrl("/"));
			mvc.perform(post("/login").param("username", "GARRINOR\\jdoe").param("password", "wrong"))
					.andExpect(redirectedUrl("/login?error"));
		} finally {
			// The flag is turned off in finally, so other tests see the default.
			setFlag(false);
		}
	}

	@Test
	void soapLoginWithDomainNameFindsTheLegacyUserByGuid() {
		WsAuthManager ws = new WsAuthManager();
		ws.setBssAuthenticationAdapter(adapter);
		// The authentication's details hold the legacy user found by GUID, id 1301.
		assertEquals("1301", ((User) ws.authenticate(token("GARRINOR\\jdoe", "secret")).getDetails()).getId());
		String refused = "Could not log into Active Directory.";
		assertEquals(refused, assertThrows(BadCredentialsException.class, () -> ws.authenticate(token("GARRINOR\\jdoe", "wrong"))).getMessage());
		// A disabled account is refused with the same message as a wrong password.
		assertEquals(refused, assertThrows(BadCredentialsException.class, () -> ws.authenticate(token("GARRINOR\\disabled", "secret"))).getMessage());
		// A directory account with no matching legacy user passes the bind but fails at the user
		// lookup.
		assertEquals("Could not find corresponding GARRINOR iP user",
				assertThrows(BadCredentialsException.class, () -> ws.authenticate(token("GARRINOR\\nobody", "secret"))).getMessage());
	}

	@Test
	void accountDetailsAreReadFromTheDirectory(@Autowired LegacyAuthenticator legacy, @Autowired ActiveDirectoryAuthenticatorIP1 ad) {
		// processCredentials takes the DOMAIN\name form, as the SOAP login does.
		LdapUserDetails details = ad.authenticate(legacy.processCredentials("GARRINOR\\jdoe", "secret"));
		assertEquals("jdoe@garrinor.local", details.getMail());
		// The values match the attributes stored on jdoe's entry and on the base entry.
		assertEquals(133000000000000000L, details.getPasswordLastSet());
		assertEquals(-36288000000000L, details.getMaxPasswordAge());
		assertFalse(details.getPasswordExpires());
	}

	private static UsernamePasswordAuthenticationToken token(String name, String password) {
		return new UsernamePasswordAuthenticationToken(name, password);
	}

	/** The adapter reads the flag when it starts. */
	private void setFlag(boolean on) throws Exception {
		// A bind alone leaves the adapter unchanged, so afterPropertiesSet has to follow each one.
		jndi.bind("java:comp/env/webLoginUseActiveDirectoryAuthentication", on);
		adapter.afterPropertiesSet();
	}
}
