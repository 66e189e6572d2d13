/*
 * Declares the operations callers use to read, update, start, stop and queue XML jobs, along with
 * a shutdown-preparation flag that can be set and queried.
 */
package de.garrinor.xmljobs.job;

import de.garrinor.xmljobs.job.domain.XmlJob;

import java.util.List;

public interface JobService {

	String NAME = "JOBS";

	List<XmlJob> getAllJobs();
	
	XmlJob getJob(final String jobId);
	
	XmlJob updateJob(final XmlJob job);
	
	XmlJob startJob(String jobId, List<PriorityJobParameter> jobExecutionQueueParamsList);

	XmlJob startJob(String jobId);

	boolean stopJob(String jobId);
	
	List<XmlJob> scheduleAllJobs();
	
	void clearJobQueue(String jobId);

	void prepareShutDown(Boolean prepare);

	boolean isPreparedForShutdown();
}
