/*
 * Contract for writing an XML export built from an XMLExportDefinition into a caller's stream,
 * with a variant that also chooses encoding and pretty printing, and a call that empties any
 * fragment cache.
 */
package de.garrinor.core.exporter;

import de.garrinor.domain.data.xml.XMLExportDefinition;

import java.io.OutputStream;
import java.util.Map;

public interface XMLExporterService {
	
	public OutputStream export(OutputStream outputStream, final XMLExportDefinition exportDefinition, final Map<String,Object> params);
	public OutputStream exportAdvanced(OutputStream outputStream, final XMLExportDefinition exportDefinition, final Map<String,Object> params, String encoding, Boolean prettyPrint);
	public void clearCache();

}
