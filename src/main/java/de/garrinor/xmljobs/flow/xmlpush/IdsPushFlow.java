/*
 * Processes one batch of query rows taken from the flow context and pushes them out as XML. The
 * rows are first added to the job's item and block counters. The XML export then yields an input
 * stream, which an optional writer action may replace with its own output. That stream goes to the
 * file push when fileAction is set, otherwise to the SOAP push. The pending async results are
 * awaited, and a Groovy action then gets the outcome. In every case the finally block cancels both
 * async results and closes their streams.
 */
package de.garrinor.xmljobs.flow.xmlpush;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.action.AsyncActionResult;
import de.garrinor.xmljobs.flow.action.FilePushAction;
import de.garrinor.xmljobs.flow.action.GroovyAction;
import de.garrinor.xmljobs.flow.action.SoapPushAction;
import de.garrinor.xmljobs.flow.action.WriterAction;
import de.garrinor.xmljobs.flow.action.XmlExportAction;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.xml.transform.StringResult;

public class IdsPushFlow implements XmlFlow {

	private static final Logger log = LoggerFactory.getLogger(IdsPushFlow.class);

	private static final String PARAMETER_JOB_STATUS = "jobStatus";

	private static final String PARAMETER_JOB_PARAMETERS = "jobParameters";

	private static final String PARAMETER_EXPORT_INPUTSTREAM = "xmlExportInputStream";

	private static final String PARAMETER_OUTPUT_FILE = "outputFile";

	private static final String PARAMETER_RESPONSE = "response";

	private static final String PARAMETER_DATA_SOURCE = "dataSource";

	private static final String PARAMETER_QUERY_RESULT = "queryResult";

	private static final String PARAMATER_JOB_FLOW_CONTEXT = "flowContext";

	/**
	 * Bound passed to each waitForCompletion call; its unit is whatever AsyncActionResult uses.
	 */
	private static final long TIMEOUT = 1000;

	/**
	 * When both push actions are set, fileAction wins and soapAction is never called; at least one
	 * of the two must be set.
	 */
	private FilePushAction fileAction;

	private SoapPushAction soapAction;

	private XmlExportAction xmlExportAction;

	private WriterAction writerAction;

	/**
	 * Called on the file path and, on the SOAP path, only when the push returned a result.
	 */
	private GroovyAction groovyAction;

	/**
	 * Only passed into parameter maps for the script and the SOAP action; this class issues no SQL
	 * itself.
	 */
	private DataSource dataSource;
	

