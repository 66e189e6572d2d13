package de.garrinor.bss.adapter;

import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.domain.auth.User;

/**
 * Authenticates the users of web logins and web service calls against the system of the active
 * profile.
 */
public interface BssAuthenticationAdapter {

	UserDetailsWrapper<User> authticateUser(String username, String password, boolean isWebserviceAuth);

	User findById(String id);
}
