/*
 * Declares fetching content from a URL with an OAuth token as a stream.
 */
package de.garrinor.core.exporter.generator.rest.v2;

import java.io.InputStream;

public interface ContentProvider {
    InputStream requestContent(String finalUrl, String oauthtoken);
}
