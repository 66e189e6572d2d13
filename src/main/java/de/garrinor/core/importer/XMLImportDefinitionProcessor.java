/*
 * Runs one XML import end to end. It looks up the import definition by context, version and
 * identifier, checks that the definition supports the running server version, optionally validates
 * the input against its XSD, and then processes the payload with either an XSLT or an ETL job,
 * returning the resulting bytes. Both paths work on a private copy of the caller's parameters;
 * that copy also gets the importing user's injected values and, on the ETL path, the serialized
 * input and a job-run id. Each path can end in a Groovy post-script, and the post-script's output
 * becomes the response. Collaborators arrive through setters, and each one a given path uses must
 * be set before that path runs.
 */
package de.garrinor.core.importer;

import de.garrinor.core.importer.script.PostEtlImportParameter;
import de.garrinor.core.importer.script.PostEtlImportScript;
import de.garrinor.core.importer.script.PostScriptParameter;
import de.garrinor.core.importer.script.PostXmlImportScript;
import de.garrinor.core.security.ImportParamInjector;
import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.xml.validation.XmlSchemaValidationService;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.EtlService;
import de.garrinor.groovy.ScriptCompiler;
import de.garrinor.persistence.repositories.XMLImportDefinitionRepository;
import de.garrinor.utils.GarrinorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Handler fuer Import-Definitionen; Anhand einer konfigurierten Import-Definition werden XML-Aufrufe
 * vollstaendig abgewickelt
 */
public class XMLImportDefinitionProcessor {

	private static final Logger log = LoggerFactory.getLogger( XMLImportDefinitionProcessor.class );

	/**
	 * Source of import definitions, queried with the caller's context, version and identifier.
	 */
	private XMLImportDefinitionRepository xmlImportDefinitionRepository;

	/**
	 * Runs the XSLT transformation, including the response transform, for definitions that have an
	 * XSLT resource.
	 */
	private TransformingImporterService transformingImporterService;

	/**
	 * Used only when the caller asks for validation; it returns schema errors as an array instead
	 * of throwing them.
	 */
	private XmlSchemaValidationService xmlSchemaValidationService;

	/**
	 * Executes the job named by the definition's ETL job id.
	 */
	private EtlService etlService;

	/**
	 * Loads post-scripts as instances of the script type the caller asks for.
	 */
	private ScriptCompiler scriptCompiler;

	/**
	 * Every looked-up definition is checked against this version; an unsupported definition fails
	 * before any validation or processing.
	 */
	private VersionNumber currentServerVersion;

	public void setXmlImportDefinitionRepository( XMLImportDefinitionRepository xmlImportDefinitionRepository ) {
		this.xmlImportDefinitionRepository = xmlImportDefinitionRepository;
	}

	public void setTransformingImporterService( TransformingImporterService transformingImporterService ) {
		this.transformingImporterService = transformingImporterService;
	}

	public void setXmlSchemaValidationService( XmlSchemaValidationService xmlSchemaValidationService ) {
		this.xmlSchemaValidationService = xmlSchemaValidationService;
	}

	public void setScriptCompiler( ScriptCompiler scriptCompiler ) {
		this.scriptCompiler = scriptCompiler;
	}

	public void setCurrentServerVersion( VersionNumber currentServerVersion ) {
		this.currentServerVersion = currentServerVersion;
	}

	/**
	 * This is the only setter in this class marked for autowiring; the other collaborators depend
	 * on their setters being called by configuration.
	 */
	@Autowired
	public void setEtlService( EtlService etlService ) {
		this.etlService = etlService;
	}

