/*
 * EtlJobToRun whose JNDI data source name is fixed to KettleIP1DataSource, so callers pass only
 * context, identifier, version and parameters.
 */
package de.garrinor.etl;

import java.util.Map;

public class EtlJobToRunWithIp1DataSource extends EtlJobToRun {
	
	public static final String IP1_JNDI_DATASOURCE_NAME = "KettleIP1DataSource";

	public EtlJobToRunWithIp1DataSource(String context, String identifier,
			String version, Map<String, String> parameters) {
		super(context, identifier, version, EtlJobToRunWithIp1DataSource.IP1_JNDI_DATASOURCE_NAME, parameters);
	}

}
