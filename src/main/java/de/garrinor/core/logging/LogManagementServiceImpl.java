/*
 * Gives runtime control of logback. Log levels can be changed by name and later restored, and a
 * ring buffer appender on the root logger collects formatted lines for display. The constructor
 * records the levels set at that moment, and resetConfigToDefault puts them back, either on a call
 * or from the daemon timer. scheduleReset rearms that timer whenever a level or the minute count
 * changes. The appender reads the buffer settings on every event, so their setters take effect at
 * the next line.
 */
package de.garrinor.core.logging;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxyUtil;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.FileAppender;
import lombok.Getter;
import lombok.Setter;

/**
 * LogManagementService on logback. The ring buffer is an appender on the root logger that keeps
 * the last lines for the log viewer. Levels changed here go back to those configured at start on
 * reset, which also happens by itself resetLogConfAfterNMinutes after the last change (0: never).
 * Call destroy() at shutdown.
 */
public class LogManagementServiceImpl implements LogManagementService {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(LogManagementServiceImpl.class);

    /**
     * The cast holds only when SLF4J is bound to logback; with another binding, construction fails
     * with a ClassCastException.
     */
    private final LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
    /**
     * Maps logger name to level, only for loggers that had a level of their own at construction.
     */
    private final Map<String, Level> defaultLevels = new HashMap<>();
    private final RingBufferAppender rbAppender = new RingBufferAppender();
    /**
     * A daemon timer, so a pending reset does not keep the JVM alive; destroy cancels it.
     */
    private final Timer resetTimer = new Timer("log-config-reset", true);
    /**
     * Set and cleared only inside the synchronized scheduleReset, which may run on the caller's
     * thread or on the timer thread.
     */
    private TimerTask resetTask;

    /**
     * Pauses collection without detaching: while false, the appender drops every event.
     */
    @Getter
    @Setter
    private volatile Boolean rbAppenderActive = true;
    /**
     * Number of lines kept in the buffer; lowering it trims the oldest lines at the next event.
     */
    @Getter
    @Setter
    private volatile Integer maxRBAppenderLines = 1000;
    /**
     * Number of characters of the formatted message kept per line; an appended stack trace is not
     * cut.
     */
    @Getter
    @Setter
    private volatile Integer maxMessageSize = 10000;
    @Setter
    private volatile boolean rbAppenderShowExceptions = true;
    @Getter
    private int resetLogConfAfterNMinutes;

    public LogManagementServiceImpl() {
        // Loggers created after this snapshot have no entry in defaultLevels.
        for (Logger logger : context.getLoggerList()) {
            if (logger.getLevel() != null) {
                defaultLevels.put(logger.getName(), logger.getLevel());
            }
        }
        rbAppender.setContext(context);
        rbAppender.setName("RING_BUFFER");
    }

    public void destroy() {
        resetTimer.cancel();
    }

    private Logger root() {
        return context.getLogger(Logger.ROOT_LOGGER_NAME);
    }

    @Override
    public boolean getRbAppenderExists() {
        return root().isAttached(rbAppender);
    }

    @Override
    public void setRbAppenderExists(boolean rbAppenderExists) {
        if (rbAppenderExists) {
            createRBAppender();
        } else {
            root().detachAppender(rbAppender);
            // A stopped logback AppenderBase ignores events; createRBAppender starts it again.
            rbAppender.stop();
        }
    }

    @Override
    public void createRBAppender() {
        // Attaching only when absent keeps a single copy on the root, so lines are not doubled; a
        // re-attached buffer starts empty.
        if (!getRbAppenderExists()) {
            clearRBAppender();
            rbAppender.start();
            root().addAppender(rbAppender);
        }
        // Runs even when already attached, so this also resumes a paused buffer.
        rbAppenderActive = true;
    }

    @Override
    public void clearRBAppender() {
        synchronized (rbAppender.lines) {
            rbAppender.lines.clear();
        }
    }

    @Override
    public String getLogMessages() {
        synchronized (rbAppender.lines) {
            return String.join("\n", rbAppender.lines);
        }
    }

    @Override
    public boolean getRbAppenderShowExceptions() {
        return rbAppenderShowExceptions;
    }

    @Override
    public void resetConfigToDefault() {
        for (Logger logger : context.getLoggerList()) {
            // A logger without a recorded default gets null and inherits its parent's level again.
            logger.setLevel(defaultLevels.get(logger.getName()));
        }
        // Passing 0 cancels a pending reset and schedules none; when the timer task itself is
        // running, cancelling it has no further effect.
        scheduleReset(0);
        log.info("Log levels reset to the configured defaults");
    }

