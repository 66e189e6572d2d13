/*
 * Turns an XMLExportDefinition into an XML document written to a caller's stream. exportAdvanced
 * checks the definition's mapping and template resources, parses the mapping into a
 * FragmentDefinition and merges default placeholders with the caller's parameters. It then builds
 * a JDBC or REST fragment runner and hands it, the template and the placeholders to a
 * StreamingXmlFragmentGenerator. For JDBC exports the mapping's pre- and post-processing scripts
 * run around generation against the same data source. The HTTP client, the REST limits and the
 * optional two-tier fragment cache are shared by all exports and are set up once in
 * afterPropertiesSet.
 */
package de.garrinor.core.exporter;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.core.exporter.cache.ClearableCacheLoaderWriter;
import de.garrinor.core.exporter.cache.H2CacheLoaderWriter;
import de.garrinor.core.exporter.generator.ExtendedStatementPreprocessor;
import de.garrinor.core.exporter.generator.FragmentStatementRunnerService;
import de.garrinor.core.exporter.generator.StreamingXmlFragmentGenerator;
import de.garrinor.core.exporter.generator.jdbc.JdbcFragmentStatementRunnerService;
import de.garrinor.core.exporter.generator.jdbc.SqlScriptExecutor;
import de.garrinor.core.exporter.generator.jdbc.SqlScriptParameterResolver;
import de.garrinor.core.exporter.generator.rest.RestBasedFragmentStatementRunner;
import de.garrinor.core.exporter.parser.XmlFragmentDefinitionParser;
import de.garrinor.core.security.oauth.SimpleOauth2Client;
import de.garrinor.core.xml.ResourceIsMissingException;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.DataProviderType;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.domain.data.xml.exporter.FragmentDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.utils.GarrinorStringUtils;
import de.garrinor.utils.JndiUtils;
import de.garrinor.utils.SessionIdGenerator;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jndi.JndiTemplate;
import org.springframework.util.Assert;

/**
 * Spring bean. afterPropertiesSet builds the HTTP client and the optional fragment cache, and
 * destroy stops the client and closes the cache. Each export picks a JDBC or REST fragment runner
 * from the definition's data provider type.
 */
public class XMLExporterServiceImpl implements XMLExporterService, ApplicationContextAware, InitializingBean, DisposableBean {
	
	/**
	 * Default for the LAST_SYNC placeholder in every export. A LAST_SYNC entry in the caller's
	 * parameters replaces it, because caller values are merged in afterwards.
	 */
	public static final String DEFAULT_LAST_SYNC_DATE = "1.1.1900";
	public static final String LAST_SYNC_PARAM_NAME = "LAST_SYNC";
	
	private static final Logger log = LoggerFactory.getLogger(XMLExporterServiceImpl.class);
	
	private SessionIdGenerator sessionIdGenerator;
	private FileResourceRepository fileResourceRepository;
	private ApplicationContext appContext;
	private SqlScriptParameterResolver sqlScriptParameterResolver;
	private ExtendedStatementPreprocessor extendedStatementPreprocessor;
	private DataSource defaultDataSource;
	private HttpClient httpClient;
	private BssProtocolAdapter bssProtocolAdapter;
	/**
	 * This value and restRequestTimeoutSeconds only hold until startup, because afterPropertiesSet
	 * reassigns both from JNDI lookups and replaces any value given through the setters.
	 */
	private int maxEntriesPerRestRequest = 20;
	private int restRequestTimeoutSeconds = 60;
	private CacheManager cacheManager;
	/**
	 * Null when no cache data source is configured, and the REST runner then receives null.
	 */
	private Cache<String,byte[]> cache;
	/**
	 * Assigned together with cache, so clearCache can clear it whenever cache is non-null.
	 */
	private ClearableCacheLoaderWriter<String, byte[]> h2LoaderWriter;
	
	/**
	 * Exports with UTF-8 encoding and without pretty printing.
	 * 
	 * @see #exportAdvanced(OutputStream, XMLExportDefinition, Map, String, Boolean)
	 */
	@Override
	public final OutputStream export(OutputStream outputStream, final XMLExportDefinition xmlExportDefinition, final Map<String,Object> mappingStatementParams) {
		return exportAdvanced(outputStream, xmlExportDefinition, mappingStatementParams, "UTF-8", false);
	}

