/*
 * Logs in once at the dispatch login endpoint and caches the returned session token for later
 * calls. An LDAP user is replaced by the configured service user, while any other user logs in
 * with their own name and password. logout sends the token back and clears the cache, so the next
 * getToken call logs in again.
 */
package de.garrinor.core.exporter.generator.rest.v1;

import de.garrinor.core.exporter.XmlExporterServiceException;
import de.garrinor.core.exporter.generator.rest.RestAuthenticator;
import de.garrinor.domain.auth.User;

import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticatorRest1 implements RestAuthenticator{
	private HttpClient httpClient;
	/**
	 * Cached session token; it is null until a login succeeds and becomes null again after logout.
	 */
	private String accessTokenV1;
	private String restUrl;

	private String serviceUserName;
	private String serviceUserPassword;

	
	// Log
	private static final Logger log = LoggerFactory.getLogger(AuthenticatorRest1.class);

	public AuthenticatorRest1(String restUrl, HttpClient httpClient, String serviceUserName, String serviceUserPassword) {
		this.httpClient = httpClient;
		this.restUrl = restUrl;
		this.serviceUserName = serviceUserName;
		this.serviceUserPassword = serviceUserPassword;
	}

	@Override
	public String getToken(User user) {
		// The cached token is returned no matter which user is passed.
		if(accessTokenV1 != null) return accessTokenV1;
		try {
			String userName = "";
			String userPassword = "";
			if (user.isLdapUser()) {
				// Without a service user, both name and password stay empty and are sent that way.
				if (StringUtils.isEmpty(serviceUserName)) {
					log.warn("No service-user defined for REST V1 auth!");
				} else {
					userName = serviceUserName;
					userPassword = serviceUserPassword;
					log.info("Current user is LDAP user. Using service user ["+userName+"] for REST-V1 auth.");
				}
			}
			else {
				userName = user.getName();
				userPassword = user.getPassword();
			}
			// The credentials travel in the query string, URL-encoded as UTF-8, with l=de
			// appended.
			ContentResponse authResponse = httpClient.GET(restUrl + "dispatch/api/login?u=" + URLEncoder.encode(userName, "UTF-8")  + "&p="
					+ URLEncoder.encode(userPassword, "UTF-8") + "&l=de");
			// A refused login, e.g. with wrong credentials, answers an error body, which is no token.
			if (authResponse.getStatus() != 200) {
				throw new XmlExporterServiceException("Login refused with HTTP status [" + authResponse.getStatus() + "]");
			}
			accessTokenV1 = authResponse.getContentAsString();
			return accessTokenV1;
		} catch (Exception e) {
			log.error("Error sending login request", e);
			throw new XmlExporterServiceException("Error sending login request", e);
		}
	}

	@Override
	public void logout() {
		if (accessTokenV1 == null)
			return;

		try {
			httpClient.GET(restUrl + "dispatch/api/logout?session=" + URLEncoder.encode(accessTokenV1, "UTF-8"));
		} catch (Exception e) {
			log.warn("Could not send logout request", e);
		}
		// Cleared even when the logout request fails, so the next getToken call starts a new
		// login.
		accessTokenV1 = null;
		
	}

}
