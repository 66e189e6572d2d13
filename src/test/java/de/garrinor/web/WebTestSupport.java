/*
 * Holds the H2 data source and the import folder that the program's contexts look up through JNDI.
 * bindJndi binds both, together with a false flag, into a mock naming context. Test classes call
 * it from a static block so that the entries exist before their contexts start.
 */
package de.garrinor.web;

import java.io.File;

import javax.naming.NamingException;

import org.h2.jdbcx.JdbcDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * The JNDI entries that jetty-env.xml gives the program, with the database in memory.
 */
public final class WebTestSupport {

	public static final JdbcDataSource DATA_SOURCE = new JdbcDataSource();
	/** The table-import package folder (tableimport/packageDir), left empty. */
	public static final File PACKAGE_DIR = new File("target/test-tableimport");

	static {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so its
		// data outlives single tests and contexts; MODE=Oracle makes H2 accept Oracle syntax.
		DATA_SOURCE.setURL("jdbc:h2:mem:garrinor;MODE=Oracle;DB_CLOSE_DELAY=-1");
		PACKAGE_DIR.mkdirs();
	}

	private WebTestSupport() {
	}

	public static void bindJndi() {
		try {
			// emptyActivatedContextBuilder drops earlier bindings and installs itself as the JNDI
			// context, so after each call only these three entries are bound.
			SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
			jndi.bind("java:comp/env/jdbc/internal", DATA_SOURCE);
			jndi.bind("java:comp/env/webLoginUseActiveDirectoryAuthentication", Boolean.FALSE);
			jndi.bind("java:comp/env/tableimport/packageDir", PACKAGE_DIR.getAbsolutePath());
		} catch (NamingException e) {
			throw new IllegalStateException(e);
		}
	}
}
