package de.garrinor.xmljobs.flow.domain;

/**
 * Unchecked, as it extends XmlJobsException; thrown for an invalid job-parameter definition.
 */
public class ConfigurationException extends XmlJobsException {
   
   private static final long serialVersionUID = 4021338316215480251L;
   
   public ConfigurationException(String message, Throwable cause) {
      super(message, cause);
   }
   
   public ConfigurationException(String message) {
      super(message);
   }
   
}