	@Override
	public void execute(FlowContext flowContext) {
		// The rows must already be stored in the context under "queryResult"; the count and log
		// calls below need a non-null list.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> queryResult = (List<Map<String, Object>>) flowContext.getAttribute(PARAMETER_QUERY_RESULT);
		if (log.isDebugEnabled()) {
			log.debug(String.format("Verarbeite %d Zeilen", queryResult.size()));
			log.debug(String.format("Verarbeitet Zeilen = %s", queryResult));
		}
		// Checked before the counters are touched, so a misconfigured flow adds no items.
		if (fileAction == null && soapAction == null) {
			throw new IllegalStateException("Weder fileAction noch soapAction ist definiert.");
		}
		AsyncActionResult<InputStream> xmlExportActionResponse = null;
		AsyncActionResult<InputStream> writerActionResponse = null;

		JobExecution jobExecution = flowContext.getJobExecution();
		// The counters grow before any push, so a batch that later fails is still counted;
		// XmlPushFlow resets the block count after each query action.
		jobExecution.addItems(queryResult.size());
		jobExecution.addBlockItems(queryResult.size());
		try {
			// XML Export

			Map<String, Object> exportParameter = new HashMap<String, Object>();
			exportParameter.put(PARAMETER_QUERY_RESULT, queryResult);
			// Each action gets its own JobExecution built from the current one, not the shared
			// instance.
			exportParameter.put(PARAMETER_JOB_STATUS, new JobExecution(jobExecution));
			exportParameter.put(PARAMETER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
			xmlExportActionResponse = xmlExportAction.execute(exportParameter);
			// The stream is taken right away; completion of the export is only awaited after the
			// push has read it.
			InputStream in = xmlExportActionResponse.get();

			// Writer

			if (writerAction != null) {
				// The export stream becomes the writer's input, and in is switched to the writer's
				// output, so the push reads the transformed data.
				Map<String, Object> writerParameter = new HashMap<String, Object>();
				writerParameter.put(PARAMETER_QUERY_RESULT, queryResult);
				writerParameter.put(PARAMETER_JOB_STATUS, new JobExecution(jobExecution));
				writerParameter.put(PARAMETER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
				writerParameter.put(PARAMETER_EXPORT_INPUTSTREAM, xmlExportActionResponse.get());
				writerActionResponse = writerAction.execute(writerParameter, flowContext);
				in = writerActionResponse.get();
			}

			if (fileAction != null) {
				// FilePush
				Map<String, Object> fileParameter = new HashMap<String, Object>();
				fileParameter.put(PARAMETER_QUERY_RESULT, queryResult);
				fileParameter.put(PARAMETER_JOB_STATUS, new JobExecution(jobExecution));
				fileParameter.put(PARAMETER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
				// The file push reads the stream and returns the written file, which is handed to
				// the script below.
				File file = fileAction.execute(in, fileParameter);
				// wait for exports
				if (writerActionResponse != null) {
					// Awaited only after the push has consumed the stream, each bounded by
					// TIMEOUT.
					writerActionResponse.waitForCompletion(TIMEOUT);
				}
				xmlExportActionResponse.waitForCompletion(TIMEOUT);

				Map<String, Object> scriptParameter = new HashMap<String, Object>();
				scriptParameter.put(PARAMETER_OUTPUT_FILE, file);
				scriptParameter.put(PARAMETER_DATA_SOURCE, dataSource);
				scriptParameter.put(PARAMETER_QUERY_RESULT, queryResult);
				scriptParameter.put(PARAMETER_JOB_STATUS, new JobExecution(jobExecution));
				scriptParameter.put(PARAMETER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
				scriptParameter.put(PARAMATER_JOB_FLOW_CONTEXT, flowContext);
				groovyAction.execute(scriptParameter);
				log.info(String.format("%d Zeilen erfolgreich verarbeitet. Bisher %d Zeilen verarbeitet", queryResult.size(), jobExecution
						.getItems()));
			} else {
				// SoapPush

				Map<String, Object> onExceptionParameter = new HashMap<String, Object>();
				// The SOAP action gets only the data source and rows for its error handling, not
				// the job status or parameters.
				onExceptionParameter.put(PARAMETER_DATA_SOURCE, dataSource);
				onExceptionParameter.put(PARAMETER_QUERY_RESULT, queryResult);
				StringResult result = soapAction.execute(in, flowContext, onExceptionParameter);
				// wait for exports
				if (writerActionResponse != null) {
					writerActionResponse.waitForCompletion(TIMEOUT);
				}
				xmlExportActionResponse.waitForCompletion(TIMEOUT);
				// A null SOAP result counts as a failed batch: a warning is logged, the script is
				// skipped and no exception is thrown.
				if (result != null) {
					Map<String, Object> scriptParameter = new HashMap<String, Object>();
					scriptParameter.put(PARAMETER_RESPONSE, result.toString());
					scriptParameter.put(PARAMETER_DATA_SOURCE, dataSource);
					scriptParameter.put(PARAMETER_QUERY_RESULT, queryResult);
					scriptParameter.put(PARAMETER_JOB_STATUS, new JobExecution(jobExecution));
					scriptParameter.put(PARAMETER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
					scriptParameter.put(PARAMATER_JOB_FLOW_CONTEXT, flowContext);
					groovyAction.execute(scriptParameter);
					log.info(String.format("%d Zeilen erfolgreich verarbeitet. Bisher %d Zeilen verarbeitet", queryResult.size(),
							jobExecution.getItems()));
				} else {
					log.warn(String.format("Fehler bei der Verarbeitung von %d Zeilen. Bisher %d Zeilen verarbeitet", queryResult.size(),
							jobExecution.getItems()));
				}
			}
		} catch (Exception e) {
			// Any failure, including one from an action or a wait, is logged and rethrown as
			// XmlJobsException, so the caller's error handling runs.
			log.error("Fehler bei der Ausführung des Flows.", e);
			throw new XmlJobsException(e);
		} finally {
			// Runs on success too: both async results are cancelled and their streams closed, and
			// closeQuietly swallows close errors.
			if (xmlExportActionResponse != null) {
				xmlExportActionResponse.cancel();
				IOUtils.closeQuietly(xmlExportActionResponse.get());
			}
			if (writerActionResponse != null) {
				writerActionResponse.cancel();
				IOUtils.closeQuietly(writerActionResponse.get());
			}
		}
	}

	public void setFileAction(FilePushAction fileAction) {
		this.fileAction = fileAction;
	}

	public void setSoapAction(SoapPushAction soapAction) {
		this.soapAction = soapAction;
	}

	public void setXmlExportAction(XmlExportAction xmlExportAction) {
		this.xmlExportAction = xmlExportAction;
	}

	public void setGroovyAction(GroovyAction groovyAction) {
		this.groovyAction = groovyAction;
	}

	public void setWriterAction(WriterAction writerAction) {
		this.writerAction = writerAction;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}	
}
