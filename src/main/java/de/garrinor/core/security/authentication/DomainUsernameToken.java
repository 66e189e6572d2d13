package de.garrinor.core.security.authentication;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Login credentials split into domain and user name, with the hashed and the plain password.
 */
@Getter
@AllArgsConstructor
public class DomainUsernameToken {

    private final String domain;
    private final String userName;
    private final String hashedPassword;
    private final String principal;
    private final String password;
}
