/*
 * Persistence contract for job parameters: listing by job id, insert under a job id, update, and
 * deletion.
 */
package de.garrinor.xmljobs.job.repositories;

import de.garrinor.xmljobs.job.domain.JobParameter;

import java.util.List;

public interface JobParameterRepository {
	List<JobParameter> listByJob(String jobId);
	JobParameter insert(JobParameter jobParameter, String jobId);
	JobParameter update(JobParameter jobParameter);
	void delete(JobParameter jobParameter);
}
