/*
 * Lists the files in a folder that match a wildcard, sorts them, waits one quiet period if any
 * were found, and runs the sub-flow once per file. Each run sees the current File under the file
 * attribute of the same shared FlowContext. A break condition or thread interrupt, checked before
 * every file, ends the loop with CancelException.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.JobBreakCondition;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.domain.CancelException;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.utils.SimpleStringTemplate;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action, mit der Dateien aus einem Verzeichnis abgefragt werden.
 */
public class FolderQueryAction {

    private static final Logger log = LoggerFactory.getLogger(FolderQueryAction.class);

    private static final String PARAMATER_JOB_PARAMETERS = "jobParameters";

    private static final String PARAMATER_JOB_STATUS = "jobStatus";

    public static final String ATTRIBUTE_FILE = "file";

    private XmlFlow subFlow;

    private JobBreakCondition breakCondition;

    private static SimpleStringTemplate stringTemplate = new SimpleStringTemplate("${", "}");

    /**
     * Führt die Action aus.
     *
     * @param folderScript      Template für das zu durchsuchende Verzeichnis.
     * @param wildCardScript    Template für den Dateinamen-Filter.
     * @param quietPeriodScript Template für die Wartezeit in Millisekunden.
     * @param flowContext       Aktueller Flow-Kontext.
     */
    public void execute(String folderScript, String wildCardScript, String quietPeriodScript, FlowContext flowContext) {
        // Folder, wildcard and quiet period are all templates. They are resolved with a new
        // JobExecution built from the current one under jobStatus and the parameter map under
        // jobParameters.
        String wildCard = executeScript(wildCardScript, flowContext);
        String folder = executeScript(folderScript, flowContext);

        // A result that is not a number leaves the quiet period at 0, so no wait happens.
        long quietPeriod = 0;
        try {
        	 quietPeriod = Long.valueOf(executeScript(quietPeriodScript, flowContext));
        } catch(NumberFormatException e) {
        }
        
        File[] listFiles = new File(folder).listFiles((FileFilter) new WildcardFileFilter(wildCard));
        // listFiles returns null when the path does not denote a directory or an I/O error occurs.
        if (listFiles == null) {
            throw new XmlJobsException(String.format("Verzeichnis '%s' kann nicht gelesen werden.", folder));
        }
        
        // Sorting by path name makes the order fixed. It is lexicographic, so report10 comes
        // before report2.
        Arrays.sort(listFiles);
        
        // No sleep when nothing matched.
        if(listFiles.length > 0) {
        	waitQuietPeriod(quietPeriod);
        }
        
        // The checks come before each file, so a limit reached during one sub-flow run stops the
        // next run from starting.
        for (File file : listFiles) {
            if (this.breakCondition != null) {
                if (this.breakCondition.evaluate(flowContext)) {
                    log.info(String.format("Abbruch wegen Abbruchbedingung."));
                    throw new CancelException();
                }
            }
            
            if (Thread.currentThread().isInterrupted()) {
                log.info(String.format("Abbruch wegen unterbrochenem Thread."));
                throw new CancelException();
            }
            
            flowContext.setAttribute(ATTRIBUTE_FILE, file);

            this.subFlow.execute(flowContext);
        }

        // Cleared only after every file has run; on an exception the attribute still holds the
        // last file.
        flowContext.setAttribute(ATTRIBUTE_FILE, null);
    }

	/**
	 * An interrupt during the sleep surfaces as XmlJobsException, not CancelException, and the
	 * caught exception clears the interrupt flag.
	 */
	void waitQuietPeriod(long timeToWait) {
		try {
			Thread.sleep(timeToWait);
		} catch (InterruptedException e) {
			throw new XmlJobsException(e);
		}
	}

    private String executeScript(String script, FlowContext flowContext) {
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put(PARAMATER_JOB_STATUS, new JobExecution(flowContext.getJobExecution()));
        parameter.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));

        return stringTemplate.evaluate(script, parameter);
    }

    public void setSubFlow(XmlFlow subFlow) {
        this.subFlow = subFlow;
    }

    public void setBreakCondition(JobBreakCondition breakCondition) {
        this.breakCondition = breakCondition;
    }
}
