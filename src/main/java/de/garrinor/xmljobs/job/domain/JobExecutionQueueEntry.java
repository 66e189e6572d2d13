/*
 * Persistable queue item for a pending job start: a job id, an order value and a creation time,
 * with the start parameters kept only as JSON text in paramsJson. getJobParameters and
 * setJobParameters convert through PriorityJobParameter on each call. A returned list is therefore
 * a new object, and changes to it are not stored until it is passed back to setJobParameters.
 */
package de.garrinor.xmljobs.job.domain;

import de.garrinor.domain.EntityBase;
import de.garrinor.xmljobs.job.PriorityJobParameter;

import java.util.List;

import org.joda.time.DateTime;

public class JobExecutionQueueEntry extends EntityBase {

    private static final long serialVersionUID = 3395785367234676450L;
    private String jobId;
    private Integer order;
    private String paramsJson;
    private DateTime createdDate;

    public JobExecutionQueueEntry() {
    }

    public JobExecutionQueueEntry(String jobId, Integer order, List<PriorityJobParameter> jobExecutionParameter) {
        super();
        this.jobId = jobId;
        this.order = order;
        // Only this constructor stamps the current time; the no-argument constructor leaves
        // createdDate null.
        this.createdDate = DateTime.now();
        // This empty string is replaced at once by the next line. A null parameter list, or a
        // serialization failure, leaves paramsJson null.
        this.paramsJson = "";
        setJobParameters(jobExecutionParameter);
    }

    public void setJobParameters(List<PriorityJobParameter> parameterList) {
        this.paramsJson = PriorityJobParameter.serializeParameters(parameterList);
    }

    public List<PriorityJobParameter> getJobParameters() {
        return PriorityJobParameter.deserializeParameters(paramsJson);
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getParamsJson() {
        return paramsJson;
    }

    public void setParamsJson(String paramsJson) {
        this.paramsJson = paramsJson;
    }

    public DateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(DateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public String toString() {
        return "JobExecutionQueueEntry [jobId=" + jobId + ", order=" + order + ", paramsJson=" + paramsJson
                + ", createdDate=" + createdDate + "]";
    }

}
