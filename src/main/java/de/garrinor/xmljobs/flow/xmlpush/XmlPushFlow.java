/*
 * Runs an XML push job in three phases against the flow context. An optional pre SQL function runs
 * first and is awaited without a time limit. Each query action then runs in list order, and the
 * block counter is reset after each one. An optional post SQL function runs last, getting an empty
 * error message on success or the failure's message before that failure is rethrown.
 */
package de.garrinor.xmljobs.flow.xmlpush;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.action.AsyncActionResult;
import de.garrinor.xmljobs.flow.action.QueryAction;
import de.garrinor.xmljobs.flow.action.SqlFunctionAction;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobExecution;
import de.garrinor.xmljobs.job.domain.JobParameter;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein einem Durchlauf der Flusses {@link XmlPushFlow} werden alle mit SQL definierten Datensätze verarbeitet.
 * 
 */
public class XmlPushFlow implements XmlFlow {

	private static final Logger log = LoggerFactory.getLogger(XmlPushFlow.class);

	private static final String PARAMATER_JOB_STATUS = "jobStatus";

	private static final String PARAMATER_JOB_PARAMETERS = "jobParameters";

	private static final String PARAMATER_ERROR_MESSAGE = "errorMessage";

	private SqlFunctionAction preSqlFunction;

	/**
	 * Set by one of the two setters, and one of them must be called before execute; each replaces
	 * any earlier list.
	 */
	private List<QueryAction> queryActions;

	private SqlFunctionAction postSqlFunction;

	public void setPreSqlFunction(SqlFunctionAction preSqlFunction) {
		this.preSqlFunction = preSqlFunction;
	}

	public void setQueryAction(QueryAction queryAction) {
		this.queryActions = new ArrayList<QueryAction>();
		this.queryActions.add(queryAction);
	}

	public void setQueryActions(List<QueryAction> queryActions) {
		// Copied, so later changes to the caller's list do not alter the actions run.
		this.queryActions = new ArrayList<QueryAction>(queryActions);
	}

	public void setPostSqlFunction(SqlFunctionAction postSqlFunction) {
		this.postSqlFunction = postSqlFunction;
	}

	@Override
	public void execute(FlowContext flowContext) throws XmlJobsException {
		JobExecution jobExecution = flowContext.getJobExecution();
		try {
			log.debug(String.format("Execute Pre SQL-Function."));
			if (this.preSqlFunction != null) {
				Map<String, Object> sqlParameter = new HashMap<String, Object>();
				sqlParameter.put(PARAMATER_JOB_STATUS, new JobExecution(jobExecution));
				sqlParameter.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
				// The pre function gets a JobExecution built from the current one, plus the job
				// parameters as a name-value map.
				AsyncActionResult<Statement> preSqlFunctionResult = this.preSqlFunction.execute(sqlParameter);
				try {
					preSqlFunctionResult.waitForCompletion();
				} catch (Exception e) {
					try {
						// Cancelling the statement is best effort; an SQLException from cancel is
						// ignored so the original failure is the one rethrown.
						preSqlFunctionResult.get().cancel();
					} catch (SQLException e1) {
						// do nothing
					}
					throw new XmlJobsException(e);
				}
			}
			for (QueryAction queryAction : this.queryActions) {
				log.debug(String.format("Execute SQL, already %d rows processed.", jobExecution.getItems()));
				queryAction.execute(flowContext);
				// Resets the per-block count that IdsPushFlow increases, so each query action
				// starts from zero.
				jobExecution.setBlockItems(0);
			}
		} catch (XmlJobsException e) {
			// post sql ausführen
			executePostSql(flowContext, jobExecution, e.getMessage());
			// Only XmlJobsException reaches this path, and post SQL runs with its message first;
			// other exception types leave execute without running post SQL.
			log.warn("Error while executing XmlPushFlow", e);
			throw e;
		}
		// post sql ausführen
		executePostSql(flowContext, jobExecution, "");
	}

	/**
	 * Used on both the error and the success path; if the post function itself fails, its
	 * XmlJobsException replaces any exception being handled.
	 */
	private void executePostSql(FlowContext flowContext, JobExecution jobExecution, String errorMessage) {
		if (this.postSqlFunction != null) {
			log.debug(String.format("Execute Post SQL-Function"));
			Map<String, Object> sqlParameter = new HashMap<String, Object>();
			sqlParameter.put(PARAMATER_JOB_STATUS, new JobExecution(jobExecution));
			sqlParameter.put(PARAMATER_JOB_PARAMETERS, JobParameter.asNameValueMap(flowContext.getJobParameters()));
			// The post function can tell success from failure by this value, an empty string when
			// every phase succeeded.
			sqlParameter.put(PARAMATER_ERROR_MESSAGE, errorMessage);
			AsyncActionResult<Statement> postSqlFunctionResult = this.postSqlFunction.execute(sqlParameter);
			try {
				postSqlFunctionResult.waitForCompletion();
			} catch (Exception exception) {
				try {
					// The Statement is cancelled on failure and a SQLException from cancel is
					// ignored, as in the pre phase.
					postSqlFunctionResult.get().cancel();
				} catch (SQLException e) {
					// do nothing
				}
				throw new XmlJobsException(exception);
			}
		}
	}

}