	/**
	 * Export an XMLExportDefinition into an XML document
	 * 
	 * @param outputStream The OutputStream into which to write the xml
	 * @param xmlExportDefinition The XMLExportDefinition object
	 * @param mappingStatementParams A map of parameters which should be injected into the export statements
	 * @param encoding The encoding of the output xml e.g. "UTF-8"
	 * @param prettyPrintXml Should the ouput xml be human readable indented?
	 * @return Returns the given OutputStream which contains the output
	 */
	@Override
	public final OutputStream exportAdvanced(OutputStream outputStream, final XMLExportDefinition xmlExportDefinition, final Map<String,Object> mappingStatementParams, String encoding, Boolean prettyPrintXml) {
		// Spring's Assert throws IllegalArgumentException here, before anything is logged or
		// parsed.
		Assert.notNull(xmlExportDefinition, "The XMLGeneratorDefinition object must not be null.");

		if( log.isDebugEnabled() ) {
			log.debug("XML Generator engine will generate an artefact based on definition [{},{},{}]", xmlExportDefinition.getContext(), xmlExportDefinition.getIdentifier(), xmlExportDefinition.getVersion());
			log.debug("The mapping statement params for this export are: {}", mappingStatementParams);
		}
		
		// resource verification
		verifyResources(xmlExportDefinition);

		// The mapping content is known to be non-null here because verifyResources ran first and
		// throws on missing resources.
		FragmentDefinition fragmentDefinition = new XmlFragmentDefinitionParser().parseFragmentDefinition(xmlExportDefinition.getMappingFileResource(), fileResourceRepository);

		////////////////////////////////////////////
		// 1. Apply mappingStatementParameters
		////////////////////////////////////////////
		Map<String, Object> placeholder = new HashMap<String, Object>();
		// A fresh map per export leaves the caller's map untouched. Defaults go in first so that
		// putAll lets caller entries with the same key, including SESSION_ID, override them.
		placeholder.put(LAST_SYNC_PARAM_NAME, DEFAULT_LAST_SYNC_DATE);
		placeholder.put("SESSION_ID", sessionIdGenerator.generateSessionId());
		if ( mappingStatementParams != null ) {
			placeholder.putAll(mappingStatementParams);
		}

		// Only the JDBC branch creates a SqlScriptExecutor, and whether it is non-null later
		// decides if the pre- and post-processing scripts run.
		DataSource ds = null;
		SqlScriptExecutor sqlScriptExecutor = null;
		FragmentStatementRunnerService fragRunner = null;
		if (xmlExportDefinition.getDataProviderType() == DataProviderType.DPT_JDBC) {
			// Uses the JNDI name under java:comp/env/ when the definition names one, otherwise the
			// injected default. A failed lookup fails the export.
			if (StringUtils.isNotEmpty(xmlExportDefinition
					.getJdbcDatasourceName())) {
				try {
					JndiTemplate jndiTemplate = new JndiTemplate();
					ds = (DataSource) jndiTemplate
							.lookup("java:comp/env/"
									+ xmlExportDefinition
											.getJdbcDatasourceName());
				} catch (Exception e) {
					log.error("Error resolving datasource by jndi name: "
							+ xmlExportDefinition.getJdbcDatasourceName());
					// The lookup failure is kept as the cause of the unchecked exception, which
					// ends the export before the generator writes anything.
					throw new XmlExporterServiceException("Error resolving datasource by jndi name: "
							+ xmlExportDefinition.getJdbcDatasourceName(), e);
				}
			} else {
				ds = defaultDataSource;
			}

			// The executor and the fragment runner get the same data source, so the scripts and
			// the fragment statements reach one database.
			sqlScriptExecutor = new SqlScriptExecutor();
			sqlScriptExecutor.setDataSource(ds);
			sqlScriptExecutor
					.setSqlScriptParameterResolver(sqlScriptParameterResolver);
			sqlScriptExecutor
					.setExtendedStatementPreprocessor(extendedStatementPreprocessor);
			
			fragRunner = new JdbcFragmentStatementRunnerService(
					sqlScriptParameterResolver,
					extendedStatementPreprocessor, ds);

		} else if (xmlExportDefinition.getDataProviderType() == DataProviderType.DPT_REST_JSON ) {
			// mappingStatementParams must be non-null on this path. The User is read from the
			// USER_OBJ key that ExportParamInjector.injectUserParams fills, and it is null when
			// that key is absent.
			User user = (User) mappingStatementParams.get(ExportParamInjector.PARAM_NAME_USER_OBJ);
			// The base URL gets a trailing slash. The OAuth2 client is fetched from the context on
			// each export, while the HTTP client, limits and cache are the shared instances from
			// afterPropertiesSet. The service user credentials come from the parsed mapping.
			fragRunner = 
					new RestBasedFragmentStatementRunner(
							GarrinorStringUtils.appendTrailingSlash(xmlExportDefinition.getRestDatasourceUrl()),
							user,
							extendedStatementPreprocessor,
							appContext.getBean(SimpleOauth2Client.class),
							httpClient,
							maxEntriesPerRestRequest,
							restRequestTimeoutSeconds,
							cache,
							fragmentDefinition.getServiceUserName(),
							fragmentDefinition.getServiceUserPassword()
							);
		
		} else {
			// Any other provider type stops the export before any script runs or output is
			// written.
			throw new NotImplementedException("No supported dataprovider type " + xmlExportDefinition.getDataProviderType().toString() );
		}
		
		// Preprocessing runs once, before the template is walked, and sees the same placeholders
		// as the fragments.
		if ( sqlScriptExecutor != null ) {
			sqlScriptExecutor.executeScript(
					fragmentDefinition.getPreProcessing(),
					placeholder);
		}
		
		// The third argument joins context and identifier, so context "sales" and identifier
		// "orders" give "sales_orders".
		StreamingXmlFragmentGenerator generator = 
				new StreamingXmlFragmentGenerator(
						fragRunner,
						bssProtocolAdapter,
						(xmlExportDefinition.getContext() + "_" + xmlExportDefinition.getIdentifier()));

		//////////////////////////////////////////////////////////////////
		// Now dive into the tree and create a fragment for all nodes
		//////////////////////////////////////////////////////////////////

		generator.startGeneratorAdvanced(
				fragmentDefinition,
				new ByteArrayInputStream(xmlExportDefinition.getTemplateFileResource().getContent()),
				outputStream,
				placeholder,
				encoding,
				prettyPrintXml);

		
		// Postprocessing runs only after generation has returned normally, so an exception from
		// the generator skips it.
		if ( sqlScriptExecutor != null ) {
			sqlScriptExecutor.executeScript(
					fragmentDefinition.getPostProcessing(),
					placeholder);
		}

		// Returns the caller's own stream rather than a new one.
		return outputStream;
	}

