/*
 * Runs a fragment's query against the dispatch query endpoint one chunk at a time and hands back
 * the response body as a stream. requestChunk builds the JSON payload by hand, quoting the entity
 * name, statement and view name, and lets Jackson serialise only the parameters the fragment uses.
 * The session token comes from the authenticator on each call and travels in the URL. The request
 * is sent asynchronously, and the method waits up to requestTimeout seconds for the response. Any
 * status other than 200 is logged together with its body and then thrown.
 */
package de.garrinor.core.exporter.generator.rest.v1;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.garrinor.core.exporter.generator.rest.NameAndValue;
import de.garrinor.core.exporter.generator.rest.RestAuthenticator;
import de.garrinor.core.exporter.generator.rest.RestBasedStatementRunnerException;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.exporter.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;

public class HttpChunkRequesterRest1 implements ChunkRequester {

	// Log
	private static final Logger log = LoggerFactory.getLogger(HttpChunkRequesterRest1.class);

	private String restUrl;
	private HttpClient httpClient;
	private RestAuthenticator authenticatorRest1;
	private User user;
	/**
	 * Seconds that requestChunk waits for the response to begin.
	 */
	private int requestTimeout;

	public HttpChunkRequesterRest1(String restUrl, HttpClient httpClient, RestAuthenticator authenticatorRest1,User user, int requestTimeout) {
		this.restUrl = restUrl;
		this.httpClient = httpClient;
		this.authenticatorRest1 = authenticatorRest1;
		this.user = user;
		this.requestTimeout = requestTimeout;
	}

	@Override
	public InputStream requestChunk(Fragment fragment, Map<String, Object> evaluatedReferenceParameters,
			Map<String, Object> globalScriptParams, String entityName, int chunkindex,int chunksize) {

		// Paging values are sent as strings: max is chunksize and first is chunkindex*chunksize.
		// For example, chunkindex 2 with chunksize 500 gives max "500" and first "1000".
		String requestPayload = "{\"entity\": \"" + quote(entityName) + "\",\"query\":\"" + quote(fragment.getProcessedStatement())
				+ "\",\"params\":" +createRestQueryParams(evaluatedReferenceParameters, globalScriptParams, fragment.getUsedQueryParameters())+
				getViewNameProperty(fragment)+
				",\"max\":\""+chunksize+"\",\"first\":\""+(chunkindex*chunksize)+"\"}";

		String finalUrl = restUrl + "dispatch/api/query.json?s=" + authenticatorRest1.getToken(user);

		// the session token is not written to the log
		log.debug("final url: " + restUrl + "/dispatch/api/query.json");
		
		// The listener lets the body be read as a stream while it arrives instead of being
		// buffered whole.
		InputStreamResponseListener listener = new InputStreamResponseListener();

		httpClient.newRequest(finalUrl) //
				.method(HttpMethod.POST) //
				.content(new InputStreamContentProvider(IOUtils.toInputStream(requestPayload, StandardCharsets.UTF_8)),
						MediaType.APPLICATION_JSON.toString())
				.accept(MediaType.APPLICATION_JSON.toString()) //
				.send(listener);
		
		Response response = null;
		try {
			// Waits until the response headers arrive or the timeout passes; any failure here, the
			// timeout included, becomes a RestBasedStatementRunnerException.
			response = listener.get(requestTimeout, TimeUnit.SECONDS);
		} catch (Exception e) {
			log.error("Error while sending request",e);
			throw new RestBasedStatementRunnerException("Error while sending request", e);
		}
		if (response.getStatus() != 200) {
			String errorMessage = "Invalid HTTP status [" + response.getStatus() + "] must be 200.";
			log.error(errorMessage);
			String content = "";
			try {
				// The body is read only to be logged; a failure while reading it leaves the logged
				// content empty.
				content = IOUtils.toString(listener.getInputStream());
			} catch (Exception ex) {}
			log.error("HTTP Content was: "+content);
			throw new RestBasedStatementRunnerException(errorMessage);
		}

		// The caller reads the query result from this stream.
		return listener.getInputStream();

	}

	/**
	 * Returns the JSON member with its leading comma, or an empty string, so that it fits between
	 * params and max.
	 */
	protected String getViewNameProperty(Fragment fragment) {
		String res="";
		if(StringUtils.isNotEmpty(fragment.getStatement().getViewName())) {
			res = ",\"viewName\":\""+quote(fragment.getStatement().getViewName()) +"\"";
		}
		return res;
	}

	/**
	 * Serialises the filtered parameters as a JSON array in UTF-8; with no matching parameters the
	 * result is [].
	 */
	protected String createRestQueryParams(Map<String, Object> evaluatedReferenceParameters,
			Map<String, Object> globalScriptParams, List<String> usedQueryParams) {
		JsonFactory factory = new JsonFactory();
		ObjectMapper mapper = new ObjectMapper();

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		try {
			JsonGenerator jg = factory.createGenerator(os);
			mapper.writeValue(jg,
					generateList(Arrays.asList(evaluatedReferenceParameters, globalScriptParams), usedQueryParams));
			jg.close();
		} catch (IOException e) {
			log.error("Error creating query params JSON", e);
			throw new RestBasedStatementRunnerException("Error creating query params JSON", e);
		}
		return new String(os.toByteArray(), StandardCharsets.UTF_8);

	}

	/**
	 * Escapes quotes, backslashes and control characters, such as the line breaks of a statement
	 * written over several lines, for use inside a JSON string.
	 */
	private static String quote(String value) {
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}

	/**
	 * Reference parameters come first, then global ones. A null map is skipped, and a key present
	 * in both maps appears twice.
	 */
	protected List<NameAndValue> generateList(List<Map<String, Object>> maps, List<String> usedQueryParams) {
		List<NameAndValue> result = new ArrayList<>();

		for (Map<String, Object> map : maps) {
			if (map != null) {
				map.forEach((k, v) -> {
					// Only the names that the fragment's statement uses are sent.
					if(usedQueryParams.contains(k)) {
						result.add(new NameAndValue(k, v));
					}
				});
			}
		}
		return result;

	}

}
