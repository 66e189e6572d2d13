package de.garrinor.etl;

import de.garrinor.etl.domain.EtlTaskInfo;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.logging.LogLevel;

public interface EtlService {
	
	public abstract Result executeEtlJob(String etlJobDefinitionId,Map<String,String> params, String bssJobId) throws EtlExecutionException;

	/**
	 * Overload that finds the job definition by its context, identifier and version instead of its id.
	 */
	public abstract Result executeEtlJob(String context,String identifier,String version,Map<String,String> params, String bssJobId) throws EtlExecutionException;

    public abstract List<EtlTaskInfo> listActiveTasks();

    public abstract Boolean stopTaskUsingBssJobId(String bssJobId);

    public abstract void setLogLevelForJob(String etlJobDefinitionId, LogLevel level);
	
	/**
	 * Stops the task with the given execution id, whereas stopTaskUsingBssJobId targets a single BSS job id.
	 */
	public abstract Boolean stopActiveTasks(String executionId);

    public abstract void clearLogLevels();
}
