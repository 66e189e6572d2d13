/*
 * Turns an XML push-job definition held in a file resource into an XmlPushFlow whose actions come
 * from XmlPushFactory and are wired to the injected data source, executor, exporter and
 * repositories. parseXmlFlow validates the document, then builds an optional pre SQL function, one
 * QueryAction per sql-query child and an optional post SQL function. Each query action gets its
 * own IdsPushFlow (export, optional Groovy rewrite, file or SOAP delivery, Groovy step), while all
 * query actions share one break condition. The helpers walk a single XMLTag cursor, and each one
 * that steps into a child steps back out before returning, so the caller's position is unchanged.
 */
package de.garrinor.xmljobs.flow.xmlpush;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.core.exporter.XMLExporterService;
import de.garrinor.core.logging.LegacyLoggingService;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.persistence.repositories.XMLExportDefinitionRepository;
import de.garrinor.xmljobs.flow.AbstractFlowParser;
import de.garrinor.xmljobs.flow.JobBreakCondition;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.action.FilePushAction;
import de.garrinor.xmljobs.flow.action.GroovyAction;
import de.garrinor.xmljobs.flow.action.QueryAction;
import de.garrinor.xmljobs.flow.action.SoapPushAction;
import de.garrinor.xmljobs.flow.action.SqlFunctionAction;
import de.garrinor.xmljobs.flow.action.WriterAction;
import de.garrinor.xmljobs.flow.action.XmlExportAction;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;
import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.w3c.dom.Element;

public class XmlPushFlowParser extends AbstractFlowParser {

	public final static Logger log = LoggerFactory.getLogger(XmlPushFlowParser.class);
	
	private final static String VERSION_ATTRIBUTE = "version";
	
	private final static String NAMESPACE = "http://www.garrinor.de/schema/xmlpush";
	/**
	 * supports accepts only version attribute values listed here, currently a single one.
	 */
	private final static List<String> SUPPORTED_VERSIONS = Arrays.asList("1.0");

	/**
	 * Returned by getXsdFileLocation so the base class can validate documents against this schema.
	 */
	public final static String XSD_FILE_LOCATION = "/xmljobs/xmlpush-1.0.xsd";
	
	

	private final static String TAG_FILE_NAME = "file-name";
	private final static String TAG_BASE_FOLDER = "base-folder";

	private final static String TAG_VERSION = "version";
	private final static String TAG_IDENTIFIER = "identifier";
	private final static String TAG_CONTEXT = "context";
	private final static String TAG_XML_EXPORT = "xml-export";
	private final static String TAG_OUTPUT_ENCODING = "output-encoding";
	private final static String TAG_PRETTY_PRINT_XML = "pretty-print-xml";
	
	private final static String TAG_PARAMETERS = "parameters";
	private final static String TAG_PARAMETER = "parameter";
	private final static String ATTRIBUTE_PARAMETER_NAME = "name";
	private final static String ATTRIBUTE_PARAMETER_VALUE = "value";

	private final static String TAG_MODIFY_EXPORT_DATA = "modify-export-data";

	private final static String TAG_GROUP_SIZE = "group-size";

	private final static String TAG_MAX_ENTRIES_PROCESSED = "max-items";
	private final static String TAG_MAX_DURATION = "max-duration";

	private final static String TAG_SQL_QUERY = "sql-query";
	private final static String TAG_BREAK_CONDITION = "break-condition";
	private final static String TAG_PRE_SQL_FUNCTION = "pre-sql-function";
	private final static String TAG_POST_SQL_FUNCTION = "post-sql-function";
	private final static String TAG_SELECT = "select";
	
	private final static String TAG_GROOVY = "groovy";

	private final static String TAG_FILE = "file";

	private final static String TAG_SOAP_CALL = "soap-call";
	private final static String TAG_URI = "uri";
	private final static String TAG_HEADERS = "headers";
	private final static String TAG_HEADER = "header";
	private final static String TAG_WSS_HEADER = "wss-header";
	private final static String TAG_USERNAME = "username";
	private final static String TAG_PASSWORD = "password";

