package de.garrinor.core.security.oauth;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;

/**
 * Lets the token endpoint's client errors (e.g. 400 invalid_grant, 401) through as an
 * OAuthTokenResponse without a token; only server errors raise an exception.
 */
public class OAuthClientResponseErrorHandler extends DefaultResponseErrorHandler {

    @Override
    public boolean hasError(ClientHttpResponse response) throws IOException {
        return response.getStatusCode().is5xxServerError();
    }
}
