/*
 * Management contract for runtime logging. It covers an appender named "RbAppender", its
 * existence, activity, line limit, message-size limit and exception display, plus resetting the
 * configuration, changing log levels, reading messages and logging information, listing log file
 * paths, and an automatic reset interval in minutes.
 */
package de.garrinor.core.logging;

import java.util.List;

public interface LogManagementService {
    public boolean getRbAppenderExists();
    
    public void setRbAppenderExists(boolean rbAppenderExists);

    public void resetConfigToDefault();
    
    public void stopLoggingAndResetToDefault();
    
    public void createRBAppender();
    
    public void clearRBAppender();
    
    /**
     * Unlike getRbAppenderExists, this getter and its setter use boxed types, so null is a
     * possible value at this interface.
     */
    public Boolean getRbAppenderActive();
    
    public void setRbAppenderActive(Boolean rbAppenderActive);
    
    public Integer getMaxRBAppenderLines();

    public void setMaxRBAppenderLines(Integer maxRBAppenderLines);

    public Integer getMaxMessageSize();

    public void setMaxMessageSize(Integer maxMessageSize);

    public boolean getRbAppenderShowExceptions();

    public void setRbAppenderShowExceptions(boolean rbAppenderShowExceptions);

    /**
     * Takes only a logger name and no target level.
     */
    public void modifyLogLevel(String loggerName);
    
    public String getLogMessages();
    
    public String getLoggingInfo();

    public String getLoggingInfoWithLevelOption(Boolean onlyLevelsSet);

    public List<String> getLogFilePathList();
    
    public int getResetLogConfAfterNMinutes();
    
    public void setResetLogConfAfterNMinutes(int resetLogConfAfterNMinutes);
}
