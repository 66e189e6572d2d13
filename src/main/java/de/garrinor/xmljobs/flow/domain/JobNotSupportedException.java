/*
 * Checked exception with the four standard Throwable constructors, so callers must declare or
 * catch it, unlike the unchecked XmlJobsException.
 */
package de.garrinor.xmljobs.flow.domain;

public class JobNotSupportedException extends Exception {
   
   private static final long serialVersionUID = -2335724861505295524L;
   
   public JobNotSupportedException() {
      super();
   }
   
   public JobNotSupportedException(String message, Throwable cause) {
      super(message, cause);
   }
   
   public JobNotSupportedException(String message) {
      super(message);
   }
   
   public JobNotSupportedException(Throwable cause) {
      super(cause);
   }
   
}
