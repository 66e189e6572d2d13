package de.garrinor.web;

import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * The JNDI entries that jetty-env.xml gives the program, with the database in memory.
 */
public final class WebTestSupport {

	public static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();

	static {
		DATA_SOURCE.setURL("jdbc:h2:mem:garrinor;MODE=Oracle;DB_CLOSE_DELAY=-1");
	}

	private WebTestSupport() {
	}

	public static void bindJndi() {
		try {
			SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
			jndi.bind("java:comp/env/jdbc/internal", DATA_SOURCE);
			jndi.bind("java:comp/env/webLoginUseActiveDirectoryAuthentication", Boolean.FALSE);
		} catch (NamingException e) {
			throw new IllegalStateException(e);
		}
	}
}
