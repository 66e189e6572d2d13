/*
 * Unchecked exception whose message names the import definition by context, version and identifier
 * and then appends the detail. For example, ("ctx", "1", "abc", "Bad") gives "...context: ctx with
 * version: 1 and identifier: abc. Bad".
 */
package de.garrinor.core.importer;

import java.text.MessageFormat;

public class XMLImportDefinitionProcessingException extends RuntimeException {

  private static final long serialVersionUID = 9022630439823881873L;

  public XMLImportDefinitionProcessingException(String context, String version, String identifier, String message) {
    super(MessageFormat
        .format(
            "Processing failed for XML Import Definition with context: {0} with version: {1} and identifier: {2}. {3}",
            context, version, identifier, message));
  }

}
