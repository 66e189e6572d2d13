package de.garrinor.etl;

import de.garrinor.etl.domain.EtlTaskInfo;

import java.util.List;
import java.util.Map;

import org.pentaho.di.core.Result;
import org.pentaho.di.core.logging.LogLevel;

public interface EtlService {
	
	public abstract Result executeEtlJob(String path,Map<String,String> params, String context) throws EtlExecutionException;

	/**
	 * Overload that also takes an ETL file path and its version in addition to the path.
	 */
	public abstract Result executeEtlJob(String path,String etlFilePath,String etlFileVersion,Map<String,String> params, String context) throws EtlExecutionException;

    public abstract List<EtlTaskInfo> listActiveTasks();

    public abstract Boolean stopTaskUsingBssJobId(String bssJobId);

    public abstract void setLogLevelForJob(String bssJobId, LogLevel level);
	
	/**
	 * Stops tasks by ETL file name, whereas stopTaskUsingBssJobId targets a single BSS job id.
	 */
	public abstract Boolean stopActiveTasks(String etlFileName);

    public abstract void clearLogLevels();
}
