package de.garrinor.etl.dms;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The OpenCMIS InMemory server (target/cmis-inmemory.war, copied by the build) in an embedded Jetty
 * on 127.0.0.1: repository A1 with the garrinor types (cmis/repository.properties, cmis/types.xml),
 * BASIC login as garrinor/geheim (cmis/override-web.xml, cmis/realm.properties). main starts it on
 * the given port (default 8081) for tries by hand.
 */
public class CmisTestServer {

	public static final String REPOSITORY = "A1", USER = "garrinor", PASSWORD = "geheim";

	private static Server server;
	private static String url;

	/**
	 * Starts the server once (port 0: a free one) and returns its base URL, to which /atom11 or
	 * /browser is added.
	 */
	public static synchronized String start(int port) throws Exception {
		if (server == null) {
			server = new Server();
			ServerConnector connector = new ServerConnector(server);
			connector.setHost("127.0.0.1");
			connector.setPort(port);
			server.addConnector(connector);
			WebAppContext cmis = new WebAppContext("target/cmis-inmemory.war", "/cmis");
			cmis.setOverrideDescriptor(CmisTestServer.class.getResource("/cmis/override-web.xml").toString());
			cmis.setInitParameter("org.apache.chemistry.opencmis.REPOSITORY_CONFIG_FILE", "/cmis/repository.properties");
			cmis.getSecurityHandler().setLoginService(
					new HashLoginService("cmis", CmisTestServer.class.getResource("/cmis/realm.properties").toString()));
			cmis.setThrowUnavailableOnStartupException(true);
			server.setHandler(cmis);
			server.start();
			url = "http://127.0.0.1:" + connector.getLocalPort() + "/cmis";
		}
		return url;
	}

	public static void main(String[] args) throws Exception {
		System.out.println("CMIS server: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8081));
		server.join();
	}
}
