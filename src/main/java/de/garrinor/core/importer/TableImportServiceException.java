/*
 * Unchecked exception for table import failures; the message runs through MessageFormat with the
 * lone pattern {0}, and the cause may be null.
 */
package de.garrinor.core.importer;

import java.text.MessageFormat;

public class TableImportServiceException extends RuntimeException {

  private static final long serialVersionUID = -5070866417317452165L;

  public TableImportServiceException(String message, Throwable cause) {
    super(MessageFormat.format("{0}", message), cause);
  }
}
