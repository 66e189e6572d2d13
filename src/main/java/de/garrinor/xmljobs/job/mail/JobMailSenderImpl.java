/*
 * Sends an HTML error notification about a failed job execution through Spring's JavaMail sender,
 * with the body rendered from an MVEL template that the constructor compiles once from the
 * classpath. setConfig has to run first: it parses a semicolon-separated property string into
 * host, credentials, port and "mail." session properties, and then turns sending on. A blank
 * string turns sending off. sendErrorMail fills the template with job and error data and mails the
 * result to every address in the job definition's error address list. Any exception raised while
 * building or sending the mail is logged, not thrown.
 */
package de.garrinor.xmljobs.job.mail;

import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.XmlJob;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;
import org.mvel2.templates.CompiledTemplate;
import org.mvel2.templates.TemplateCompiler;
import org.mvel2.templates.TemplateRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mail.MailSender;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;

public class JobMailSenderImpl implements JobMailSender {
	
	private static final Logger log = LoggerFactory.getLogger(JobMailSenderImpl.class);

	/**
	 * Created here and configured later by setConfig; the casts in setConfig depend on this field
	 * holding a JavaMailSenderImpl.
	 */
	private JavaMailSender mailSender = new JavaMailSenderImpl();
	
	private CompiledTemplate errorMailBodyTemplate;
	
	/**
	 * Starts as false, so sendErrorMail only logs a debug line until setConfig receives a
	 * non-blank configuration.
	 */
	private boolean mailSendActive;

	/**
	 * Both this value and currentVersion default to an empty string when their placeholder is
	 * undefined; the template receives them as bssLink and bssVersion.
	 */
	@Value("${jobMailServerUrl:}")
	private String serverUrl;

	@Value("${bss.version:}")
	private String currentVersion;


	/**
	 * Used as the From header of every error mail.
	 */
	@Value("${jobMailFromAddress: no-reply@mailer.example}")
	private String jobMailFromAddress;

	public MailSender getMailSender() {
		return mailSender;
	}

	public JobMailSenderImpl() {
		super();
		try {
			// The template file is read as UTF-8 and compiled once, then reused by every
			// sendErrorMail call; a read failure is only logged.
			errorMailBodyTemplate = TemplateCompiler.compileTemplate(
					IOUtils.toString(new ClassPathResource("xmljobs/errorMailTemplate.html").getURL(), "UTF-8"));
		} catch (IOException e) {
			log.error("Can not load error message template", e);
		}
	}
	
	@Override
	public void setConfig(String inlinedConfigProperties) {
		if (StringUtils.isNotBlank(inlinedConfigProperties)) {
			log.info("Configuring Job Mail Service.");
			// mask the password before logging the configuration
			log.debug("Mail Properties: {}",
					inlinedConfigProperties.replaceAll("(?i)(password\\s*[=:])[^;]*", "$1*****"));
			Properties p = new Properties();
			try {
				// Semicolons become line breaks so that Properties.load reads each "key=value"
				// segment as its own line; for example "host=smtp;port=25" yields the two entries
				// host and port.
				p.load(new StringReader(StringUtils.replace(inlinedConfigProperties, ";", "\n")));
			} catch (IOException e) {
				log.error("Error parsing Mail sender Properties.", e);
			}
			((JavaMailSenderImpl) mailSender).setHost(p.getProperty("host"));
			((JavaMailSenderImpl) mailSender).setUsername(p.getProperty("username"));
			((JavaMailSenderImpl) mailSender).setPassword(p.getProperty("password"));
			((JavaMailSenderImpl) mailSender).setPort(new Integer(p.getProperty("port")));
			
			// Only keys starting with "mail.", in any case, are passed on as JavaMail session
			// properties; host, username, password and port were already set directly above.
			Properties mailProperties = new Properties();
			for (Object key : p.keySet()) { 
				String keyName = key.toString();
				if (StringUtils.startsWithIgnoreCase(keyName, "mail.")) {
					mailProperties.put(keyName, p.getProperty(keyName));
				}
			}
			((JavaMailSenderImpl) mailSender).setJavaMailProperties(mailProperties);
			((JavaMailSenderImpl) mailSender).setDefaultEncoding("UTF-8");
			
			log.info("Job Mail Service successfully configured.");
			
			mailSendActive = true;
		} else {
			log.warn("No Mail Server configured. Job Mail Service is now inactive.");
			mailSendActive = false;
		}
	}
	
	@Override
	public void sendErrorMail(XmlJob job, JobExecution currentJobExecution) {
		if (mailSendActive) {
			String errorMailAdr = job.getJobDefinition().getErrorMailAddress();
			if (StringUtils.isNotEmpty(errorMailAdr)) {
				try {
					// Computed once, so the subject and the template body show the same timestamp.
					String currentDateTime = DateTime.now().toString("dd.MM.yyyy HH.mm");
					
					log.info("Sending Error Email to {}", errorMailAdr);
					
					HashMap<String, Object> params = new HashMap<String, Object>();
					params.put("currentDateTime", currentDateTime);
					params.put("jobIdentifier", job.getJobDefinition().getIdentifier());
					params.put("jobVersion", job.getJobDefinition().getVersion());
					params.put("jobContext", job.getJobDefinition().getContext());
					params.put("errorMessage", currentJobExecution.getErrorMessage());
					// The full stack trace of the execution's error is rendered into the mail body
					// alongside its message.
					params.put("errorStackTrace", ExceptionUtils.getFullStackTrace(currentJobExecution.getError()));
					params.put("bssVersion", currentVersion);
					params.put("bssLink", serverUrl);
	
					String output = (String) TemplateRuntime.execute(errorMailBodyTemplate, params);
					MimeMessage message = mailSender.createMimeMessage();
					message.setSubject(
							MessageFormat.format("BSS Fehler aufgetreten im JOB: {0} / {1} (Verfahren:{2}) am {3}", 
									job.getJobDefinition().getIdentifier(),
									job.getJobDefinition().getVersion(),
									job.getJobDefinition().getContext(),
									currentDateTime)
							);
					
					// Multipart mode with UTF-8 encoding, so the rendered output can be set as
					// HTML below.
					MimeMessageHelper helper = new MimeMessageHelper(message, true, "UTF-8");
					// Both ';' and ',' separate recipients, and StringUtils.split drops empty
					// tokens, so a doubled or trailing separator adds no empty recipient.
					String[] toAddresses = StringUtils.split(errorMailAdr, ";,");
					for (String adr : toAddresses) {
						helper.addTo(adr);
					}
					
					helper.setFrom(jobMailFromAddress);
					helper.setText(output, true);
	
					mailSender.send(message);
				} catch (Exception e) {
					log.error("Error sending Mail", e);
				}
			} else {
				log.warn("Error Mail Address is empty, can not send mail...");
			}
		} else {
			log.debug("Job mail Service is inactive.");
		}
	}
	
}
