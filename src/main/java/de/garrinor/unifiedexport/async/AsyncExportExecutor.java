/*
 * Declares a single asynchronous export call that takes an availability token, export parameters
 * and an export definition, and returns a future Boolean.
 */
package de.garrinor.unifiedexport.async;

import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.domain.token.ResourceAvailabilityToken;

import java.util.Map;
import java.util.concurrent.Future;

public interface AsyncExportExecutor {
    public Future<Boolean> executeExportAsync(ResourceAvailabilityToken token, Map<String, Object> exportParams, XMLExportDefinition def);
}
