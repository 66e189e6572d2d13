/*
 * Supplies the progress text that an XmlJob returns from getProgressText.
 */
package de.garrinor.xmljobs.job.domain;

public interface JobProgressTextProvider {
    String getProgressText();
}
