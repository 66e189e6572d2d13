package de.garrinor.core.exporter;

import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.persistence.repositories.XMLExportDefinitionRepository;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up an export definition by identifier, method and version and streams the generated XML
 * into a file. Both collaborators are set through setters and must be present before doFileExport
 * runs.
 */
public class FileOutputtingXMLExporterService {

	private static final Logger log = LoggerFactory.getLogger(FileOutputtingXMLExporterService.class);
	
	private XMLExporterService xmlExporterService;
	
	private XMLExportDefinitionRepository xmlExportDefinitionRepository;
	
	
	public void setXmlExporterService(XMLExporterService xmlExporterService) {
		this.xmlExporterService = xmlExporterService;
	}

	public void setXmlExportDefinitionRepository(
			XMLExportDefinitionRepository xmlExportDefinitionRepository) {
		this.xmlExportDefinitionRepository = xmlExportDefinitionRepository;
	}

	/**
	 * Execute an export defined in an <code>XMLExportDefinition</code> and write the result into a file.
	 * 
	 * @param targetFile The filename for the generated XML file
	 * @param xmlDefIdentifier The identifier of the desired export
	 * @param xmlDefMethod The path part of the desired export
	 * @param xmlDefVersion The desired version of the export
	 * @param mappingStatementParams A map of parameters for replacement of placeholders within the export statement
	 * @param encoding Desired encoding of the XML file
	 * @param prettyPrintXml Should the resulting XML be pretty printed?
	 * @throws IOException
	 */
	public void doFileExport(
			String targetFile,
			String xmlDefIdentifier,
			String xmlDefMethod,
			String xmlDefVersion,
			Map<String, Object> mappingStatementParams,
			String encoding,
			Boolean prettyPrintXml) throws IOException {
		
		log.info("Executing XML File Export, target file is '{}'", targetFile);
		// The target file is created or truncated before the definition is looked up. An unknown
		// definition therefore still leaves an empty file at targetFile.
		BufferedOutputStream exportedFile = new BufferedOutputStream(new FileOutputStream(targetFile), 8192);
		
		XMLExportDefinition def = xmlExportDefinitionRepository.findByIdentifier(xmlDefIdentifier,
				xmlDefMethod,
				xmlDefVersion,
				true);
		
		// A missing definition only logs a warning, so the caller gets no exception and cannot
		// tell it apart from an empty export.
		if( def != null ) {
			xmlExporterService.exportAdvanced(exportedFile, def, mappingStatementParams, encoding, prettyPrintXml);	
		} else {
			log.warn("The requested export does not exist id:'{}', method:'{}', version:'{}'",
					xmlDefIdentifier,
					xmlDefMethod,
					xmlDefVersion);
		}
		
		exportedFile.flush();
		exportedFile.close();
	}
	
}
