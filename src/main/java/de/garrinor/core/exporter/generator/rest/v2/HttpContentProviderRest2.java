/*
 * Fetches JSON content over HTTP GET with Jetty, sending the OAuth token as a bearer Authorization
 * header and waiting at most the configured number of seconds for the response. Only status 200 is
 * accepted. Any failure or other status becomes a RestBasedStatementRunnerException, and for a
 * wrong status the error body is logged first.
 */
package de.garrinor.core.exporter.generator.rest.v2;

import de.garrinor.core.exporter.generator.rest.RestBasedStatementRunnerException;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

public class HttpContentProviderRest2 implements ContentProvider {

    private static final Logger log = LoggerFactory.getLogger(HttpContentProviderRest2.class);

    /**
     * Timeout in seconds, used for listener.get.
     */
    private int requestTimeout;
    private HttpClient httpClient;

    public HttpContentProviderRest2(HttpClient httpClient, int requestTimeout) {
        this.httpClient = httpClient;
        this.requestTimeout = requestTimeout;
    }

    @Override
    public InputStream requestContent(String finalUrl, String oauthtoken) {
        final InputStreamResponseListener listener = new InputStreamResponseListener();
        log.debug("Requesting data from url: " + finalUrl);
        log.debug("Authorization Bearer token present: " + (oauthtoken != null));
        // send is asynchronous; the listener collects the response so the body can be read as a
        // stream while it arrives.
        httpClient.newRequest(finalUrl)
                .method(HttpMethod.GET)
                .header("Authorization", "Bearer " + oauthtoken)
                .accept(MediaType.APPLICATION_JSON.toString())
                .send(listener);
        Response response = null;

        try {
            // Blocks until the response headers arrive or the timeout passes; timeout,
            // interruption and request failures are all wrapped in the same exception.
            response = listener.get(requestTimeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.error("Error while sending request", e);
            throw new RestBasedStatementRunnerException("Error while sending request", e);
        }

        if (response.getStatus() != 200) {
            final String errorMessage = "Invalid HTTP status ["
                    + response.getStatus() + "] must be 200.";
            log.error(errorMessage);
            // Reading the error body is best effort; if it fails, an empty string is logged.
            String content = "";
            try {
                content = IOUtils.toString(listener.getInputStream());
            } catch (Exception ignored) {

            }
            log.error("HTTP Content was: " + content);
            throw new RestBasedStatementRunnerException(errorMessage);
        }

        // The body stream is returned unread; the caller consumes it.
        return listener.getInputStream();
    }
}