	/***
	 * Verifies that the mapping file and the template of the XMLExportDefinition are present
	 * 
	 * @param xmlGenDef The XMLExportDefinition
	 */
	protected void verifyResources(XMLExportDefinition xmlGenDef) {
		// Any one of the four being null rejects the definition, and the
		// ResourceIsMissingException message names its identifier.
		if (xmlGenDef.getMappingFileResource() == null
				|| xmlGenDef.getMappingFileResource().getContent() == null ||
				xmlGenDef.getTemplateFileResource() == null
				|| xmlGenDef.getTemplateFileResource().getContent() == null) {

			throw new ResourceIsMissingException(
					MessageFormat
							.format("Resources for Export {0} are missing.",
									xmlGenDef.getIdentifier()));
		} else {
			log.debug("Resource verification was successfull!");
		}
	}

	public void setSessionIdGenerator(SessionIdGenerator sessionIdGenerator) {
		this.sessionIdGenerator = sessionIdGenerator;
	}

	public void setFileResourceRepository(
			FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.appContext = applicationContext;
	}

	public void setSqlScriptParameterResolver(
			SqlScriptParameterResolver sqlScriptParameterResolver) {
		this.sqlScriptParameterResolver = sqlScriptParameterResolver;
	}

	public void setExtendedStatementPreprocessor(
			ExtendedStatementPreprocessor extendedStatementPreprocessor) {
		this.extendedStatementPreprocessor = extendedStatementPreprocessor;
	}

	public void setDefaultDataSource(DataSource defaultDataSource) {
		this.defaultDataSource = defaultDataSource;
	}

