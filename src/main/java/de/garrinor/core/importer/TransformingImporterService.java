/*
 * Runs an XSLT-driven import in two transformation passes around a JDBC import. The payload is
 * first copied into a byte-backed stream source. The import script then turns it into import
 * instructions, while the transformer may also fill a separate XML response buffer. Those
 * instructions are parsed with SAX and run against the default data source or one named through
 * JNDI. Finally the result script turns the collected response into the caller's Result.
 */
package de.garrinor.core.importer;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.core.importer.processor.ImportInstructionXmlParser;
import de.garrinor.core.importer.processor.ImportProcessorException;
import de.garrinor.core.importer.processor.jdbc.InputBindingPreparedStatementCreatorUniversal;
import de.garrinor.core.importer.processor.jdbc.JdbcImportInstructionProcessor;
import de.garrinor.core.importer.processor.jdbc.TypeConverterStrategyUniversal;
import de.garrinor.core.transformer.xslt.ExtensibleXsltTransformer;
import de.garrinor.core.transformer.xslt.TransformerInfo;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.auth.User;
import de.garrinor.utils.GarrinorUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;
import org.xml.sax.SAXException;

public class TransformingImporterService {

  private static final Logger log = LoggerFactory.getLogger(TransformingImporterService.class);

  private ExtensibleXsltTransformer extensibleXsltTransformer;

  private DataSource dataSource;

  private BssProtocolAdapter bssProtocolAdapter;

  public void setDataSource(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public void setExtensibleXsltTransformer(ExtensibleXsltTransformer extensibleXsltTransformer) {
    this.extensibleXsltTransformer = extensibleXsltTransformer;
  }

  public void setBssProtocolAdapter(BssProtocolAdapter bssProtocolAdapter) {
    this.bssProtocolAdapter = bssProtocolAdapter;
  }

  /**
   * Returns a fresh id from GarrinorUtils.generateUuid; nothing is stored here.
   */
  public static String createMasterLogEntry() {
    return GarrinorUtils.generateUuid();
  }

  /**
   * An identity transform writes any Source into bytes and returns a StreamSource over them, so
   * the whole payload is held in memory.
   */
  public Source makeSourceTransformable(Source src) throws TransformerException {
    TransformerFactory tFactory = TransformerFactory.newInstance();
    Transformer transformer = tFactory.newTransformer();

    ByteArrayOutputStream targetDomBuffer = new ByteArrayOutputStream();
    transformer.transform(src, new StreamResult(targetDomBuffer));

    return new StreamSource(new ByteArrayInputStream(targetDomBuffer.toByteArray()));

  }

  public void transform(Source payload, Result result, Map<String, String> parameterMap, String header,
      FileResource transformScript, FileResource resultTransformScript, User user, String alternateDatasourceName)
      throws TransformerFactoryConfigurationError, TransformerException, IOException, ParserConfigurationException,
      SAXException {

    String logMasterEntryId = createMasterLogEntry();

    payload = makeSourceTransformable(payload);
    ByteArrayOutputStream transformedXmlOutputStream = new ByteArrayOutputStream();
    ByteArrayOutputStream xmlResponseBuffer = new ByteArrayOutputStream();
    StreamResult transformationResult = new StreamResult(transformedXmlOutputStream);

    // The injected data source is used unless a non-blank name is given. For example, "jdbc/other"
    // is looked up as "java:comp/env/jdbc/other". A failed lookup aborts the call and does not
    // fall back to the default.
    DataSource ds = dataSource;
    if (StringUtils.isNotBlank(alternateDatasourceName)) {

      try {
        JndiTemplate jndiTemplate = new JndiTemplate();
        ds = (DataSource) jndiTemplate.lookup("java:comp/env/" + alternateDatasourceName);
        log.debug("Using datasource with jndi name: {}", alternateDatasourceName);
      } catch (Exception e) {
        String error = "Error resolving alternate datasource by jndi name: " + alternateDatasourceName;
        log.error(error, e);
        throw new ImportProcessorException(error, e);
      }

    }

    TransformerInfo.Builder builder =
        new TransformerInfo.Builder(payload, transformScript, transformationResult).xmlResponse(xmlResponseBuffer)
            .dataSource(ds);

    // Without a user, both user ids are -1. The mandant is also -1 when the user has no domain.
    // The same new id fills both reference-code properties.
    builder.property("reference-code", logMasterEntryId);
    builder.property("reference-code0", logMasterEntryId);
    builder.property("lfd-nr", 0);
    builder.property("update-user", user != null ? user.getId() : Integer.valueOf(-1));
    builder.property("insert-user", user != null ? user.getId() : Integer.valueOf(-1));
    builder.property("mandant", user != null && user.getDomain() != null ? user.getDomain().getId() : Integer.valueOf(-1));
    builder.property("bssProtocolAdapter", bssProtocolAdapter);

    // parameterMap must not be null, and the same entries are passed to both transformations.
    for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
      builder.parameter(parameter.getKey(), parameter.getValue());
    }

    // The transformer returns an exception instead of throwing it. The exception is wrapped here,
    // so nothing is imported after a failed first pass.
    Exception ex = extensibleXsltTransformer.transform(builder.build());
    if (ex != null) {
      throw new TransformerException(ex);
    }

    if (transformationResult.getOutputStream() != null) {
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

      // The instruction parser uses the same ds as the first pass, so the import runs against the
      // data source chosen above.
      ImportInstructionXmlParser importInstructionParser =
          new ImportInstructionXmlParser(new JdbcImportInstructionProcessor(ds, new TypeConverterStrategyUniversal(),
              new InputBindingPreparedStatementCreatorUniversal()));

      SAXParser saxParser = saxParserFactory.newSAXParser();
      byte[] buffer = transformedXmlOutputStream.toByteArray();

      if (log.isDebugEnabled()) {
        // The whole instruction document is logged, decoded with the platform default charset.
        log.debug(new String(buffer));
      }
      // The instruction parser is passed in as the SAX handler and runs each instruction as its
      // events arrive.
      saxParser.parse(new ByteArrayInputStream(buffer), importInstructionParser);

    }

    // The response collected in the first pass is the input here. The reference properties and the
    // data source are not given to this pass.
    TransformerInfo.Builder responseBuilder =
        new TransformerInfo.Builder(new StreamSource(new ByteArrayInputStream(xmlResponseBuffer.toByteArray())),
            resultTransformScript, result);

    for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
      responseBuilder.parameter(parameter.getKey(), parameter.getValue());
    }

    ex = extensibleXsltTransformer.transform(responseBuilder.build());
    if (ex != null) {
      throw new TransformerException(ex);
    }
  }

}
