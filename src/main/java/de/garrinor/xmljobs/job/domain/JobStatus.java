/*
 * States of an XmlJob that decide whether it may start, be scheduled, be stopped or be edited.
 */
package de.garrinor.xmljobs.job.domain;

public enum JobStatus {
    DISABLED,
    DISABLED_BY_SERVER,
    UNSUPPORTED,
    SERVER_SHUTDOWN,
    ENABLED,
    QUEUED,
    SCHEDULED,
    RUNNING,
    ERROR,
    FINISHED,
    STOPPED
}