	public void setBssProtocolAdapter(BssProtocolAdapter bssProtocolAdapter) {
		this.bssProtocolAdapter = bssProtocolAdapter;
	}

	public void setMaxEntriesPerRestRequest(int maxEntriesPerRestRequest) {
		this.maxEntriesPerRestRequest = maxEntriesPerRestRequest;
	}
	
	public void setRestRequestTimeoutSeconds(int restRequestTimeoutSeconds) {
		this.restRequestTimeoutSeconds = restRequestTimeoutSeconds;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		
		// setup http client
		SslContextFactory sslContextFactory = new SslContextFactory();
		// One client serves every REST export. It does not follow redirects and pools up to 200
		// connections per destination. start must come before any use, and destroy stops it.
		httpClient = new HttpClient(sslContextFactory);
		httpClient.setFollowRedirects(false);
		httpClient.setMaxConnectionsPerDestination(200);
		httpClient.start();
		
		// Relies on setApplicationContext having run before this callback, which Spring guarantees
		// for ApplicationContextAware beans.
		JndiTemplate jndi = appContext.getBean(JndiTemplate.class);
		
		// Entries under java:comp/env/xmlgen set the REST batch size and timeout, and the last
		// argument is the fallback value passed to JndiUtils.safeLookup.
		maxEntriesPerRestRequest = JndiUtils.safeLookup(jndi, "java:comp/env/xmlgen/maxEntriesPerRestRequest", Integer.class, 10);
		restRequestTimeoutSeconds = JndiUtils.safeLookup(jndi, "java:comp/env/xmlgen/restRequestTimeoutSeconds", Integer.class, 30);
		
		
		// Heap and off-heap cache sizes are in megabytes and are used only when a cache data
		// source is found.
		Long cacheMaxHeapMb = JndiUtils.safeLookup(jndi, "java:comp/env/xmlgen/cacheMaxHeapMb", Long.class, 10L);
		Long cacheMaxOffHeapMb = JndiUtils.safeLookup(jndi, "java:comp/env/xmlgen/cacheMaxOffHeapMb", Long.class, 100L);
		DataSource cacheDs = JndiUtils.safeLookup(jndi, "java:comp/env/jdbc/xmlgenCacheDataSource", DataSource.class, null);
		
		
		// Without this data source the cache stays disabled, and cache, cacheManager and
		// h2LoaderWriter all remain null.
		if( cacheDs != null ) {
			log.info("Cache Datasource found, initializing xmlgen with HEAP(MB):" + cacheMaxHeapMb + " OFFHEAP(MB):" + cacheMaxOffHeapMb);
			// Ehcache calls this loader-writer on reads that miss memory and on writes, so cached
			// fragments are also stored in the database behind cacheDs.
			h2LoaderWriter = new H2CacheLoaderWriter( cacheDs);
			
			// build(true) initializes the manager at once, which createCache needs.
			cacheManager = CacheManagerBuilder.newCacheManagerBuilder().build(true);
			// Ehcache rejects a heap tier that is not smaller than the off-heap tier, and the
			// defaults of 10 and 100 MB meet that rule.
			cache = cacheManager.createCache("xmlGenCache",
				    CacheConfigurationBuilder.newCacheConfigurationBuilder(String.class, byte[].class,
				        ResourcePoolsBuilder.newResourcePoolsBuilder()
				            .heap(cacheMaxHeapMb, MemoryUnit.MB)
				            .offheap(cacheMaxOffHeapMb, MemoryUnit.MB))
				    .withLoaderWriter(h2LoaderWriter)
				    .build());
		} else {
			log.info("xmlgen cache is disabled");
		}
	}

	@Override
	public void destroy() throws Exception {
		// Stops the client and closes the cache manager (its memory tiers and threads) started in
		// afterPropertiesSet.
		httpClient.stop();
		// Null when the cache was disabled at startup.
		if (cacheManager != null) {
			cacheManager.close();
		}
	}
	
	
	@Override
	public void clearCache() {
		// Clears both the in-memory tiers and the backing store. When caching is disabled nothing
		// happens, and nothing is logged.
		if( cache != null ) {
			cache.clear();
			h2LoaderWriter.clear();
			log.info("xmlgen fragement cache was cleared!");
		}
	}
}
