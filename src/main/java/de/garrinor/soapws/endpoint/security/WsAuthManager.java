/*
 * Authentication manager that checks a username and password through the authentication adapter
 * and, on success, returns a new token carrying the adapter's authorities with the user as
 * details.
 */
package de.garrinor.soapws.endpoint.security;

import de.garrinor.bss.adapter.BssAuthenticationAdapter;
import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.domain.auth.User;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class WsAuthManager implements AuthenticationManager {

	private static final Logger log = LoggerFactory
			.getLogger(WsAuthManager.class);

	private BssAuthenticationAdapter bssAuthenticationAdapter;

	public void setBssAuthenticationAdapter(
			BssAuthenticationAdapter bssAuthenticationAdapter) {
		this.bssAuthenticationAdapter = bssAuthenticationAdapter;
	}

	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		// Only username/password tokens are accepted; null or any other authentication type ends
		// in BadCredentialsException.
		if (authentication != null
				&& authentication instanceof UsernamePasswordAuthenticationToken) {
			
			UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;

			// Credentials are converted with toString, so they must be non-null; failures raised
			// by the adapter propagate to the caller unchanged.
			UserDetailsWrapper<User> ud = bssAuthenticationAdapter.authticateUser(
					token.getName(), token.getCredentials().toString(), true);
			// The three-argument constructor marks the new token as authenticated; the raw
			// credentials are kept in it.
			UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(
					token.getName(), token.getCredentials().toString(), ud.getAuthorities());

			authenticationToken.setDetails(ud.getDetails());

			log.info("User '" + ud.getDetails().getQualifiedName() + "' successfully Authenticated!");
			return authenticationToken;
		} else {
			throw new BadCredentialsException("Auth not successfull!");
		}
	}

}
