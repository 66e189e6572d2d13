/*
 * Persistence contract for job execution history entries, covering lookup by entry id, listing or
 * text search per job with a result limit, insert, and deletion.
 */
package de.garrinor.xmljobs.job.repositories;

import de.garrinor.xmljobs.job.domain.JobExecutionHistoryEntry;

import java.util.List;

public interface JobExecutionHistoryEntryRepository {
	JobExecutionHistoryEntry findById(String entryId);
	List<JobExecutionHistoryEntry> listByJob(String jobId, boolean withDetails, int limit);
	List<JobExecutionHistoryEntry> searchForEntries(String jobId, String searchText, int limit);
	void insert(JobExecutionHistoryEntry entry);
	void delete(JobExecutionHistoryEntry entry);
	void deleteByJobId(String jobId);
}
