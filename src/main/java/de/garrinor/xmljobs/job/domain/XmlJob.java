/*
 * Holds the runtime state of one job around its definition: status, last execution, queue count
 * and an external server id. The is... checks turn the current status and definition into yes/no
 * answers for starting, scheduling, stopping and editing. The copy constructor produces a snapshot
 * with its own copies of the definition and last execution. Status, definition, last execution,
 * queue count and id are read and written under the object's lock; server id, binding flag and
 * progress provider are not.
 */
package de.garrinor.xmljobs.job.domain;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

public class XmlJob {
    private JobStatus status;
    private JobExecution lastExecution;
    private XmlJobDefinition jobDefinition;
    private int queueCount;
    private String externalServerId;
    private boolean bindToServerId;
    private JobProgressTextProvider jobProgressTextProvider;

    public XmlJob() {
        super();
    }

    /**
     * Deep-copies the last execution and the definition through their copy constructors. The
     * progress provider is shared with the source, so the copy reports progress text from the same
     * provider.
     */
    public XmlJob(final XmlJob job) {
        Assert.notNull(job, "Job must not be null.");
        this.status = job.status;

        if (job.lastExecution != null) {
            this.lastExecution = new JobExecution(job.lastExecution);
        }
        if (job.jobDefinition != null) {
            this.jobDefinition = new XmlJobDefinition(job.jobDefinition);
        }
        this.setExternalServerId(job.getExternalServerId());
        this.setQueueCount(job.getQueueCount());
        this.bindToServerId = job.bindToServerId;
        this.jobProgressTextProvider = job.jobProgressTextProvider;
    }

    /**
     * A job without a definition never starts. The blocking statuses are DISABLED,
     * DISABLED_BY_SERVER, UNSUPPORTED, RUNNING, STOPPED and SERVER_SHUTDOWN. ENABLED, QUEUED,
     * SCHEDULED, ERROR, FINISHED and a null status all allow a start.
     */
    public synchronized boolean isStartable() {
        if (jobDefinition == null) {
            return false;
        } else if (status == JobStatus.DISABLED) {
            return false;
        } else if (status == JobStatus.DISABLED_BY_SERVER) {
            return false;
        } else if (status == JobStatus.UNSUPPORTED) {
            return false;
        } else if (status == JobStatus.RUNNING) {
            return false;
        } else if (status == JobStatus.STOPPED) {
            return false;
        } else if (status == JobStatus.SERVER_SHUTDOWN) {
            return false;
        }
        return true;
    }

    /**
     * Differs from isStartable in two ways: RUNNING does not block, and the definition must carry
     * a non-empty trigger. A FINISHED job with an empty trigger can therefore be started but not
     * scheduled.
     */
    public synchronized boolean isSchedulable() {
        if (jobDefinition == null) {
            return false;
        } else if (status == JobStatus.DISABLED) {
            return false;
        } else if (status == JobStatus.DISABLED_BY_SERVER) {
            return false;
        } else if (status == JobStatus.UNSUPPORTED) {
            return false;
        } else if (status == JobStatus.STOPPED) {
            return false;
        } else if (status == JobStatus.SERVER_SHUTDOWN) {
            return false;
        } else if (StringUtils.isEmpty(jobDefinition.getTrigger())) {
            return false;
        }
        return true;
    }

    /**
     * Only RUNNING and QUEUED jobs can be stopped, even when no definition is set.
     */
    public synchronized boolean isStoppable() {
        if (status == JobStatus.RUNNING) {
            return true;
        } else if (status == JobStatus.QUEUED) {
            return true;
        }
        return false;
    }

    /**
     * Only UNSUPPORTED and SERVER_SHUTDOWN block editing; a null status counts as editable.
     */
    public boolean isEditable() {
        if (status == JobStatus.UNSUPPORTED) {
            return false;
        } else if (status == JobStatus.SERVER_SHUTDOWN) {
            return false;
        }
        return true;
    }

    /**
     * The id comes from the definition, so a job without one has a null id.
     */
    public synchronized String getId() {
        if (jobDefinition != null) {
            return jobDefinition.getId();
        }
        return null;
    }

    public synchronized void setStatus(final JobStatus status) {
        this.status = status;
    }

    public synchronized JobStatus getStatus() {
        return status;
    }

    public synchronized XmlJobDefinition getJobDefinition() {
        return jobDefinition;
    }

    public synchronized void setJobDefinition(final XmlJobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    public synchronized JobExecution getLastExecution() {
        return lastExecution;
    }

    public synchronized void setLastExecution(final JobExecution lastExecution) {
        this.lastExecution = lastExecution;
    }

    public synchronized int getQueueCount() {
        return queueCount;
    }

    public synchronized void setQueueCount(final int queueCount) {
        this.queueCount = queueCount;
    }

    public String getExternalServerId() {
        return externalServerId;
    }

    public void setExternalServerId(final String externalServerId) {
        this.externalServerId = externalServerId;
    }

    /**
     * True only when the definition's server id equals a non-blank external server id. External
     * "srv1" and definition "srv1" match; a blank external id, or a definition without a server
     * id, never matches.
     */
    public boolean isBoundToActualServer() {
        return jobDefinition != null && externalServerId != null && StringUtils.isNotBlank(externalServerId)
                && jobDefinition.getServerId() != null && jobDefinition.getServerId().equals(externalServerId);
    }

    public boolean isBindToServerId() {
        return bindToServerId;
    }

    public void setBindToServerId(final boolean value) {
        this.bindToServerId = value;
    }

    @Override
    public String toString() {
        if (jobDefinition != null) {
            return jobDefinition.toString();
        }
        return super.toString();
    }

    public JobProgressTextProvider getJobProgressTextProvider() {
        return jobProgressTextProvider;
    }

    public void setJobProgressTextProvider(final JobProgressTextProvider jobProgressTextProvider) {
        this.jobProgressTextProvider = jobProgressTextProvider;
    }

    /**
     * Returns an empty string rather than null when no provider is set.
     */
    public String getProgressText() {
        if (jobProgressTextProvider != null) {
            return jobProgressTextProvider.getProgressText();
        }
        return "";
    }
}
