/*
 * Unchecked marker exception; it adds nothing to XmlJobsException but its type.
 */
package de.garrinor.xmljobs.flow.domain;

public class CancelException extends XmlJobsException {
   
   private static final long serialVersionUID = 1110167258417488382L;
   
}
