/*
 * Contract for configuring a job mail service and sending an error mail about a job execution.
 */
package de.garrinor.xmljobs.job.mail;

import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.XmlJob;

public interface JobMailSender {
	void setConfig(String inlinedConfigProperties);
	void sendErrorMail(XmlJob job, JobExecution currentJobExecution);
}
