/*
 * Spring service that obtains OAuth tokens with the password grant by POSTing a form-encoded body
 * to a configured server, authenticated with the client id and secret as HTTP Basic credentials. A
 * token request makes up to two attempts and turns a final failure into BadCredentialsException,
 * while revocation only logs failures. Every call builds its own RestTemplate and reads the fields
 * again, so values set later through the setters apply to the next request.
 */
package de.garrinor.core.security.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

import de.garrinor.utils.GarrinorStringUtils;

@Service
public class SimpleOauth2ClientImpl implements SimpleOauth2Client {

    private static final Logger log = LoggerFactory.getLogger(SimpleOauth2ClientImpl.class);

    /**
     * Defaults apply when the property is missing, and a trailing slash is added at request time,
     * so the configured URL may end with or without one.
     */
    @Value("${oauthServerUrl:http://localhost:8980/ipi-dm/rest/v2/}")
    protected String oauthServerUrl;

    @Value("${oauthClientId:client}")
    protected String clientId;

    @Value("${oauthClientSecret:secret}")
    protected String clientSecret;


    @Override
    public OAuthTokenResponse requestAccessToken(String username, String password, boolean useLdap) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set(HttpHeaders.AUTHORIZATION, "Basic " + encodeClientAndPasswordForBasicAuth());
        // Values are form-encoded so that characters like '&' or '=' in a password cannot split
        // fields. Because formEncode returns null for null, concatenation puts the literal text
        // "null" into the body.
        HttpEntity<String> entity = new HttpEntity<>("grant_type=password" +
            "&username=" + formEncode(username) +
            "&password=" + formEncode(password), headers);

        ResponseEntity<OAuthTokenResponse> response = null;

        // The handler is installed before the loop, so it governs every attempt.
        restTemplate.setErrorHandler(new OAuthClientResponseErrorHandler());

        // try login up to 2 times
        int  loginAttempts=0, maxLoginAttempts = 2;
        Exception error = null;

        // Attempt 1 fails and increments the counter to 1, then attempt 2 succeeds and sets it to
        // 2, which ends the loop with error cleared. Two failures leave the counter at 2 and error
        // set.
        while (loginAttempts < maxLoginAttempts) {
            try {
                // The endpoint path depends on the flag: "ldap/token" when true, otherwise
                // "oauth/token".
                response = restTemplate.exchange(GarrinorStringUtils.appendTrailingSlash(oauthServerUrl) + (useLdap ? "ldap/token" : "oauth/token"),
                        HttpMethod.POST,
                        entity,
                        OAuthTokenResponse.class);
                // Clearing the error matters because a failed first attempt followed by a
                // successful second one must not lead to the throw below.
                error = null;
                loginAttempts = maxLoginAttempts;
            } catch (Exception  e) {
              log.debug("Error occured [{}] retry...", e.getMessage());
              error = e;
              loginAttempts++;
            }
        }

        // The cause is logged here but not attached to the thrown exception, which carries only a
        // generic message.
        if (error != null) {
          log.error ("Can not authenticate the user [" + username  + "] due to some errors", error);
          throw new BadCredentialsException("Could not authenticate the given username and password");
        }

        if (response != null) {
            if (log.isDebugEnabled()) {
                log.debug("Status: " + response.getStatusCode().toString());
                log.debug("Header: " + response.getHeaders());
            }

            // The body can be null when the server returns no content.
            return response.getBody();
        }

        // The loop always runs at least once, so this is reached only when exchange itself
        // returned null without throwing.
        return null;
    }

    @Override
    public void revokeAccessToken(String token) {
        RestTemplate restTemplate = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.set(HttpHeaders.AUTHORIZATION, "Basic " + encodeClientAndPasswordForBasicAuth());
        // Failures are logged and swallowed, so callers cannot tell from this method whether the
        // token was actually revoked.
        HttpEntity<String> entity = new HttpEntity<>("token=" + formEncode(token), headers);

        try {
            restTemplate.exchange(GarrinorStringUtils.appendTrailingSlash(oauthServerUrl) + "oauth/revoke",
                    HttpMethod.POST,
                    entity,
                    String.class);
        } catch (Exception e) {
            log.error("error during revoke", e);
        }

    }

    @Override
    public String encodeClientAndPasswordForBasicAuth() {
        // HTTP Basic credentials are "id:secret" in UTF-8, then Base64. For example, id "a" and
        // secret "b" give "a:b", which encodes to "YTpi".
        return Base64.encodeBase64String(StringUtils.getBytesUtf8(clientId + ":" + clientSecret));
    }

    /**
     * URL-encodes a value for use in a form body; null stays null.
     */
    private static String formEncode(String value) {
        // Passing null through lets callers build the body without a separate check, with the
        // effect on the body described above.
        if (value == null) {
            return null;
        }
        try {
            // Spaces become '+' and reserved characters become percent escapes, as form bodies
            // expect; for example, "a b&c" turns into "a+b%26c".
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this only satisfies the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The setters overwrite the injected values, and the next token request reads them because
     * nothing is cached.
     */
    public void setOauthServerUrl(String oauthServerUrl) {
        this.oauthServerUrl = oauthServerUrl;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }
}
