/*
 * Authenticates username and password logins by asking an OAuth2 client for an access token.
 * Spring Security calls retrieveUser, which hands the login to authticateUser. That method strips
 * optional prefixes, requests a token, revokes it at once on success, and builds a user wrapper
 * with the ROLE_USER authority. The token therefore only proves that the credentials are valid. No
 * further checks run after retrieval.
 */
package de.garrinor.ip2.security.authentication;

import de.garrinor.bss.adapter.BssAuthenticationAdapter;
import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.core.security.oauth.OAuthTokenResponse;
import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.domain.auth.Domain;
import de.garrinor.domain.auth.User;
import de.garrinor.ip2.UserIp2;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class BssAuthenticationAdapterIp2 extends AbstractUserDetailsAuthenticationProvider implements BssAuthenticationAdapter{
    public static final String IP2_AUTH_PREFIX = "ip2:";
    public static final String IP2_AUTH_LDAP_PREFIX = "ldap:";
    private static final Logger log = LoggerFactory.getLogger(BssAuthenticationAdapterIp2.class);

    @Autowired
    private SimpleOauth2Client simpleOauth2Client;

    /**
     * Only UsernamePasswordAuthenticationToken and its subclasses are accepted, which is the type
     * retrieveUser reads credentials from.
     */
    public boolean supports(Class<?> authentication) {
        return (UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication));
    }


    public UserDetailsWrapper<User> authticateUser(String loginName, String password, boolean isWebserviceAuth) {
        boolean isLdapUser = false;
        // The ip2 prefix is removed only if present, so ip2:ldap:dom/alice becomes ldap:dom/alice,
        // and the LDAP branch below then leaves dom/alice.
        String username = StringUtils.removeStart(loginName, IP2_AUTH_PREFIX);

		/*
		 * An identifier that starts with the ldap prefix is authenticated
		 * as an LDAP user; the prefix is stripped from the username.
		 */
		if(StringUtils.startsWith(username, IP2_AUTH_LDAP_PREFIX)) {
			log.debug("Using ldap ip2 url");
			isLdapUser = true;
			username = StringUtils.removeStart(username, IP2_AUTH_LDAP_PREFIX);
		}

        // The LDAP flag goes into the token request; a null response or an empty token counts as
        // failure below.
        OAuthTokenResponse response = simpleOauth2Client.requestAccessToken(username, password, isLdapUser);

        if(log.isDebugEnabled() && response != null)
            log.debug("Token response received");

        // Success needs a non-null response with a non-empty access token; anything else throws
        // BadCredentialsException.
        if(response != null && StringUtils.isNotEmpty(response.getAccess_token())) {
            //delete token
            revokeToken(response.getAccess_token());

            //FakeDomain
            UserIp2 user = new UserIp2();
            // The user is marked as having a faked domain, since the Domain below is created here
            // and filled only from the username.
            user.setIsFakedDomain(true);
            user.setId(username);
            user.setName(username);
            // The plain password is kept both on the user and in the wrapper.
            user.setPassword(password);
            user.setLdapUser(isLdapUser);

            Domain domain = new Domain();
			user.setDomain(domain);


            // Splits on backslash or slash, so dom/alice gives [dom, alice] and domain id dom,
            // while alice alone leaves the domain without id or name.
            String[] splittedUsername = StringUtils.split(username, "\\/");
            if(splittedUsername.length >= 2) {
                domain.setId(splittedUsername[0]);
                domain.setName(splittedUsername[0]);
            }

            UserDetailsWrapper<User> userDetails = new UserDetailsWrapper<User>(user, username, password);
            // Every user authenticated here gets exactly the ROLE_USER authority.
            userDetails.getAuthorities().add(new SimpleGrantedAuthority("ROLE_USER"));

            return userDetails;
        } else {
            log.error("Could not authenticate the given username and password");
            throw new BadCredentialsException("Could not authenticate the given username and password");
        }
    }

    private void revokeToken(String token) {
        simpleOauth2Client.revokeAccessToken(token);
    }

    public User findById(String id) {
        throw new NotImplementedException();
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        //NOP
    }

    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        // Credentials are turned into a string with toString, and the isWebserviceAuth argument is
        // always false on this path.
        return authticateUser(username, authentication.getCredentials().toString(), false);
    }

}
