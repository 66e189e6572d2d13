// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.job;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.exception.KettleException;
import org.pentaho.di.core.logging.LogLevel;
import org.pentaho.di.core.parameters.NamedParamsDefault;
import org.pentaho.di.repository.Repository;

/**
 * A run of a job with its own parameters and variables. The stand-in runs no job entries: execute
 * returns at once with the Result it was given.
 */
public class Job extends NamedParamsDefault {

	private final JobMeta jobMeta;
	private LogLevel logLevel = LogLevel.BASIC;
	private volatile boolean finished;
	private volatile boolean stopped;

	public Job(Repository repository, JobMeta jobMeta) {
		this.jobMeta = jobMeta;
	}

	public JobMeta getJobMeta() {
		return jobMeta;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public Result execute(int nr, Result result) throws KettleException {
		finished = true;
		return result;
	}

	public void waitUntilFinished() {
	}

	public int getErrors() {
		return 0;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	/**
	 * "Stopped", "Finished" or, before execute, "Waiting".
	 */
	public String getStatus() {
		return stopped ? "Stopped" : finished ? "Finished" : "Waiting";
	}

	public void stopAll() {
		stopped = true;
	}
}