    @Override
    public void stopLoggingAndResetToDefault() {
        setRbAppenderExists(false);
        clearRBAppender();
        resetConfigToDefault();
    }

    /**
     * Sets a level from "logger LEVEL", e.g. "de.garrinor DEBUG"; an unknown level lets the
     * logger inherit its parent's.
     */
    @Override
    public void modifyLogLevel(String loggerName) {
        String[] parts = StringUtils.split(loggerName);
        if (parts == null || parts.length != 2) {
            log.warn("Expected \"<logger> <LEVEL>\", got [{}]", loggerName);
            return;
        }
        // StringUtils.split splits on runs of whitespace, so "de.garrinor   DEBUG" also gives two
        // parts; getLogger creates the logger if it did not exist yet.
        context.getLogger(parts[0]).setLevel(Level.toLevel(parts[1], null));
        // Each change restarts the full countdown, so the reset comes that many minutes after the
        // last change.
        scheduleReset(resetLogConfAfterNMinutes);
    }

    @Override
    public String getLoggingInfo() {
        return getLoggingInfoWithLevelOption(true);
    }

    /**
     * One line per logger, "name LEVEL"; with onlyLevelsSet false also the loggers that inherit,
     * as "name (effective level)".
     */
    @Override
    public String getLoggingInfoWithLevelOption(Boolean onlyLevelsSet) {
        StringBuilder info = new StringBuilder();
        for (Logger logger : context.getLoggerList()) {
            if (logger.getLevel() != null) {
                info.append(logger.getName()).append(' ').append(logger.getLevel()).append('\n');
            } else if (!onlyLevelsSet) {
                info.append(logger.getName()).append(" (").append(logger.getEffectiveLevel()).append(")\n");
            }
        }
        return info.toString();
    }

    /**
     * The folders the file appenders write into.
     */
    @Override
    public List<String> getLogFilePathList() {
        List<String> folders = new ArrayList<>();
        for (Logger logger : context.getLoggerList()) {
            for (Iterator<Appender<ILoggingEvent>> it = logger.iteratorForAppenders(); it.hasNext();) {
                Appender<ILoggingEvent> appender = it.next();
                if (appender instanceof FileAppender) {
                    // getAbsoluteFile resolves a relative file name against the working directory
                    // before the parent folder is taken; contains keeps each folder once, in the
                    // order found.
                    String folder = new File(((FileAppender<?>) appender).getFile()).getAbsoluteFile().getParent();
                    if (!folders.contains(folder)) {
                        folders.add(folder);
                    }
                }
            }
        }
        return folders;
    }

    /**
     * Sets the minutes and starts counting them down to a reset.
     */
    @Override
    public void setResetLogConfAfterNMinutes(int resetLogConfAfterNMinutes) {
        this.resetLogConfAfterNMinutes = resetLogConfAfterNMinutes;
        scheduleReset(resetLogConfAfterNMinutes);
    }

    private synchronized void scheduleReset(int minutes) {
        if (resetTask != null) {
            resetTask.cancel();
            resetTask = null;
        }
        if (minutes > 0) {
            resetTask = new TimerTask() {
                @Override
                public void run() {
                    resetConfigToDefault();
                }
            };
            // The long literal keeps minutes times 60000 from overflowing int; 15 minutes gives
            // 900000 ms.
            resetTimer.schedule(resetTask, minutes * 60000L);
        }
    }

    private class RingBufferAppender extends AppenderBase<ILoggingEvent> {

        private final Deque<String> lines = new ArrayDeque<>();

        @Override
        protected void append(ILoggingEvent event) {
            if (!rbAppenderActive) {
                return;
            }
            // The line is the date, the time with milliseconds, the level padded to five
            // characters, the thread in brackets, the logger name and the message cut to
            // maxMessageSize characters.
            String line = String.format("%tF %<tT.%<tL %-5s [%s] %s - %s", event.getTimeStamp(), event.getLevel(),
                    event.getThreadName(), event.getLoggerName(), StringUtils.left(event.getFormattedMessage(), maxMessageSize));
            if (rbAppenderShowExceptions && event.getThrowableProxy() != null) {
                line += "\n" + ThrowableProxyUtil.asString(event.getThrowableProxy());
            }
            // The deque is locked because clearRBAppender and getLogMessages read and change it
            // from other threads.
            synchronized (lines) {
                lines.addLast(line);
                // A while rather than an if, so a lowered maxRBAppenderLines drops several old
                // lines at once.
                while (lines.size() > maxRBAppenderLines) {
                    lines.removeFirst();
                }
            }
        }
    }
}