	/**
	 * Datenimport mittels konfigurierter Import-Definition.
	 * Die Import-Definition bestimmt, welche Ressourcen und Groovy-Scripte fuer den Import zum Einsatz kommen.
	 *
	 * @param xmlInput         XML, das ueber ein XSLT oder einen ETL-Job verarbeitet wird
	 * @param context          Kontext der Import-Definition
	 * @param version          Version
	 * @param identifier       Identifier
	 * @param validate         <code>true</code>, um das eingehende XML in dieser Methode ueber das in der Import-Definition spezifizierte XSD validieren zu lassen; <code>false</code>, um das Scripte zu ueberlassen
	 * @param processorParams  Name-Wert-Paare, auf die sowohl das XSLT, als auch das Groovy-Script fuer das Processing Zugriff haben
	 * @param importingUser    importierender Benutzer
	 * @return SOAP-XML Response
	 */
	public byte[] processImportWithDefinition( Source xmlInput,
											   String context,
											   String version,
											   String identifier,
											   boolean validate,
											   Map<String,String> processorParams,
											   User importingUser ) throws IOException,
																	   TransformerFactoryConfigurationError,
																	   TransformerException,
																	   SAXException,
																	   ParserConfigurationException {
		// Works on a copy so that injected values and the ETL entries added later never reach the
		// caller's map; a null map becomes an empty one.
		Map<String,String> internalProcessorParams = ( processorParams != null ? new HashMap<>( processorParams ) : new HashMap<>() );
		ImportParamInjector.injectUserParams( importingUser, internalProcessorParams );
		XMLImportDefinition impdef = xmlImportDefinitionRepository.findByIdentifier( identifier, context, version, true );
		// A missing definition is logged and turned into a processing exception, and nothing is
		// processed.
		if ( impdef == null ) {
			log.error( "XML Import Definition " + context + " " + version + " " + identifier + " could not be found." );
			throw new XMLImportDefinitionProcessingException( context, version, identifier, "Could not be found." );
		}
		// This check runs before validation, so an unsupported definition fails even for valid
		// input; both the warning and the exception name the expected versions.
		if ( !impdef.supports( currentServerVersion ) ) {
			log.warn(
				String.format(
					"Import %s %s (Context=%s) wird in der aktuellen Version des Kommunikationsservers (%s) nicht unterst\u00fctzt (Soll: %s).",
					impdef.getIdentifier(),
					impdef.getVersion(),
					impdef.getContext(),
					currentServerVersion,
					impdef.getSupportedServerVersions()
				)
			);
			log.error( "XML Import Definition " + context + " " + version + " " + identifier + " is not supported." );
			throw new XMLImportDefinitionProcessingException( context, version, identifier,
					String.format( "Server version %s is not supported (Expected %s).", currentServerVersion, impdef.getSupportedServerVersions() ) );
		}
		if ( log.isDebugEnabled() ) {
			log.debug( String.format( "Processing XML Import Definition: %s [%s, %s, %s]", impdef.getDescription(), context, identifier, version ) );
		}
		if ( validate ) {
			//Do XML validation in this method (Instead of relying on script to do it)
			SAXParseException[] parseExceptions = this.xmlSchemaValidationService.validate( impdef.getXsdFileResource(), xmlInput );
			// A null or empty array means the input passed validation.
			if ( parseExceptions != null && parseExceptions.length > 0 ) {
				String concatErrors = "";
				for ( SAXParseException saxExp : parseExceptions ) {
					concatErrors += saxExp.getMessage() + "\n";
				}
				// Any schema error aborts the import, but the message carries only the first
				// error's text; for example, three errors produce "Validation failed: " plus the
				// first message.
				throw new XMLImportDefinitionProcessingException( context, version, identifier, "Validation failed: " + parseExceptions[0].getMessage() );
			}
		}
		byte[] soapResponse = null;
		// XSLT takes precedence, so a definition with both an XSLT resource and an ETL job runs
		// only the XSLT.
		if ( impdef.getXsltFileResource() != null ) {
			log.debug( String.format( "Processing Import [%s, %s] with XSLT", identifier, version ) );
			soapResponse = this.processPayloadWithXslt( xmlInput, impdef, internalProcessorParams, importingUser );
		}
		else if ( impdef.getEtlJobDefinition() != null && !StringUtils.equals( impdef.getEtlJobDefinition().getId(), "-1" ) ) {
			log.debug( String.format( "Processing Import [%s, %s] with ETL", identifier, version ) );
			soapResponse = this.processPayloadWithEtl( xmlInput, impdef, internalProcessorParams, importingUser );
		}
		else {
			// Reached when there is neither an XSLT nor an ETL job, and a job id of "-1" counts as
			// no job; only a warning is logged, the success message below is still written, and
			// the method returns null.
			log.warn( String.format( "Invalid Import Processor configuration [%s, %s]", identifier, version ) );
		}
		log.debug( "Import of {} successfully finished", impdef.getDescription() );
		return soapResponse;
	}

