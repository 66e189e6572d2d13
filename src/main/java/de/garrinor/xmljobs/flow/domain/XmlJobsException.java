/*
 * Unchecked base exception for the job flows; the import code wraps parsing, I/O and user-lookup
 * failures in it.
 */
package de.garrinor.xmljobs.flow.domain;

public class XmlJobsException extends RuntimeException {
   
   private static final long serialVersionUID = -2335724861505295524L;
   
   public XmlJobsException() {
      super();
   }
   
   public XmlJobsException(String message, Throwable cause) {
      super(message, cause);
   }
   
   public XmlJobsException(String message) {
      super(message);
   }
   
   public XmlJobsException(Throwable cause) {
      super(cause);
   }
   
}
