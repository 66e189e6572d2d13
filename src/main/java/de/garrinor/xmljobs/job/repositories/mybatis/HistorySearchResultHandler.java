/*
 * Works as a MyBatis result handler that filters history rows in Java with a case-insensitive
 * substring match over several fields. Matching rows are collected into a list supplied by the
 * caller. MyBatis is told to stop fetching as soon as the number of matches reaches the limit.
 */
package de.garrinor.xmljobs.job.repositories.mybatis;

import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;

public class HistorySearchResultHandler implements ResultHandler<JobExecutionHistoryEntry> {

	private List<JobExecutionHistoryEntry> result;
	private String searchText;
	private int count;
	private int limit;

	public HistorySearchResultHandler(List<JobExecutionHistoryEntry> result, String searchText, int limit) {
		super();
		this.result = result;
		this.searchText = searchText;
		this.limit = limit;
	}

	/**
	 * The limit check runs after every row, whether it matched or not; with a limit of 5, the
	 * fifth match stops the fetch.
	 */
	public void handleResult(ResultContext<? extends JobExecutionHistoryEntry> resultContext) {
		JobExecutionHistoryEntry entry = resultContext.getResultObject();
		if (acceptResult(entry, searchText)) {
			result.add(entry);
			count++;
		}
		if (count == limit) {
			resultContext.stop();
		}
	}

	/**
	 * True when searchText occurs, ignoring case, in any non-null field: the start or finish time
	 * formatted as dd.MM.yyyy HH:mm:ss, the error, the formatted index, the id, the localised
	 * status, or the parameter JSON. A null searchText matches nothing.
	 */
	protected boolean acceptResult(JobExecutionHistoryEntry entry, String searchText) {
		return (entry.getStarted() != null && StringUtils.containsIgnoreCase(entry.getStarted().toString("dd.MM.yyyy HH:mm:ss"), searchText)) ||
				(entry.getFinished() != null && StringUtils.containsIgnoreCase(entry.getFinished().toString("dd.MM.yyyy HH:mm:ss"), searchText)) ||
				(entry.getError() != null && StringUtils.containsIgnoreCase(entry.getError(), searchText)) ||
				(entry.getExecutionIndexFormatted() != null && StringUtils.containsIgnoreCase(entry.getExecutionIndexFormatted(), searchText)) ||
				(entry.getId() != null && StringUtils.containsIgnoreCase(entry.getId(), searchText)) ||
				(entry.getStatus() != null && StringUtils.containsIgnoreCase(entry.getLocalisedStatus(), searchText)) ||
				(entry.getJobParamsJson() != null && StringUtils.containsIgnoreCase(entry.getJobParamsJson(), searchText));
	}

}
