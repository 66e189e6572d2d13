// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every log event to the registered listeners.
 */
public class LoggingBuffer {

	private final List<KettleLoggingEventListener> listeners = new CopyOnWriteArrayList<>();

	public void addLoggingEventListener(KettleLoggingEventListener listener) {
		listeners.add(listener);
	}

	public void doAppend(KettleLoggingEvent event) {
		listeners.forEach(listener -> listener.eventAdded(event));
	}
}
