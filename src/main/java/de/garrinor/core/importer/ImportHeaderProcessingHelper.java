/*
 * Reads the unified-import processing instruction of a DOM document and keeps its context, import
 * identifier and import version in fields for the getters. The getters return null until
 * processProcessingInstruction has found a matching header.
 */
package de.garrinor.core.importer;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.utils.xml.XmlUtils;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.ProcessingInstruction;

public class ImportHeaderProcessingHelper {

  private static final Logger log = LoggerFactory.getLogger(ImportHeaderProcessingHelper.class);

  public static final String PI_UNIFIED_IMPORT = "unifiedImportRequest";

  public static final String PI_UNIFIED_IMPORT_CONTEXT = "context";

  public static final String PI_UNIFIED_IMPORT_IMPORT_IDENTIFIER = "importIdentifier";

  public static final String PI_UNIFIED_IMPORT_IMPORT_VERSION = "importVersion";

  private String context;

  private String importVersion;

  private String importIdentifier;

  public String getImportVersion() {
    return importVersion;
  }

  public String getImportIdentifier() {
    return importIdentifier;
  }

  public String getContext() {
    return context;
  }

  public boolean processProcessingInstruction(Document doc) {
    boolean res = false;
    ProcessingInstruction pi = XmlUtils.getFirstProcessingInstruction(doc);
    // The target is compared without regard to case, so "UnifiedImportRequest" also matches.
    if (pi != null && StringUtils.equalsIgnoreCase(pi.getTarget(), PI_UNIFIED_IMPORT)) {

      // The PI data is wrapped into an element so that its pseudo-attributes can be read as real
      // attributes. For example, data context="a" importIdentifier="b" importVersion="1" becomes
      // <unifiedImportRequest context="a" importIdentifier="b"
      // importVersion="1"></unifiedImportRequest>.
      XMLTag tag =
          XMLDoc.from(MessageFormat.format("<{0} {1}></{0}>", PI_UNIFIED_IMPORT, pi.getData()), true);

      context = tag.getAttribute("context");
      importIdentifier = tag.getAttribute("importIdentifier");
      importVersion = tag.getAttribute("importVersion");

      // The fields are set before this test, so a header that fails it still leaves its partial
      // values readable through the getters.
      res =
          StringUtils.isNotEmpty(context) && StringUtils.isNotEmpty(importIdentifier)
              && StringUtils.isNotEmpty(importVersion);

      log.info("Processing Instruction is '{}' '{}' '{}'", context, importIdentifier, importVersion);

    }
    return res;
  }

}
