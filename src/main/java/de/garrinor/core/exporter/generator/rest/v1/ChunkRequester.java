/*
 * Fetches one page of query results for a fragment, with paging given as a chunk index and a chunk
 * size.
 */
package de.garrinor.core.exporter.generator.rest.v1;

import de.garrinor.domain.data.xml.exporter.Fragment;

import java.io.InputStream;
import java.util.Map;

public interface ChunkRequester {
	InputStream requestChunk(Fragment fragment, Map<String, Object> evaluatedReferenceParameters, 
			Map<String, Object> globalScriptParams, String entityName, int chunkindex,int chunksize);
	
}
