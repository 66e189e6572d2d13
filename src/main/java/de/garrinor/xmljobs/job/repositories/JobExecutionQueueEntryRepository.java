/*
 * Persistence contract for queued job executions per job, including listing, insert, deletion and
 * the job's last order position.
 */
package de.garrinor.xmljobs.job.repositories;

import de.garrinor.xmljobs.job.domain.JobExecutionQueueEntry;

import java.util.List;

public interface JobExecutionQueueEntryRepository {
	List<JobExecutionQueueEntry> listByJob(String jobId);
	void insert(JobExecutionQueueEntry entry);
	void delete(JobExecutionQueueEntry entry);
	Integer getLastOrderPos(String jobId);
}
