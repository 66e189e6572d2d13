// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.logging;

public class KettleLogStore {

	private static final LoggingBuffer APPENDER = new LoggingBuffer();

	public static LoggingBuffer getAppender() {
		return APPENDER;
	}
}
