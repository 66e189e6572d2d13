package de.garrinor.xmljobs.flow;

import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.JobProgressTextProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowContext implements JobProgressTextProvider {

    private static final Logger log = LoggerFactory.getLogger(FlowContext.class);

    private Map<String, Object> attributes;

    private JobExecution jobExecution;

    private List<JobParameter> jobParameters;

    private boolean isStopJobOnly = false;

    private String progressText;

    /**
     * Konstruktor für einen Kontext ohne Attribute.
     */
    public FlowContext(JobExecution jobExecution, List<JobParameter> jobParameters) {
        super();
        this.attributes = new HashMap<String, Object>();
        this.jobExecution = jobExecution;
        this.jobParameters = jobParameters;
    }

    /**
     * Kopiert den {@link FlowContext} in einen neuen Kontext.
     *
     * @param otherFlowContext zu kopierender Kontext.
     */
    public FlowContext(FlowContext otherFlowContext) {
        super();
        this.attributes = new HashMap<String, Object>(otherFlowContext.attributes);
        this.jobExecution = otherFlowContext.jobExecution;
        this.jobParameters = otherFlowContext.jobParameters;
    }

    /**
     * @param name Name des Attributs
     * @return Objekt, das unter diesem Name abgelegt wurde.
     */
    public synchronized Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Setzt ein Attribut im {@link FlowContext}
     *
     * @param name  Name des Attributs.
     * @param value Wert des Attributs.
     */
    public synchronized void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Gibt den globalen Kontext als Map zurück.
     *
     * @return Kopie des Kontexts als Map.
     */
    public synchronized Map<String, Object> asMap() {
        return new HashMap<String, Object>(attributes);
    }

    public synchronized JobExecution getJobExecution() {
        return jobExecution;
    }

    public synchronized List<JobParameter> getJobParameters() {
        return jobParameters;
    }

    /**
     * Setzt den Flag, dass nur noch dieser Job abgebrochen wird.
     */
    public synchronized void setStopJobOnly() {
        this.isStopJobOnly = true;
    }

    public synchronized boolean isStopJobOnly() {
        return isStopJobOnly;
    }

    @Override
    public String getProgressText() {
        return progressText;
    }

    public void setProgressText(String progressText) {
        this.progressText = progressText;
        log.debug("ProgressText set: " + progressText);
        
    }

    /**
     * Setzt den ProgressText zurück.
     */
	public void resetProgressText() {
		this.progressText = "";
	}
}
