/*
 * Supplies OAuth bearer tokens for REST calls by requesting one from the OAuth client with the
 * user's name, password and LDAP flag, caching the first valid token in the instance and revoking
 * it on logout.
 */
package de.garrinor.core.exporter.generator.rest.v2;

import de.garrinor.core.exporter.generator.rest.RestAuthenticator;
import de.garrinor.core.security.oauth.OAuthTokenResponse;
import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.domain.auth.User;

public class AuthenticatorRest2 implements RestAuthenticator {

    private SimpleOauth2Client oauthClient;
    private String oauthToken;

    public AuthenticatorRest2(SimpleOauth2Client oauthClient) {
        this.oauthClient = oauthClient;
    }

    @Override
    public String getToken(User user) {
        if (oauthToken != null) {
            return oauthToken;
        }
        OAuthTokenResponse token = oauthClient.requestAccessToken(user.getName(), user.getPassword(), user.isLdapUser());
        // An invalid or null response leaves the field null, so the method returns null and the
        // next call tries again.
        if (token != null && token.isValid()) {
            oauthToken = token.getAccess_token();
        }
        return oauthToken;
    }

    @Override
    public void logout() {
        if (oauthToken != null) {
            oauthClient.revokeAccessToken(oauthToken);
        }
    }


}
