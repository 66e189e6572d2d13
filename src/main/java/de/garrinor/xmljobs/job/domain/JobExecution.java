package de.garrinor.xmljobs.job.domain;

import de.garrinor.utils.GarrinorUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Runtime state of one job run. Most accessors lock the instance so counters and status can be
 * changed from several threads; context and jobName are not synchronized.
 */
public class JobExecution {

	private String uuid;
	private String jobId;
	private DateTime started;
	private DateTime finished;
	private String context;
	private String jobName;
	private int items;
	private int blockItems;
	private Exception error;
	private JobStatus status;
	private Map<String, Object> parameter;

	public JobExecution() {
		this.uuid = GarrinorUtils.generateUuid();
		// Insertion-ordered and wrapped, so single calls on the map are thread-safe. Iterating
		// over it still needs a lock on the map itself.
		this.parameter = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
	}

	/**
	 * The copy keeps the uuid, so it identifies the same run. context and jobName are not copied
	 * and stay null.
	 */
	public JobExecution(JobExecution jobExecution) {
		this.uuid = jobExecution.uuid;
		this.jobId = jobExecution.jobId;
		this.started = jobExecution.started;
		this.finished = jobExecution.finished;
		this.items = jobExecution.items;
		this.blockItems = jobExecution.blockItems;
		this.error = jobExecution.error;
		this.status = jobExecution.status;
		// The parameter map is copied into a new synchronized map, so later puts on either
		// execution don't show up in the other. The values themselves are shared.
		final Map<String, Object> kopierteParmeter;
		synchronized (jobExecution.getParameter()) {
			kopierteParmeter = new LinkedHashMap<>(jobExecution.getParameter());
		}
		this.parameter = Collections.synchronizedMap(kopierteParmeter);
	}

	/**
	 * Returns the uuid.
	 * 
	 * @return String the uuid
	 */
	public synchronized String getUuid() {
		return uuid;
	}

	/**
	 * Returns the jobId.
	 * 
	 * @return String the jobId
	 */
	public synchronized String getJobId() {
		return jobId;
	}

	/**
	 * Sets the jobId.
	 * 
	 * @param jobId
	 *            The jobId to set
	 */
	public synchronized void setJobId(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * Returns the started.
	 * 
	 * @return DateTime the started
	 */
	public synchronized DateTime getStarted() {
		return started;
	}

	/**
	 * Sets the started.
	 * 
	 * @param started
	 *            The started to set
	 */
	public synchronized void setStarted(DateTime started) {
		this.started = started;
	}

	/**
	 * Returns the finished.
	 * 
	 * @return DateTime the finished
	 */
	public synchronized DateTime getFinished() {
		return finished;
	}

	/**
	 * Sets the finished.
	 * 
	 * @param finished
	 *            The finished to set
	 */
	public synchronized void setFinished(DateTime finished) {
		this.finished = finished;
	}

	/**
	 * Returns the context.
	 * 
	 * @return String the context
	 */
	public String getContext() {
		return context;
	}

	/**
	 * Sets the context.
	 * 
	 * @param context
	 *            The context to set
	 */
	public void setContext(String context) {
		this.context = context;
	}

	/**
	 * Returns the jobName.
	 * 
	 * @return String the jobName
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * Sets the jobName.
	 * 
	 * @param jobName
	 *            The jobName to set
	 */
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	/**
	 * Returns the items.
	 * 
	 * @return int the items
	 */
	public synchronized int getItems() {
		return items;
	}

	/**
	 * Sets the items.
	 * 
	 * @param items
	 *            The items to set
	 */
	public synchronized void setItems(int items) {
		this.items = items;
	}

	/**
	 * Synchronized read-modify-write, so concurrent callers can add counts without losing updates.
	 */
	synchronized public void addItems(int items) {
		this.items += items;
	}

	/**
	 * Returns the blockItems.
	 * 
	 * @return int the blockItems
	 */
	public synchronized int getBlockItems() {
		return blockItems;
	}

	/**
	 * Sets the blockItems.
	 * 
	 * @param blockItems
	 *            The blockItems to set
	 */
	public synchronized void setBlockItems(int blockItems) {
		this.blockItems = blockItems;
	}

	/**
	 * Synchronized for the same reason as addItems.
	 */
	synchronized public void addBlockItems(int blockItems) {
		this.blockItems += blockItems;
	}

	/**
	 * Returns the error.
	 * 
	 * @return Exception the error
	 */
	public synchronized Exception getError() {
		return error;
	}

	/**
	 * Returns the empty string when no error is set, otherwise the exception's message, which can
	 * itself be null.
	 */
	public synchronized String getErrorMessage() {
		if (error != null) {
			return error.getMessage();
		} else {
			return "";
		}
	}

	/**
	 * Sets the error.
	 * 
	 * @param error
	 *            The error to set
	 */
	public synchronized void setError(Exception error) {
		this.error = error;
	}

	/**
	 * Returns the status.
	 * 
	 * @return JobStatus the status
	 */
	public synchronized JobStatus getStatus() {
		return status;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status
	 *            The status to set
	 */
	public synchronized void setStatus(JobStatus status) {
		this.status = status;
	}

	/**
	 * Returns the parameter.
	 *
	 * Ist von Hause aus synchronized.
	 *
	 * @return Map<String, Object> the parameter
	 */
	public synchronized Map<String, Object> getParameter() {
		// Returns the live map, not a copy; changes made through it are seen by every holder of
		// this execution.
		return parameter;
	}
}
