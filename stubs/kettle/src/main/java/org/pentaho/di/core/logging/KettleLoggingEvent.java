// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.logging;

public class KettleLoggingEvent {

	private final Object message;
	private final LogLevel level;

	public KettleLoggingEvent(Object message, LogLevel level) {
		this.message = message;
		this.level = level;
	}

	public Object getMessage() {
		return message;
	}

	public LogLevel getLevel() {
		return level;
	}
}
