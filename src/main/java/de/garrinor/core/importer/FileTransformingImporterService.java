/*
 * Parses an XML import request from a stream, reads the processing-instruction header in front of
 * its root for a context, import identifier and import version, and passes the root element with
 * those values to an XMLImportDefinitionProcessor. The processor's reply is written to the
 * response stream. The processor must be injected through its setter before doStreamImport is
 * called. The move flag and the two directory names are plain settings that are stored here and
 * handed back by their getters.
 */
package de.garrinor.core.importer;

import de.garrinor.domain.auth.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileTransformingImporterService {

  private static final Logger log = LoggerFactory.getLogger(FileTransformingImporterService.class);

  private boolean moveProcessedFiles;

  private String successfullProcessedFilesDirectoryName;

  private String failedProcessedFilesDirectoryName;

  private XMLImportDefinitionProcessor xmlImportDefinitionProcessor;

  public boolean isMoveProcessedFiles() {
    return moveProcessedFiles;
  }

  public void setMoveProcessedFiles(boolean moveProcessedFiles) {
    this.moveProcessedFiles = moveProcessedFiles;
  }

  public String getSuccessfullProcessedFilesDirectoryName() {
    return successfullProcessedFilesDirectoryName;
  }

  public void setSuccessfullProcessedFilesDirectoryName(String successfullProcessedFilesDirectoryName) {
    this.successfullProcessedFilesDirectoryName = successfullProcessedFilesDirectoryName;
  }

  public String getFailedProcessedFilesDirectoryName() {
    return failedProcessedFilesDirectoryName;
  }

  public void setFailedProcessedFilesDirectoryName(String failedProcessedFilesDirectoryName) {
    this.failedProcessedFilesDirectoryName = failedProcessedFilesDirectoryName;
  }

  public void setXmlImportDefinitionProcessor(XMLImportDefinitionProcessor xmlImportDefinitionProcessor) {
    this.xmlImportDefinitionProcessor = xmlImportDefinitionProcessor;
  }

  /**
   * A new namespace-aware DOM builder is made on each call and parses the whole stream into
   * memory. DocumentBuilderFactory.setFeature throws ParserConfigurationException when the
   * underlying parser does not know a feature name, so the parser in use must support all three
   * names below.
   */
  private Document parseXMLDocumentStream(InputStream input) throws ParserConfigurationException, SAXException,
      IOException {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    docFactory.setNamespaceAware(true);
    // do not resolve external entities or DTDs of the imported document
    docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    docFactory.setExpandEntityReferences(false);

    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
    return docBuilder.parse(input);
  }

  /**
   * The input must hold a complete XML document. A parse failure is thrown before anything reaches
   * outResponse. The processorParams and user are handed on unchanged to the processor.
   */
  public void doStreamImport(InputStream input, OutputStream outResponse, Map<String, String> processorParams,
      User user) throws IOException, ParserConfigurationException, SAXException, TransformerException {


    Document doc = parseXMLDocumentStream(input);
    // A new helper is made on each call because it keeps the parsed header values in its own
    // fields.
    ImportHeaderProcessingHelper headerHelper = new ImportHeaderProcessingHelper();

    if (headerHelper.processProcessingInstruction(doc)) {
      log.info("Processing instruction were parsed.");
      DOMSource source = new DOMSource(doc.getDocumentElement());

      byte[] responseBuffer =
          xmlImportDefinitionProcessor.processImportWithDefinition(source, headerHelper.getContext(),
              headerHelper.getImportVersion(), headerHelper.getImportIdentifier(), true, processorParams, user);

      // The whole reply is kept in one byte array and written in a single call; outResponse is not
      // flushed or closed here.
      outResponse.write(responseBuffer);

    } else {
      log.error("No processing instructions could be found.");
      // This branch is taken when the header is missing or when any of its three values is empty.
      throw new ImportHeaderProcessingHelperException("No processing instructions could be found.");
    }

  }
}
