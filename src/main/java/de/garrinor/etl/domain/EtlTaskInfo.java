/*
 * Mutable record of one ETL task: its job definition, a status text, an execution id and a start
 * time.
 */
package de.garrinor.etl.domain;

import org.joda.time.DateTime;

public class EtlTaskInfo {
	
	private EtlJobDefinition etlJobDefinition;
	private String status;
	private String executionId;
	private DateTime startTime;
	
	public EtlTaskInfo(EtlJobDefinition etlJobDefinition, String status,
			String executionId) {
		super();
		this.etlJobDefinition = etlJobDefinition;
		this.status = status;
		this.executionId = executionId;
		// The start time is the moment of construction in the default time zone; setStartTime can
		// overwrite it later.
		this.startTime = new DateTime();
	}
	
	public EtlJobDefinition getEtlJobDefinition() {
		return etlJobDefinition;
	}
	public void setEtlJobDefinition(EtlJobDefinition etlJobDefinition) {
		this.etlJobDefinition = etlJobDefinition;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getExecutionId() {
		return executionId;
	}
	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

	
}
