// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.logging;

/**
 * Log of one subject (a step, a step meta); each line goes to KettleLogStore's appender as
 * "subject - message".
 */
public class LogChannel {

	private final String subject;

	public LogChannel(String subject) {
		this.subject = subject;
	}

	public void logBasic(String message) {
		KettleLogStore.getAppender().doAppend(new KettleLoggingEvent(subject + " - " + message, LogLevel.BASIC));
	}

	public void logError(String message) {
		KettleLogStore.getAppender().doAppend(new KettleLoggingEvent(subject + " - " + message, LogLevel.ERROR));
	}
}
