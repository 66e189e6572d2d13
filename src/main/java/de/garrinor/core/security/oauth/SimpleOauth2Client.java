/*
 * Contract for requesting and revoking OAuth access tokens and building the encoded client
 * credential used for Basic authentication.
 */
package de.garrinor.core.security.oauth;

public interface SimpleOauth2Client {

    OAuthTokenResponse requestAccessToken(String username, String password, boolean isLdap);

    void revokeAccessToken(String token);

    String encodeClientAndPasswordForBasicAuth();
}
