/*
 * Describes an ETL job to run by context, identifier and version, with a parameter map that the
 * constructor fills with the JNDI data source name under JNDI_DATASOURCE_NAME.
 */
package de.garrinor.etl;

import java.util.HashMap;
import java.util.Map;

public class EtlJobToRun {
	
	public static final String JOB_CLASS_ID = "BSS_JOB_CLASS_ID";
	public static final String JOB_INSTANCE_ID = "BSS_JOB_INSTANCE_ID";
	public static final String JOB_NAME = "BSS_JOB_NAME";
	public static final String JNDI_DATASOURCE_NAME = "JNDI_DATASOURCE_NAME";
	
	private final String context;
	private final String identifier;
	private final String version;
	private final Map<String, String> parameters;
	
	public EtlJobToRun(String context,String identifier,String version,String  jndiDatasourceName,Map<String, String> parameters){
		this.context = context;
		this.identifier = identifier;
		this.version = version;
		// A given map is used as is, not copied, so the caller's map gains the entry and
		// getParameters returns that same live map; null yields a new empty HashMap.
		if(parameters!=null){
			this.parameters = parameters;
		}else{
			this.parameters = new HashMap<String, String>();
		}
		// Overwrites any value the caller already put under this key.
		this.parameters.put(JNDI_DATASOURCE_NAME, jndiDatasourceName);
	}

	public String getContext() {
		return context;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getVersion() {
		return version;
	}
	
	
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	@Override
	public String toString() {
		// Parameters are left out of this text.
		return "context: " + context + ", identifier: " + identifier + ", version:" + version;
	}
	

}
