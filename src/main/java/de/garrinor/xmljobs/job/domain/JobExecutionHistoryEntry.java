/*
 * Snapshot of one job run built from a JobExecution. It copies the id, timing, item count and
 * status, flattens the error into one text, and stores the run's parameters as JSON through
 * PriorityJobParameter with password values masked. Readers get the parameters back with
 * getSimpleJobParameters, and a German status label and a zero-padded run number for display. The
 * no-argument constructor and the setters leave every field, and executionIndex in every case, to
 * be filled from outside.
 */
package de.garrinor.xmljobs.job.domain;

import de.garrinor.domain.EntityBase;
import de.garrinor.xmljobs.job.PriorityJobParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.joda.time.DateTime;

public class JobExecutionHistoryEntry extends EntityBase {
    
    private static final long serialVersionUID = -5679161083393843689L;
    private String jobId;
    private DateTime started;
    private DateTime finished;
    private String status;
    private int items;
    private String error;
    private String jobParamsJson;
    private int executionIndex;

    public JobExecutionHistoryEntry() {
    }

    /**
     * The execution's status must not be null, because toString is called on it. The execution's
     * blockItems, context and jobName are not carried over.
     */
    public JobExecutionHistoryEntry(JobExecution jobExecution, List<JobParameter> jobParameterList) {
        super();
        this.setId(jobExecution.getUuid());
        this.jobId = jobExecution.getJobId();
        this.started = jobExecution.getStarted();
        this.finished = jobExecution.getFinished();
        this.items = jobExecution.getItems();
        // The error text is the message followed by a newline and the full stack trace. When there
        // is no error it is the empty string returned by getErrorMessage.
        this.error = jobExecution.getErrorMessage() + (jobExecution.getError() != null ? ("\n"+ExceptionUtils.getFullStackTrace(jobExecution.getError())): "");
        this.status = jobExecution.getStatus().toString();

        // A null parameter list still gives an empty JSON array rather than null, because the
        // conversion always returns a list.
        this.jobParamsJson = PriorityJobParameter
                .serializeParameters(convertToPriorityJobParameterList(jobParameterList));
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public DateTime getStarted() {
        return started;
    }

    public void setStarted(DateTime started) {
        this.started = started;
    }

    public DateTime getFinished() {
        return finished;
    }

    public void setFinished(DateTime finished) {
        this.finished = finished;
    }

    public int getItems() {
        return items;
    }

    public void setItems(int items) {
        this.items = items;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getJobParamsJson() {
        return jobParamsJson;
    }

    public void setJobParamsJson(String jobParamsJson) {
        this.jobParamsJson = jobParamsJson;
    }

    public int getExecutionIndex() {
        return executionIndex;
    }

    public void setExecutionIndex(int executionIndex) {
        this.executionIndex = executionIndex;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Maps the three stored status names to German labels. Any other status, including null
     * (StringUtils.equals is null-tolerant), is returned unchanged.
     */
    public String getLocalisedStatus() {
        if (StringUtils.equals("STOPPED", status)) {
            return "Abgebrochen";
        } else if (StringUtils.equals("ERROR", status)) {
            return "Fehler";
        } else if (StringUtils.equals("FINISHED", status)) {
            return "Beendet";
        } else {
            return status;
        }
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExecutionIndexFormatted() {
        // Pads to at least three digits without cutting longer values: index 7 gives #007, and
        // 1234 gives #1234.
        return "#" + StringUtils.leftPad( Integer.toString(executionIndex), 3, "0" );
    }

    protected List<PriorityJobParameter> convertToPriorityJobParameterList(List<JobParameter> jobParameterList) {
        List<PriorityJobParameter> result = new ArrayList<PriorityJobParameter>();
        if (jobParameterList != null) {
            for (JobParameter jobParam : jobParameterList) {
                // Each entry is named "displayName [name]", for example "Start date [startDate]".
                // PASSWORD values are replaced by eight asterisks, so the stored JSON does not
                // hold the real value.
                PriorityJobParameter pjp = new PriorityJobParameter(jobParam.getDisplayName() + " [" + jobParam.getName() + "]",
                        (jobParam.getType() == JobParameterType.PASSWORD) ? "********" : jobParam.getValue());
                result.add(pjp);
            }
        }
        return result;
    }

    /**
     * Parses the stored JSON again on every call, so the caller gets a new list. JSON that cannot
     * be parsed gives an empty list instead of an exception.
     */
    public List<PriorityJobParameter> getSimpleJobParameters() {
        return PriorityJobParameter.deserializeParameters(jobParamsJson);
    }

    @Override
    public String toString() {
        return "JobExecutionHistoryEntry [jobId=" + jobId + ", started=" + started + ", finished=" + finished
                + ", status=" + status + ", items=" + items + ", error=" + error + ", jobParamsJson=" + jobParamsJson
                + ", executionIndex=" + executionIndex + "]";
    }
}
