/*
 * Unchecked exception for export failures, such as a data source that cannot be resolved by JNDI,
 * so callers need not declare it.
 */
package de.garrinor.core.exporter;

public class XmlExporterServiceException extends RuntimeException {

	private static final long serialVersionUID = -994784042193593709L;

public XmlExporterServiceException(){
  }

  public XmlExporterServiceException(String message, Throwable cause) {
    super(message, cause);
  }

  public XmlExporterServiceException(String message) {
    super(message);
  }

  public XmlExporterServiceException(Throwable cause) {
    super(cause);
  }
}
