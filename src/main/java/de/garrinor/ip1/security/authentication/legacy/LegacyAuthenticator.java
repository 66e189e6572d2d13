/*
 * Checks a login against either the legacy user database or Active Directory and returns the
 * matching User. Both finder methods first call processCredentials. It rejects an empty username
 * or password, hashes the password, and splits the principal into domain and user name inside a
 * DomainUsernameToken. The common path queries the repository with domain, user name and hash. The
 * Active Directory path authenticates through ActiveDirectoryAuthenticatorIP1, then looks the user
 * up by the GUID hex string alone. Repository errors become AuthenticationServiceException and a
 * missing user becomes BadCredentialsException. The three setters must all be called before any
 * lookup.
 */
package de.garrinor.ip1.security.authentication.legacy;

import de.garrinor.core.security.PasswordEncoder;
import de.garrinor.core.security.authentication.DomainUsernameToken;
import de.garrinor.domain.auth.User;
import de.garrinor.ip1.persistence.repositories.LegacyUserRepository;
import de.garrinor.ip1.persistence.repositories.LegacyUserRequirements;
import de.garrinor.ip1.security.authentication.activedirectory.ActiveDirectoryAuthenticatorIP1;
import de.garrinor.ip1.security.authentication.activedirectory.LdapUserDetails;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;

/**
 * The LegacyAuthenticator is responsible for user authentication in the GARRINOR iP Legacy Schema 
 * 
 *
 */
public class LegacyAuthenticator {

	private static final Logger log = LoggerFactory.getLogger(LegacyAuthenticator.class);

	private static String ERR_MSG_TECHNICAL_PROB = "There was a technical problem with the authentification";

	private LegacyUserRepository legacyUserRepository;
	private PasswordEncoder passwordEncoder;
	private ActiveDirectoryAuthenticatorIP1 activeDirectoryAuthenticator;

	public void setLegacyUserRepository(LegacyUserRepository legacyUserRepository) {
		this.legacyUserRepository = legacyUserRepository;
	}

	public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
		this.passwordEncoder = passwordEncoder;
	}
	
	public void setActiveDirectoryAuthenticator(ActiveDirectoryAuthenticatorIP1 activeDirectoryAuthenticator) {
		this.activeDirectoryAuthenticator = activeDirectoryAuthenticator;
	}

	public User findUserByCommonCrentials(String principal, String plainTextPassword, LegacyUserRequirements requirements)
			throws AuthenticationException {
		DomainUsernameToken domainUsernameToken = processCredentials(principal, plainTextPassword);
		
		// go to the DB
		User u = null;
		try {
			// Only the encoded password reaches the repository; the plain text stays in the token.
			u = legacyUserRepository.findUser(domainUsernameToken.getDomain(), domainUsernameToken.getUserName(), domainUsernameToken.getHashedPassword(), requirements);
		} catch (Exception e) {
			log.error(ERR_MSG_TECHNICAL_PROB, e);
			// Wrapped as a service exception so callers can tell a technical failure from wrong
			// credentials.
			throw new AuthenticationServiceException(ERR_MSG_TECHNICAL_PROB, e);
		}
		if (u == null) {
			throw new BadCredentialsException("Could not authenticate the given username and password");
		}
		return u;
	}

	/**
	 * Finds a legacy GARRINOR iP user by the given Active Directory username and password.
	 * 
	 * @param principal
	 * @param plainTextPassword
	 * @return
	 * The User found for the GUID of the Active Directory user. 
	 * @throws AuthenticationException
	 * <ul>
	 * 	<li> If the Active Directory authentication fails
	 * 	<li> If no username or password was supplied
	 * 	<li> If no user could be found
	 * 	<li> If there were technical problems
	 * </ul>
	 * 
	 */
	public User findUserByActiveDirectoryCrentials(String principal, String plainTextPassword, LegacyUserRequirements requirements)
			throws AuthenticationException {
		DomainUsernameToken domainUsernameToken = processCredentials(principal, plainTextPassword);
		// Throws BadCredentialsException when the directory login fails, so the code below runs
		// only for a bound user.
		LdapUserDetails details = activeDirectoryAuthenticator.authenticate(domainUsernameToken);
		// The real UUID is the complete lower-case hex encoding of objectGUID, for example 32
		// digits for a 16-byte GUID.
		String adGuid = details != null ? details.getRealUuid() : "";
		// go to the DB
		User u = null;
		try {
			// Matches by GUID only; the domain and password play no part in this query.
			u = legacyUserRepository.findUser(adGuid, requirements);
		} catch (Exception e) {
			log.error(ERR_MSG_TECHNICAL_PROB, e);
			throw new AuthenticationServiceException(ERR_MSG_TECHNICAL_PROB, e);
		}
		if (u == null) {
			throw new BadCredentialsException("Could not find corresponding GARRINOR iP user");
		}
		return u;
	}	
	
	public DomainUsernameToken processCredentials(String principal,String plainTextPassword) throws AuthenticationException{

		// Both checks run before hashing, so a null or empty value never reaches the encoder.
		if (StringUtils.isEmpty(principal)) {
			throw new AuthenticationCredentialsNotFoundException(
					"No username token was provided.");
		}
		if (StringUtils.isEmpty(plainTextPassword)) {
			throw new AuthenticationCredentialsNotFoundException(
					"No password token was provided.");
		}
		String encodedPassword = passwordEncoder.encode(plainTextPassword);
		String domain = null;
		String userName = null;
		boolean isValid = false;
		// Splits on either separator character and drops empty tokens, e.g. "CORP\jdoe" and
		// "CORP/jdoe" both give [CORP, jdoe]; "jdoe" gives one part and "a\b\c" gives three, and
		// both are rejected below.
		String[] principalParts = StringUtils.split(principal, "/\\");
		if (principalParts != null && principalParts.length == 2) {
			domain = principalParts[0];
			userName = principalParts[1];
			isValid = domain.length() > 0 && userName.length() > 0;
		}
		if(!isValid){
			throw new AuthenticationCredentialsNotFoundException("The domain/username format is not valid.");
		}
		// Keeps the original principal and plain password beside the hash, because the Active
		// Directory bind uses them while the database query uses the hash.
		return new DomainUsernameToken(domain,userName,encodedPassword,principal,plainTextPassword);
	}

}