	private byte[] processPayloadWithXslt( Source xmlInput, XMLImportDefinition impdef, Map<String,String> internalProcessorParams, User importingUser )
			throws TransformerFactoryConfigurationError, TransformerException, IOException, ParserConfigurationException, SAXException {
		// Collects the XSLT output in memory; this output is the response unless a post-script
		// follows.
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		StreamResult result = new StreamResult( byteBuffer );
		FileResource importXslt = impdef.getXsltFileResource();
		// Passes the parameters, the importing user and the definition's JDBC datasource name to
		// the transformation, along with the response transform resource for the service to apply.
		this.transformingImporterService.transform(
				xmlInput,
				result,
				internalProcessorParams,
				impdef.getDescription(),
				importXslt,
				impdef.getResponseTransformFileResource(),
				importingUser, impdef.getJdbcDatasourceName() );
		// Postscript ...
		if ( impdef.getPostScriptFileResource() != null ) {
			// The post-script receives the XSLT output as an input stream, together with the user
			// and the parameters.
			PostXmlImportScript script = this.scriptCompiler.loadScript( impdef.getPostScriptFileResource(), PostXmlImportScript.class );
			//TODO: define parameter list for script
			ByteArrayInputStream xsltResponse = new ByteArrayInputStream( byteBuffer.toByteArray() );
			// Swaps in a fresh buffer so the returned bytes are exactly what the script writes,
			// not the XSLT output followed by it.
			byteBuffer = new ByteArrayOutputStream();
			PostScriptParameter parameter = new PostScriptParameter( importingUser, internalProcessorParams, xsltResponse );
			script.execute( parameter, byteBuffer );
		}
		// Returns the XSLT output when no post-script is configured, and the script's output
		// otherwise.
		return byteBuffer.toByteArray();
	}

	private byte[] processPayloadWithEtl( Source xmlInput, XMLImportDefinition impdef, Map<String,String> internalProcessorParams, User importingUser ) throws SAXException, IOException {
		ByteArrayOutputStream byteBuffer = null;
		EtlExecutionException etlExecutionException = null;
		Result etlResult = null;
		String xmlString = "";
		// Serializes the input with an identity transformer, because the ETL job receives the XML
		// only as a string parameter.
		TransformerFactory tFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = tFactory.newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform( xmlInput ,new StreamResult( writer ) );
			xmlString = writer.toString();
		}
		catch ( Exception e ) {
			log.error(e.getMessage(), e);
			// Any serialization failure is logged and rethrown as a processing exception naming
			// the definition.
			throw new XMLImportDefinitionProcessingException( impdef.getContext(), impdef.getVersion(), impdef.getIdentifier(), e.getMessage() );
		}
		// A fresh UUID per call identifies this job run to the job through BSS_JOB_INSTANCE_ID.
		String logMasterId = GarrinorUtils.generateUuid();
		// These entries go into the private copy and overwrite any caller value with the same
		// name; for example, a caller-supplied INPUT_XML is replaced by the serialized input.
		internalProcessorParams.put( "INPUT_XML", xmlString );
		//TODO: get these params from the Job definition. Also define the param name separately.
		internalProcessorParams.put( "JNDI_DATASOURCE_NAME", "KettleIP1DataSource" );
		internalProcessorParams.put( "BSS_JOB_INSTANCE_ID", logMasterId );

		try {
			etlResult = this.etlService.executeEtlJob( impdef.getEtlJobDefinition().getId(), internalProcessorParams, null );
		}
		catch ( EtlExecutionException e ) {
			// An ETL failure does not end the import here; the exception is kept and handed to the
			// post-script along with a null result, so the script decides which response to
			// produce.
			etlExecutionException = e;
			log.error( "Etl Execution failed: " + e.getMessage(), e );
		}
		// Postscript is MANDATORY to deal with the result of an ETL Job.
		if ( impdef.getPostScriptFileResource() != null ) {
			// The script gets the user, the parameters (including INPUT_XML and the job-run id),
			// the ETL exception if any, and the job result.
			PostEtlImportScript script = this.scriptCompiler.loadScript( impdef.getPostScriptFileResource(), PostEtlImportScript.class );
			byteBuffer = new ByteArrayOutputStream();
			script.execute( new PostEtlImportParameter( importingUser, internalProcessorParams, etlExecutionException, etlResult ), byteBuffer );
		}
		else {
			log.error( "Groovy Script for result processing is required for an import with ETL ["
					+ impdef.getContext() + " " + impdef.getVersion() + " " + impdef.getIdentifier() + "]" );
			// Only the post-script builds the response, so without one the import fails; by this
			// point the ETL job has already been executed.
			throw new XMLImportDefinitionProcessingException( impdef.getContext(), impdef.getVersion(), impdef.getIdentifier(),
					"Groovy Script for result processing is required for an import with ETL." );
		}
		// byteBuffer is non-null here because the only branch that leaves it null throws.
		return byteBuffer.toByteArray();
	}
}
