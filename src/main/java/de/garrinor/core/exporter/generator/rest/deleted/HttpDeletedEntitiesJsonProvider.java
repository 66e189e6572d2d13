/*
 * Fetches the list of deleted-entity IDs with one blocking, authenticated GET and returns the body
 * bytes unchanged.
 */
package de.garrinor.core.exporter.generator.rest.deleted;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.http.HttpMethod;
import org.springframework.http.MediaType;

public class HttpDeletedEntitiesJsonProvider implements DeletedEntitiesJsonProvider {

	private String restUrl;
	private HttpClient httpClient;
	
	public HttpDeletedEntitiesJsonProvider(String restUrl, HttpClient httpClient) {
		this.restUrl = restUrl;
		this.httpClient = httpClient;

	}
	
	@Override
	public byte[] requestJsonData(final String oauthToken, final String entityName, final String afterDate) throws InterruptedException, TimeoutException, ExecutionException {
		// restUrl is joined without a separator, so it has to end with a slash; the entity name
		// and the date go into the query string as given.
		final String finalUrl = restUrl + "rest/v2/services/pl_BssAdapterService/listIdsOfSoftDeletedEntites?entityName=" + entityName + "&after=" + afterDate;
		
		// send() blocks until the whole body is buffered, and its exceptions reach the caller. The
		// body is returned whatever the status code is.
		ContentResponse response = httpClient.newRequest(finalUrl) //
				.method(HttpMethod.GET) //
				.header("Authorization", "Bearer " + oauthToken) //
				.accept(MediaType.APPLICATION_JSON.toString()) //
				.send();

		return response.getContent();
	}
}
