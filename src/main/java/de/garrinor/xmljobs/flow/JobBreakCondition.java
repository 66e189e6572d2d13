/*
 * Decides whether a running job must stop, either because a maximum duration since its start has
 * passed or because its processed item count has reached a limit. Both limits are stored as
 * templates with ${ } placeholders. They are resolved against the job parameters, offered under
 * the key jobParameters, every time they are needed, and an unset limit is skipped.
 */
package de.garrinor.xmljobs.flow;

import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.utils.SimpleStringTemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class JobBreakCondition {

    private static final String PARAMATER_JOB_PARAMETERS = "jobParameters";

    private String maxDuration;

    private TimeUnit maxDurationTimeUnit;

    private String maxEntriesProcessed;

    private SimpleStringTemplate simpleStringTemplate = new SimpleStringTemplate("${", "}");

    /**
     * Standard-Konstruktor.
     */
    public JobBreakCondition() {
        super();
    }

    /**
     * Evaluiert die JobBedingung.
     * @param flowContext Vorliegender Kontext mit Status und Parametern.
     * @return <code>true</code> wenn die Bedingung wahr ist, sonst <code>false</code>.
     */
    public boolean evaluate(FlowContext flowContext) {
        JobExecution jobStatus = flowContext.getJobExecution();

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));

        // Example: maxDuration 30 with MINUTES gives 1,800,000 ms, so for a job started at 10:00
        // this returns true from 10:30 onward. The template must yield a whole number, or
        // Long.valueOf throws NumberFormatException.
        if (this.maxDuration != null) {
            long maxDurationValue = this.maxDurationTimeUnit.toMillis(Long.valueOf(this.simpleStringTemplate.evaluate(this.maxDuration, parameters)));
            DateTime maxFinished = jobStatus.getStarted().plus(maxDurationValue);
            if (maxFinished.compareTo(DateTime.now()) <= 0) {
                return true;
            }
        }

        if (this.maxEntriesProcessed != null) {
            long maxEntriesProcessedValue = Long.valueOf(this.simpleStringTemplate.evaluate(this.maxEntriesProcessed, parameters));
            // Reaching the limit counts: with a limit of 100, an item count of 100 already stops
            // the job.
            if (jobStatus.getItems() >= maxEntriesProcessedValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param maxDuration        Maximale Duration.
     * @param maxDurationTimeUnit TimeUnit für maximale Duration.
     */
    public void setMaxDuration(String maxDuration, TimeUnit maxDurationTimeUnit) {
        // Value and unit are set together, so a duration never exists without its unit.
        this.maxDuration = maxDuration;
        this.maxDurationTimeUnit = maxDurationTimeUnit;
    }

    public void setMaxEntriesProcessed(String maxEntriesProcessed) {
        this.maxEntriesProcessed = maxEntriesProcessed;
    }

    /**
     * @param jobParameters Parameterliste für die Berechnung.
     * @return maximale Anzahl zu verarbeitender Einträge oder <code>null</code> wenn nicht definiert.
     */
    public Integer getMaxEntriesProcessed(List<JobParameter> jobParameters) {
        // Uses the same template as evaluate but parses it as int, so a limit beyond the int range
        // throws here even though evaluate accepts it.
        if (this.maxEntriesProcessed != null) {
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(jobParameters));
            return Integer.valueOf(this.simpleStringTemplate.evaluate(this.maxEntriesProcessed, parameters));
        }
        return null;
    }
}
