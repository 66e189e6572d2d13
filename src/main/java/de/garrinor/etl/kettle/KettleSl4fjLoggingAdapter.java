/*
 * Forwards each Kettle log event to the class's slf4j logger at a matching level, dropping the
 * sftp configuration-builder message. It can also map the logger's currently enabled slf4j level
 * back to a Kettle LogLevel.
 */
package de.garrinor.etl.kettle;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.logging.KettleLoggingEvent;
import org.pentaho.di.core.logging.KettleLoggingEventListener;
import org.pentaho.di.core.logging.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards kettle log events to slf4j.
 */
public class KettleSl4fjLoggingAdapter implements KettleLoggingEventListener {
    private static final Logger log = LoggerFactory.getLogger(KettleSl4fjLoggingAdapter.class);

    @Override
    public void eventAdded(KettleLoggingEvent event) {
        // A null message becomes an empty string, so the filter and the logger calls below never
        // receive null.
        String message = event.getMessage() != null ? event.getMessage().toString() : "";

        // check if the message contains apaches error about configuration builder (sftp, ftp etc.) missing
        if (StringUtils.contains(message, "configuration builder") && StringUtils.endsWith(message, "sftp")) {
            // if this kind of message is detected do not log anything
            return;
        }

        // ERROR maps to error, BASIC and MINIMAL to info, DEBUG and DETAILED to debug, and
        // ROWLEVEL to trace. Any level not checked here, such as NOTHING, is not logged.
        if (event.getLevel() == LogLevel.ERROR) {
            log.error(message);
        }
        if (event.getLevel() == LogLevel.BASIC || event.getLevel() == LogLevel.MINIMAL) {
            log.info(message);
        }
        if (event.getLevel() == LogLevel.DEBUG || event.getLevel() == LogLevel.DETAILED) {
            log.debug(message);
        }
        if (event.getLevel() == LogLevel.ROWLEVEL) {
            log.trace(message);
        }
    }

    /**
     * The checks run from the most verbose level down, and the first enabled one wins. For
     * example, with debug enabled but trace off, the result is DEBUG. Warn maps to MINIMAL.
     */
    public LogLevel getKettleLogLevelByCurrentSlf4jConfig() {
        if (log.isTraceEnabled()) {
            return LogLevel.ROWLEVEL;
        }

        if (log.isDebugEnabled()) {
            return LogLevel.DEBUG;
        }

        if (log.isInfoEnabled()) {
            return LogLevel.BASIC;
        }

        if (log.isWarnEnabled()) {
            return LogLevel.MINIMAL;
        }

        if (log.isErrorEnabled()) {
            return LogLevel.ERROR;
        }

        return LogLevel.NOTHING;
    }
}
