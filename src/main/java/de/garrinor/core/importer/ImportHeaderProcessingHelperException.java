/*
 * Unchecked exception thrown when an import document has no complete unified-import
 * processing-instruction header.
 */
package de.garrinor.core.importer;

public class ImportHeaderProcessingHelperException extends RuntimeException {

  private static final long serialVersionUID = -2666354039370178278L;

  public ImportHeaderProcessingHelperException(String message) {
    super(message);
  }

}
