/*
 * Loads export data from a REST backend and passes it row by row to the callback handler.
 * executeFragmentStatement chooses the path: deleted rows get no children, fragments with a nested
 * list are expanded from the parent row, and otherwise the REST V1 statement and the REST V2 query
 * each run when configured. Both REST paths page through results in chunks of chunkSize until a
 * chunk comes back short. They parse the JSON array item by item and wrap each item as a
 * JsonDataRow. The REST V2 path stores its token on the file downloader that the shared type
 * transformer uses.
 */
package de.garrinor.core.exporter.generator.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.garrinor.core.exporter.generator.AbstractFragmentStatementRunner;
import de.garrinor.core.exporter.generator.DataRow;
import de.garrinor.core.exporter.generator.DataRowProviderCallbackHandler;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessor;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessorException;
import de.garrinor.core.exporter.generator.FragmentStatementRunnerService;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.core.exporter.generator.rest.deleted.DeletedEntitiesProcessor;
import de.garrinor.core.exporter.generator.rest.filedownload.CubaFileDownloader;
import de.garrinor.core.exporter.generator.rest.filedownload.FileDownloader;
import de.garrinor.core.exporter.generator.rest.v1.AuthenticatorRest1;
import de.garrinor.core.exporter.generator.rest.v1.ChunkRequester;
import de.garrinor.core.exporter.generator.rest.v1.HttpChunkRequesterRest1;
import de.garrinor.core.exporter.generator.rest.v2.AcceptElementEvaluator;
import de.garrinor.core.exporter.generator.rest.v2.AcceptElementEvaluatorMvel;
import de.garrinor.core.exporter.generator.rest.v2.AuthenticatorRest2;
import de.garrinor.core.exporter.generator.rest.v2.CacheEntryCompressor;
import de.garrinor.core.exporter.generator.rest.v2.ContentProvider;
import de.garrinor.core.exporter.generator.rest.v2.HttpContentProviderRest2;
import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.exporter.CubaDatasource;
import de.garrinor.domain.data.xml.exporter.CubaDatasourceQueryParameter;
import de.garrinor.domain.data.xml.exporter.Fragment;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.ehcache.Cache;
import org.mvel2.MVEL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestBasedFragmentStatementRunner extends AbstractFragmentStatementRunner
		implements FragmentStatementRunnerService {

	private static final Logger log = LoggerFactory.getLogger(RestBasedFragmentStatementRunner.class);

	/**
	 * Request paths are appended to this directly, so it is expected to end with a slash.
	 */
	private String restUrl;

	/**
	 * Page size for both REST paths; a chunk with exactly this many items triggers a request for
	 * the next chunk.
	 */
	private int chunkSize;

	private User user;

	/**
	 * The REST V1 Authenticator module
	 */
	protected RestAuthenticator authenticatorRest1;

	/**
	 * The REST V2 Authenticator module
	 */
	protected RestAuthenticator authenticatorRest2;

	/**
	 * Processor module for deleted entities
	 */
	protected DeletedEntitiesProcessor deletedEntityProcessor;

	/**
	 * The module for loading chunks via REST
	 */
	protected ChunkRequester httpChunkRequesterRest1;

	/**
	 * Processor module for nested lists
	 */
	protected NestedListIterator nestedListIterator;

	/**
	 * The module for loading content via REST
	 */
	protected ContentProvider httpContentProviderRest2;

	protected AcceptElementEvaluator acceptElementEvaluator;

	protected XmlTypeObjectTransformerService typeTransformer;

	protected FileDownloader fileDownloader;

	/**
	 * Both allow unquoted control characters. The factory creates the streaming parsers, and the
	 * mapper reads one object at a time from them.
	 */
	private JsonFactory factory;
	private ObjectMapper mapper;

	/**
	 * Holds compressed detail responses by evaluated cache key; null turns caching off in
	 * getSingleEntity.
	 */
	private Cache<String, byte[]> cache;

	public RestBasedFragmentStatementRunner(String restUrl, User user, ExtendedStatementPreprocessor preprocessor,
			SimpleOauth2Client oauthClient, HttpClient httpClient, int chunkSize, int requestTimeout,
			Cache<String, byte[]> cache, String serviceUserName, String serviceUserPassword) {
		this.restUrl = restUrl;
		this.user = user;
		this.extendedStatementPreprocessor = preprocessor;
		this.chunkSize = chunkSize;
		this.cache = cache;
		// The helpers share one HttpClient. The order matters: the file downloader reuses the V2
		// content provider, the transformer reuses the downloader, and the nested list iterator
		// reuses the transformer, so every row converts file values through the same downloader.
		deletedEntityProcessor = new DeletedEntitiesProcessor(restUrl, user, oauthClient, httpClient);
		authenticatorRest1 = new AuthenticatorRest1(restUrl, httpClient, serviceUserName, serviceUserPassword);
		authenticatorRest2 = new AuthenticatorRest2(oauthClient);
		httpChunkRequesterRest1 = new HttpChunkRequesterRest1(restUrl, httpClient, authenticatorRest1, user,
				requestTimeout);
		httpContentProviderRest2 = new HttpContentProviderRest2(httpClient, requestTimeout);
		fileDownloader = new CubaFileDownloader(restUrl, httpContentProviderRest2);
		typeTransformer = new CubaToXmlTypeTransformer(fileDownloader);
		nestedListIterator = new NestedListIterator(typeTransformer);
		factory = new JsonFactory();
		// for problem 'Illegal unquoted character ((CTRL-CHAR, code 10))' if new line appears in string data
		factory.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		mapper = new ObjectMapper();
		mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);

		acceptElementEvaluator = new AcceptElementEvaluatorMvel();
	}

	@Override
	public void cleanUpResources() {
		// Both sessions are ended, whichever REST version the fragments used.
		authenticatorRest1.logout();
		authenticatorRest2.logout();
	}

	/**
	 *
	 * The executeFragmentStatement method initializes the request controller depending on the used REST API module. If
	 * the function is callen by data fragment for nested lists it provides a specific JsonDataRow which contains all
	 * element information in a mapper-friendly object format.
	 */
	@Override
	public void executeFragmentStatement(Fragment fragment, DataRow parentDataRow,
			Map<String, Object> globalScriptParams, DataRowProviderCallbackHandler callBackHandler)
			throws ExtendedStatementPreprocessorException {

		// The parent must come from this runner, since the cast to JsonDataRow fails for other row
		// types. A deleted parent ends processing here, so its child fragments yield nothing.
		if (parentDataRow != null && ((JsonDataRow) parentDataRow).getIsDeletedRow()) {
			return;
		}

		// A nested list replaces any REST request for this fragment.
		if (nestedListIterator.isNestedListDefined(fragment)) {
			nestedListIterator.iterateList(fragment, parentDataRow, globalScriptParams, callBackHandler);
			return;
		}

		// Each method returns at once unless its own datasource is set. A fragment with both a
		// statement and a V2 datasource therefore gets rows from both, V1 first.
		processRestV1(fragment, parentDataRow, globalScriptParams, callBackHandler);
		processRestV2(fragment, parentDataRow, globalScriptParams, callBackHandler);
	}

	/**
	 * prepare request via REST V1
	 *
	 * @param fragment
	 * @param parentDataRow
	 * @param globalScriptParams
	 * @param callBackHandler
	 */
	protected void processRestV1(Fragment fragment, DataRow parentDataRow, Map<String, Object> globalScriptParams,
			DataRowProviderCallbackHandler callBackHandler) {
		if (fragment.getStatement() != null) {
			log.debug("Datasource for fragment " + fragment.getBaseElement() + " is REST V1.");
			// build proper request statement
			if (preProcessStatement(fragment.getStatement().getStatement(), fragment, globalScriptParams)) {
				// The :name parameters of the processed statement are recorded only when
				// preprocessing reports success. The entity name below is read from the processed
				// statement either way.
				fragment.setUsedQueryParameters(findQueryParams(fragment.getProcessedStatement()));
			}

			String entityName = getEntityName(fragment.getProcessedStatement());

			// get deleted Entities
			if (fragment.getStatement().isQueryDeletedEntities()) {
				// Deleted entities are emitted before the regular rows; V1 passes no token.
				deletedEntityProcessor.processDeletedEntities(entityName, globalScriptParams, callBackHandler, null);
			}

			// Paging example with chunkSize 100 and 250 items: chunks 0, 1 and 2 return 100, 100
			// and 50 items, and the short third chunk ends the loop. With exactly 200 items, a
			// third, empty chunk is still requested.
			int chunkindex = 0;
			boolean hasMoreChunks = true;

			while (hasMoreChunks) {
				int objCounter = 0;

				// The parent row's evaluated reference parameter values go with the request;
				// top-level fragments pass null.
				InputStream responseContent = httpChunkRequesterRest1.requestChunk(fragment,
						parentDataRow != null ? parentDataRow.getEvaluatedReferenceParameterValues() : null,
						globalScriptParams, entityName, chunkindex, chunkSize);
				// parse response
				try (JsonParser jp = factory.createParser(responseContent)) {
					jp.nextToken(); // skip the opening token
					// Each item is read as a Map while the next token opens an object; the end of
					// the array or any other token stops the loop.
					while (jp.nextToken() == JsonToken.START_OBJECT) {
						Map<String, Object> item = mapper.readValue(jp, Map.class);
						callBackHandler.handleRow(
								new JsonDataRow(item, fragment.getReferenceParameters(), parentDataRow, typeTransformer));
						objCounter++;
					}
				} catch (Exception e) {
					String errorMessage = "Error parsing response JSON";
					log.error(errorMessage, e);
					// Exceptions thrown by the callback are caught here too and rethrown with the
					// same parse message.
					throw new RestBasedStatementRunnerException(errorMessage, e);
				} finally {
					if (responseContent != null) {
						// Try-with-resources closes the parser; the response stream is closed here
						// as well, also after an error.
						IOUtils.closeQuietly(responseContent);
					}
				}

				chunkindex++;
				hasMoreChunks = objCounter == chunkSize;
			}
		}
	}

	/**
	 * prepare request via REST V2
	 *
	 * @param fragment
	 * @param parentDataRow
	 * @param globalScriptParams
	 * @param callBackHandler
	 */
	protected void processRestV2(Fragment fragment, DataRow parentDataRow, Map<String, Object> globalScriptParams,
			DataRowProviderCallbackHandler callBackHandler) {

		if (fragment.getCubaDatasource() != null) {
			log.debug("Datasource for fragment " + fragment.getBaseElement() + " is REST V2.");
			// rest v2
			CubaDatasource cubaDatasource = fragment.getCubaDatasource();

			// get oauth token
			String token = authenticatorRest2.getToken(user);

			// Without a token, the V2 fragment yields no rows and reports nothing.
			if (token != null) {
				// process deleted entities
				if (cubaDatasource.isQueryDeletedEntities()) {
					deletedEntityProcessor.processDeletedEntities(cubaDatasource.getEntityName(), globalScriptParams,
							callBackHandler, token);
				}

				// This must come before any rows are handled, because file values converted by the
				// shared transformer download with this token.
				fileDownloader.setOauthtoken(token);

				int chunkindex = 0;
				boolean hasMoreChunks = true;

				// The offset is chunkindex times chunkSize, so with chunkSize 50 the third request
				// asks for offset=100&limit=50.
				while (hasMoreChunks) {
					int objCounter = 0;

					// build final queryURL
					String finalUrl = restUrl + "rest/v2/queries/" + cubaDatasource.getEntityName() + "/"
							+ cubaDatasource.getMainQueryName() + "?offset=" + chunkindex * chunkSize + "&limit="
							+ chunkSize + "&" + getEncodedQueryParams(cubaDatasource.getQueryParameter(), parentDataRow,
									globalScriptParams);
					// get request
					InputStream responseContent = httpContentProviderRest2.requestContent(finalUrl, token);

					// parse response
					try (JsonParser jp = factory.createParser(responseContent)) {
						jp.nextToken(); // skip the opening token
						while (jp.nextToken() == JsonToken.START_OBJECT) {
							Map<String, Object> item = mapper.readValue(jp, Map.class);
							// Rejected items are not emitted but are still counted in objCounter,
							// so paging follows the raw page size, not the accepted count.
							if (acceptElementEvaluator.acceptElement(
									fragment.getCubaDatasource().getAcceptElementExpression(), item,
									globalScriptParams)) {
								// The list item is replaced by the full entity from the detail
								// view, and that entity is what the row exposes.
								item = getSingleEntity(item, cubaDatasource, token, callBackHandler);
								callBackHandler.handleRow(new JsonDataRow(item, fragment.getReferenceParameters(),
										parentDataRow, typeTransformer));
							}
							objCounter++;
						}
					} catch (Exception e) {
						String errorMessage = "Error parsing response JSON";
						log.error(errorMessage, e);
						throw new RestBasedStatementRunnerException(errorMessage, e);
					} finally {
						if (responseContent != null) {
							IOUtils.closeQuietly(responseContent);
						}
					}

					chunkindex++;
					hasMoreChunks = objCounter == chunkSize;
				}
			}
		}
	}

	/**
	 * Builds the query string from the datasource query parameters, whose value expressions are evaluated by MVEL
	 * with the global parameters and, if present, the reference parameters of the parent row.
	 */
	protected String getEncodedQueryParams(List<CubaDatasourceQueryParameter> queryParameter, DataRow parentDataRow,
			Map<String, Object> globalScriptParams) {
		List<String> params = new ArrayList<>();

		// Each parameter gets a fresh context holding the globals as staticParams and, for child
		// fragments, the parent's evaluated reference parameter values.
		for (CubaDatasourceQueryParameter cubaDatasourceQueryParameter : queryParameter) {
			Map<String, Object> expressionValues = new HashMap<>();
			expressionValues.put("staticParams", globalScriptParams);
			if (parentDataRow != null) {
				expressionValues.put("evaluatedReferenceParameterValues",
						parentDataRow.getEvaluatedReferenceParameterValues());
			}
			String value = MVEL.evalToString(cubaDatasourceQueryParameter.getValueExpression(), expressionValues);
			// Only the value is URL-encoded and the name is used as is. For example, name q with
			// value a b becomes q=a+b, and two parameters join as q=a+b&n=1.
			params.add(cubaDatasourceQueryParameter.getName() + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
		}

		return StringUtils.join(params, "&");
	}

	/**
	 * Gets the detail entity for one list item. If a cache key expression is set, MVEL evaluates
	 * the key against the item. On a cache hit the stored bytes are decompressed and parsed.
	 * Otherwise the id expression picks the entity, it is fetched with the detail view and, when
	 * the key is non-empty and a cache exists, stored compressed before parsing.
	 */
	private Map<String, Object> getSingleEntity(Map<String, Object> item, CubaDatasource cubaDatasource,
			String oauthtoken, DataRowProviderCallbackHandler callBackHandler) {
		Map<String, Object> result = null;

		String cacheKey = cubaDatasource.getCacheKeyExpression() != null
				? MVEL.evalToString(cubaDatasource.getCacheKeyExpression(), item)
				: null;

		if (StringUtils.isNotEmpty(cacheKey) && cache != null && cache.get(cacheKey) != null) {
			try (JsonParser jp = factory.createParser(CacheEntryCompressor.decompressEntry(cache.get(cacheKey)))) {
				result = mapper.readValue(jp, Map.class);
			} catch (Exception e) {
				String errorMessage = "Error parsing response JSON";
				log.error(errorMessage, e);
				throw new RestBasedStatementRunnerException(errorMessage, e);
			}
		} else {
			String id = MVEL.evalToString(cubaDatasource.getIdExpression(), item);

			// build final queryURL
			String finalUrl = restUrl + "rest/v2/entities/" + cubaDatasource.getEntityName() + "/" + id + "?view="
					+ cubaDatasource.getDetailViewName();
			// get request
			InputStream responseContent = httpContentProviderRest2.requestContent(finalUrl, oauthtoken);

			// The body is buffered so the same bytes can be both cached and parsed; the cache
			// holds the compressed raw JSON, not the parsed map.
			try {
				// first save into a byte-array
				byte[] data = IOUtils.toByteArray(responseContent);

				if (StringUtils.isNotEmpty(cacheKey) && cache != null) {
					cache.put(cacheKey, CacheEntryCompressor.compressEntry(data));
				}

				// then parse response
				try (JsonParser jp = factory.createParser(data)) {
					result = mapper.readValue(jp, Map.class);
				}
			} catch (Exception e) {
				String errorMessage = "Error parsing response JSON";
				log.error(errorMessage, e);
				throw new RestBasedStatementRunnerException(errorMessage, e);
			} finally {
				if (responseContent != null) {
					IOUtils.closeQuietly(responseContent);
				}
			}
		}

		return result;
	}

	/**
	 * Helper method for finding query parameters e.g. :client.id
	 */
	protected List<String> findQueryParams(String statement) {
		// Splits on spaces and equals signs, each one a separator by itself. Tokens that start
		// with a colon are kept without it, once each, in first-seen order; for example, c.id=:id
		// and c.x = :id gives [id].
		List<String> result = new ArrayList<String>();
		String[] statementTokenList = StringUtils.split(statement, " =");
		for (String currentToken : statementTokenList) {
			if (StringUtils.startsWith(currentToken, ":")) {
				String name = StringUtils.removeStart(currentToken, ":");
				if (!result.contains(name))
					result.add(name);
			}
		}
		return result;
	}

	/**
	 * Helper method for extracting the entity name and omitting alias names of the targets
	 */
	protected String getEntityName(String statement) {
		// Returns the token right after the first from, matched in any case, which drops a
		// trailing alias: select e from Order e gives Order. With no from, the result stays empty.
		String result = "";
		String[] statementTokenList = StringUtils.split(statement, " ");
		int i = 0;
		for (String currentToken : statementTokenList) {
			if (StringUtils.equalsIgnoreCase(currentToken, "from")) {
				result = statementTokenList[i + 1];
				break;
			}
			i++;
		}

		return result;
	}
}
