package de.garrinor.core.exporter.generator.rest;

import de.garrinor.domain.auth.User;

/**
 * Interface for the authenticator modules which depend on the specific REST API.
 * REST V1 uses {@link de.garrinor.core.exporter.generator.rest.v1.AuthenticatorRest1},
 * REST V2 uses Oauth2 and therefore
 * {@link de.garrinor.core.exporter.generator.rest.v2.AuthenticatorRest2}.
 */
public interface RestAuthenticator {
	/**
	 * retrieves the token from the correct REST API
	 */
	String getToken(User user);

	/**
	 * terminates the session on the backend-side or revokes an authentication token
	 */
	void logout();
}
