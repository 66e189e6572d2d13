/*
 * Turns the entity IDs that the provider reports as deleted into generator rows, one row per ID.
 * processDeletedEntities first picks a token: the caller's global token if one is given, otherwise
 * a fresh token requested for the stored user. It then turns the LAST_SYNC parameter into the date
 * bound, fetches the JSON, parses it into IDs and hands each ID to the callback handler. A token
 * obtained here is revoked afterwards, while a global token is left to its owner. Errors from
 * fetching and parsing are logged, not thrown.
 */
package de.garrinor.core.exporter.generator.rest.deleted;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import de.garrinor.core.exporter.generator.DataRowProviderCallbackHandler;
import de.garrinor.core.exporter.generator.rest.CubaToXmlTypeTransformer;
import de.garrinor.core.exporter.generator.rest.JsonDataRow;
import de.garrinor.core.security.oauth.OAuthTokenResponse;
import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.domain.auth.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeletedEntitiesProcessor {
	// Log
	private static final Logger log = LoggerFactory
			.getLogger(DeletedEntitiesProcessor.class);

	// The last_sync filter parameter expects this default value on empty
	private final String DEFAULT_AFTER_DATE_STRING = "1900-01-01";

	private User user;
	protected SimpleOauth2Client oauthClient;

	/**
	 * Created over HTTP in the constructor; because the field is protected, a subclass can put
	 * another source in its place.
	 */
	protected DeletedEntitiesJsonProvider deletedEntityProvider;

	public DeletedEntitiesProcessor(String restUrl, User user, SimpleOauth2Client oauthClient, HttpClient httpClient) {
		this.user = user;
		this.oauthClient = oauthClient;
		this.deletedEntityProvider = new HttpDeletedEntitiesJsonProvider(restUrl, httpClient);

	}

	/**
	 * Expects a flat JSON array of strings. The first token, the array start, is skipped, and
	 * strings are collected until any other token appears. For example, ["a1","b2"] gives [a1,
	 * b2], and ["a1",7,"b2"] stops at 7 and gives [a1]. On a parse error the IDs read so far are
	 * kept and the error is only logged.
	 */
	protected List<String> parseDeletedEntities(byte[] jsonData) {
		List<String> result = new ArrayList<>();

		JsonFactory factory = new JsonFactory();
		// Lets raw control characters inside strings through instead of failing the parse.
		factory.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

		try {
			JsonParser jp = factory.createParser(jsonData);
			try {
				jp.nextToken();
				
				while (jp.nextToken() == JsonToken.VALUE_STRING) {
					result.add(jp.getValueAsString());
				}
				
				
			} finally {
				jp.close();
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return result;
	}

	public void processDeletedEntities(final String entityName, final Map<String, Object> paramMap, final DataRowProviderCallbackHandler callBackHandler, final String globalOauthToken) {

		if (StringUtils.isNotEmpty(entityName)) {
			final String lastSyncDate = parseLastSync(paramMap, DEFAULT_AFTER_DATE_STRING);

			String finalToken = null;
			OAuthTokenResponse token = null;
			
			if(StringUtils.isEmpty(globalOauthToken)) {
				//use a local token
				token = oauthClient.requestAccessToken(user.getName(), user.getPassword(), user.isLdapUser());
				if (token != null && token.isValid()) {
					finalToken = token.getAccess_token();
				}
				log.debug("Using local oauth token.");
			} else {
				//use the global oauth token
				log.debug("Using global oauth token.");
				finalToken = globalOauthToken;
			}
			
			
			if (StringUtils.isNotEmpty(finalToken)) {
				try {
					byte[] jsonData = deletedEntityProvider.requestJsonData(finalToken, entityName, lastSyncDate);
					if (log.isDebugEnabled()) {
						log.debug("Deleted Entities response was: " + new String(jsonData));
					}
					List<String> deletedEntityIdList = parseDeletedEntities(jsonData);
					
					// Rows are handed over in the order the IDs appear in the response.
					for (String deletedEntityId:deletedEntityIdList) {
						supplyJsonRowToGenerator(deletedEntityId, callBackHandler);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
				//cleanup local oauth token
				if(StringUtils.isEmpty(globalOauthToken)) {
					// Runs whether the request succeeded or failed, because the catch above
					// swallows the error; token is non-null here, since finalToken could only be
					// set from it.
					oauthClient.revokeAccessToken(token.getAccess_token());
				}
			} else {
				log.warn("No valid OAuth token provided.");
			}

		} else {
			log.warn("No entity-name provided, can not query deleted entities.");
		}
	}

	protected void supplyJsonRowToGenerator(String deletedEntityId, DataRowProviderCallbackHandler callBackHandler) {
		Map<String, Object> row = new DeletedEntityRowHashMap(deletedEntityId);
		callBackHandler.handleRow(new JsonDataRow(row, null, null, new CubaToXmlTypeTransformer(null)));
	}

	/**
	 * Converts LAST_SYNC from the dd.MM.yyyy form into yyyy-MM-dd. A null map, a missing key or
	 * text that does not match the pattern gives defaultValue.
	 */
	protected String parseLastSync(final Map<String, Object> paramMap, final String defaultValue) {
		if (paramMap != null && paramMap.containsKey("LAST_SYNC")) {
			String value = paramMap.get("LAST_SYNC").toString();
			try {
				LocalDateTime parsedDate = LocalDateTime.parse(value, DateTimeFormat.forPattern("dd.MM.yyyy"));
				return parsedDate.toString("yyyy-MM-dd");
			} catch (Exception e) {
				return defaultValue;
			}
		}
		return defaultValue;
	}

}