	private final static String TAG_ON_EXCEPTION = "on-exception";


	private final static String ATTRIBUTE_NAME = "name";
	private final static String ATTRIBUTE_NAMESPACE = "namespace";

	
	/**
	 * The collaborators below are injected through the setters and passed as they are into the
	 * actions built during parsing, so they need to be set before parseXmlFlow runs.
	 */
	private XMLExportDefinitionRepository xmlExportDefinitionRepository;

	private XmlPushFactory xmlPushFactory;

	private DataSource dataSource;

	private XMLExporterService xmlExporterService;

	private FileResourceRepository fileResourceRepository;

	private LegacyLoggingService legacyLoggingService;

	private ExecutorService executorService;
	
	
	
	public void setXmlExportDefinitionRepository(
			XMLExportDefinitionRepository xmlExportDefinitionRepository) {
		this.xmlExportDefinitionRepository = xmlExportDefinitionRepository;
	}

	public void setXmlPushFactory(XmlPushFactory xmlPushFactory) {
		this.xmlPushFactory = xmlPushFactory;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setXmlExporterService(XMLExporterService xmlExporterService) {
		this.xmlExporterService = xmlExporterService;
	}

	public void setFileResourceRepository(
			FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	public void setLegacyLoggingService(LegacyLoggingService legacyLoggingService) {
		this.legacyLoggingService = legacyLoggingService;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}



	@Override
	protected String getXsdFileLocation() {
		return XSD_FILE_LOCATION;
	}
	
	

	
	@Override
	public boolean supports(Element root) {
		// DOM getAttribute returns an empty string for a missing attribute, which is not in
		// SUPPORTED_VERSIONS, so a root without a version is rejected just like one in another
		// namespace.
		return NAMESPACE.equals(root.getNamespaceURI()) && SUPPORTED_VERSIONS.contains(root.getAttribute(VERSION_ATTRIBUTE));
	}

	@Override
	public XmlFlow parseXmlFlow(FileResource resource) {
		log.debug(String.format("Start parsing PushConfig from File: %s", resource.getFullName()));
		// The whole resource content is read from memory into one cursor that every helper below
		// moves around.
		XMLTag node = XMLDoc.from(new ByteArrayInputStream(resource.getContent()), false);
		validate(node);

		XmlPushFlow xmlPushFlow = xmlPushFactory.createXmlPushFlow();
		

		if (hasChild(node, TAG_PRE_SQL_FUNCTION)) {
			xmlPushFlow.setPreSqlFunction(parseSqlFunctionAction(node, TAG_PRE_SQL_FUNCTION));
		}
		
		// Parsed once, even when no break-condition element exists, so every query action receives
		// the same factory-created condition object.
		JobBreakCondition breakCondition = parseBreakCondition(node, TAG_BREAK_CONDITION);
		
		List<QueryAction> queryActions = new ArrayList<>();
		// The parsers below read from node, not child, so they rely on iteration placing the
		// shared cursor on the current sql-query element; the gotoParent after the loop then
		// returns the cursor to the root.
		for (XMLTag child : node.getChilds()) {
			if (TAG_SQL_QUERY.equals(child.getCurrentTagName())) {
				IdsPushFlow subFlow = parseIdsPushFlow(node);
				QueryAction queryAction = parseQueryAction(node);
				queryAction.setSubFlow(subFlow);
				queryAction.setBreakCondition(breakCondition);
				
				queryActions.add(queryAction);
			}
		}
		node.gotoParent();
		xmlPushFlow.setQueryActions(queryActions);
		
		if (hasChild(node, TAG_POST_SQL_FUNCTION)) {
			xmlPushFlow.setPostSqlFunction(parseSqlFunctionAction(node, TAG_POST_SQL_FUNCTION));
		}
		
		log.debug("Parsed PushConfig.");
		return xmlPushFlow;
	}


	protected JobBreakCondition parseBreakCondition(XMLTag node, String childName) {
		JobBreakCondition breakCondition = xmlPushFactory.createBreakCondition();

		if (hasChild(node, TAG_BREAK_CONDITION)) {
			node.gotoChild(childName);
			
			if (hasChild(node, TAG_MAX_DURATION)) {
				node.gotoChild(TAG_MAX_DURATION);
				// Without a unit attribute the duration counts in milliseconds; a unit must spell
				// a TimeUnit constant exactly, e.g. unit="SECONDS", or valueOf throws
				// IllegalArgumentException and parsing stops.
				TimeUnit timeUnit = TimeUnit.MILLISECONDS;
				if (node.hasAttribute("unit")) {
					timeUnit = TimeUnit.valueOf(node.getAttribute("unit"));
				}
				// The trimmed text is passed on as a string, so converting and checking the number
				// is left to JobBreakCondition.
				breakCondition.setMaxDuration(node.getCDATAorText().trim(), timeUnit);
				node.gotoParent();
			}
			
			
			if (hasChild(node, TAG_MAX_ENTRIES_PROCESSED)) {
				// Read from the break-condition element the cursor currently sits on, not from its
				// max-duration child.
				breakCondition.setMaxEntriesProcessed(getChildCDATAorText(node, TAG_MAX_ENTRIES_PROCESSED).trim());
			}
			
			// Leaves break-condition so the caller's cursor is back on the root.
			node.gotoParent();
		}
		
		
		return breakCondition;
	}



	protected SqlFunctionAction parseSqlFunctionAction(XMLTag node, String childName) {
		node.gotoChild(childName);
		
		SqlFunctionAction sqlFunctionAction = xmlPushFactory.createSqlFunctionAction();
		sqlFunctionAction.setDataSource(dataSource);
		String sqlFunction = null;
		if (hasChild(node, "ref")) {
			// A ref child loads the SQL from a file resource; removing carriage returns turns CRLF
			// line ends into LF, so "a" CR LF "b" becomes "a" LF "b". Content loaded this way is
			// not trimmed, while inline text is.
			sqlFunction =  parseRefTag(node, fileResourceRepository).getContentAsUTF8String();
			sqlFunction = sqlFunction.replaceAll("\r","");
		}
		else { 
			sqlFunction = node.getCDATAorText().trim();
		}
		sqlFunctionAction.setFunction(sqlFunction);
		// The SQL function runs with the shared executor service, like the export, writer and
		// query steps.
		sqlFunctionAction.setExecutorService(executorService);
		
		node.gotoParent();
		return sqlFunctionAction;
	}

	protected QueryAction parseQueryAction(XMLTag node) {
		QueryAction queryAction = xmlPushFactory.createQueryAction();
		// Each query gets its own JdbcTemplate over the shared data source; group size and select
		// are passed as trimmed strings.
		queryAction.setJdbcTemplate(new JdbcTemplate(dataSource));
		queryAction.setGroupSize(getChildCDATAorText(node, TAG_GROUP_SIZE).trim());
		queryAction.setSelectSql(getChildCDATAorText(node, TAG_SELECT).trim());
		return queryAction;
	}

	protected IdsPushFlow parseIdsPushFlow(XMLTag node) {
		IdsPushFlow idsPushFlow = xmlPushFactory.createIdsPushFlow();
		
		// xml-export is read without a hasChild check, unlike the optional parts that follow.
		idsPushFlow.setXmlExportAction(parseXmlExportAction(node, TAG_XML_EXPORT));
		
		if (hasChild(node, TAG_MODIFY_EXPORT_DATA)) {
			WriterAction writerAction = xmlPushFactory.createWriterAction();
			writerAction.setExecutorService(executorService);
			writerAction.setGroovyShell(new GroovyShell());
			// The script text is passed untrimmed, unlike most other values here, and each writer
			// gets its own GroovyShell.
			writerAction.setScriptContent(getChildCDATAorText(node, TAG_MODIFY_EXPORT_DATA));
			idsPushFlow.setWriterAction(writerAction);
		}
		
		// A file element takes precedence: when it exists, soap-call is not read at all; otherwise
		// soap-call is parsed without any check.
		if (hasChild(node, TAG_FILE)) {
			idsPushFlow.setFileAction(parseFilePushAction(node, TAG_FILE));
		} else {
			idsPushFlow.setSoapAction(parseSoapPushAction(node, TAG_SOAP_CALL));
		}
		
		// groovy is also parsed without a hasChild check, so every IdsPushFlow gets a Groovy
		// action.
		idsPushFlow.setGroovyAction(parseGroovyAction(node, TAG_GROOVY));
		
		idsPushFlow.setDataSource(dataSource);
		return idsPushFlow;
	}

	protected XmlExportAction parseXmlExportAction(XMLTag node, String childName) {
		XmlExportAction xmlExportAction = xmlPushFactory.createXmlExportAction();
		
		node.gotoChild(childName);
		String exportContext = getChildCDATAorText(node, TAG_CONTEXT).trim();
		String identifier = getChildCDATAorText(node, TAG_IDENTIFIER).trim();
		String version = getChildCDATAorText(node, TAG_VERSION).trim();
		
		// Defaults used when the optional elements are absent or empty.
		String outputEncoding = "UTF-8";
		if (hasChild(node, TAG_OUTPUT_ENCODING)) {
			String value = getChildCDATAorText(node, TAG_OUTPUT_ENCODING);
			// An empty element keeps UTF-8; a non-empty value is trimmed before use.
			if (StringUtils.isNotEmpty(value)) {
				outputEncoding = value.trim();
			}
		}
		
		Boolean prettyPrintXml = false;
		if (hasChild(node, TAG_PRETTY_PRINT_XML)) {
			String prettyPrintValue = getChildCDATAorText(node, TAG_PRETTY_PRINT_XML);
			if (StringUtils.isNotEmpty(prettyPrintValue)) {
				// new Boolean(String) yields true only for "true" in any letter case, so "yes"
				// gives false, and because the value is not trimmed, " true" also gives false.
				prettyPrintXml = new Boolean(prettyPrintValue);
			}
		}
		
		// The lookup needs context, identifier and version together; when nothing matches, the
		// whole parse stops with an XmlJobsException that names all three.
		XMLExportDefinition xmlExportDefinition = xmlExportDefinitionRepository.findByIdentifier(identifier, exportContext, version, true);
		if (xmlExportDefinition == null) {
			throw new XmlJobsException(String.format("Exportdefinition (Context='%s', Identifier='%s', Version='%s') nicht gefunden.", exportContext, identifier, version));
		}
		
		// A fresh map means an export without a parameters element still gets an empty map rather
		// than null.
		Map<String, Object> parameters = new HashMap<>();
		if (hasChild(node, TAG_PARAMETERS)) {
			parameters.putAll(parseParameters(node, TAG_PARAMETERS));
		}

		xmlExportAction.setDefaultMappingStatementParams(parameters);
		xmlExportAction.setXmlExporterService(xmlExporterService);
		xmlExportAction.setXmlExportDefinition(xmlExportDefinition);
		xmlExportAction.setExecuterService(executorService);
		xmlExportAction.setOutputEncoding(outputEncoding);
		xmlExportAction.setPrettyPrintXml(prettyPrintXml);
		
		
		node.gotoParent();
		
		return xmlExportAction;
	}
	

	protected Map<String,Object> parseParameters(XMLTag node, String childName) {
		Map<String,Object> parameters = new HashMap<>();
		
		node.gotoChild(childName);
		for (XMLTag child: node.getChilds()) {
			if (TAG_PARAMETER.equals(child.getCurrentTagName())) {
				// A repeated parameter name keeps only its last value, since HashMap.put
				// overwrites earlier entries.
				parameters.put(node.getAttribute(ATTRIBUTE_PARAMETER_NAME), node.getAttribute(ATTRIBUTE_PARAMETER_VALUE));
			}

		}
		// Leaves the parameters element so parseXmlExportAction continues on xml-export.
		node.gotoParent();
		
		return parameters;		
	}

	protected FilePushAction parseFilePushAction(XMLTag node, String childName) {
		FilePushAction filePushAction = xmlPushFactory.createFilePushAction();
		node.gotoChild(childName);
		
		// Both values are required text and are trimmed, so surrounding whitespace in the file
		// never reaches the path.
		filePushAction.setBaseFolder(getChildCDATAorText(node, TAG_BASE_FOLDER).trim());
		filePushAction.setFileName(getChildCDATAorText(node, TAG_FILE_NAME).trim());
		
		node.gotoParent();
		return filePushAction;
	}

	protected SoapPushAction parseSoapPushAction(XMLTag node, String childName) {
		SoapPushAction soapPushAction = xmlPushFactory.createSoapPushAction();
		
		node.gotoChild(childName);
		// Each SOAP action gets a fresh WebServiceTemplate and shares the injected logging
		// service.
		soapPushAction.setWebServiceTemplate(new WebServiceTemplate());
		soapPushAction.setLegacyLoggingService(legacyLoggingService);
		
		soapPushAction.setUri(getChildCDATAorText(node, TAG_URI).trim());
		

		if (hasChild(node, TAG_HEADERS)) {
			node.gotoChild(TAG_HEADERS);
			List<SoapPushAction.Header> headers = new ArrayList<>();  
			for (XMLTag child : node.getChilds()) {
				if (TAG_HEADER.equals(child.getCurrentTagName())) {
					// Name and namespace form the header QName, e.g. name="a" namespace="urn:x"
					// gives {urn:x}a; the header text is kept untrimmed.
					String name = child.getAttribute(ATTRIBUTE_NAME);
					String namespace = child.getAttribute(ATTRIBUTE_NAMESPACE);
					String value = child.getCDATAorText();
					headers.add(new SoapPushAction.Header(new QName(namespace, name), value));
				} else if (TAG_WSS_HEADER.equals(child.getCurrentTagName())) {
					// Username and password are read by stepping child into each element and back
					// out, so child ends up on the wss-header element again.
					child.gotoChild(TAG_USERNAME);
					String username = child.getTextOrCDATA();
					child.gotoParent();
					child.gotoChild(TAG_PASSWORD);
					String password = child.getTextOrCDATA();
					child.gotoParent();
					soapPushAction.setWss4Header(new SoapPushAction.Wss4jHeader(username, password));
				}
			}
			// setHeaders is called only when a headers element exists; without one, the action
			// keeps whatever headers the factory gave it.
			soapPushAction.setHeaders(headers);
			
			node.gotoParent();
		}
		
		
		if (hasChild(node, TAG_ON_EXCEPTION)) {
			// on-exception is parsed exactly like a groovy element, so its script may be inline or
			// loaded through ref.
			GroovyAction onExceptionAction = parseGroovyAction(node, TAG_ON_EXCEPTION);
			soapPushAction.setOnException(onExceptionAction);
		}
		
		// Leaves soap-call so parseIdsPushFlow can go on to read the groovy element.
		node.gotoParent();
		
		return soapPushAction;		
	}

	protected GroovyAction parseGroovyAction(XMLTag node, String childName) {
		GroovyAction groovyAction = xmlPushFactory.createGroovyAction();
		node.gotoChild(childName);
		
		// Each Groovy action gets its own GroovyShell, so scripts run in separate shells.
		groovyAction.setGroovyShell(new GroovyShell());
		
		String groovyScript = null;
		// Unlike SQL functions, a script loaded through ref keeps its carriage returns and is not
		// trimmed, while inline scripts are trimmed.
		if (hasChild(node, "ref")) {
			groovyScript =  parseRefTag(node, fileResourceRepository).getContentAsUTF8String();
		} 
		else {
			groovyScript = node.getCDATAorText().trim();
		}
		groovyAction.setScriptContent(groovyScript);
		node.gotoParent();
		return groovyAction;
	}



}
