/*
 * Runs an XML export in the background through Spring's @Async. The exporter writes into the
 * output stream taken from the token's stream partitioner, and the token's user is injected into
 * the export parameters. Failures are not thrown to the caller. They are logged and stored on the
 * partitioner through setExceptionState.
 */
package de.garrinor.unifiedexport.async;

import de.garrinor.core.exporter.ExportParamInjector;
import de.garrinor.core.exporter.XMLExporterService;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.domain.token.ResourceAvailabilityToken;

import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;

public class AsyncExportExecutorImpl implements AsyncExportExecutor {
    private static final Logger log = LoggerFactory.getLogger(AsyncExportExecutorImpl.class);

    /**
     * Set through the setter below. If it is missing, the call in the try block fails and the
     * catch records that failure on the partitioner like any other export error.
     */
    private XMLExporterService xmlExporterService;

    @Override
    @Async
    public Future<Boolean> executeExportAsync(ResourceAvailabilityToken token, Map<String, Object> exportParams,
                                              XMLExportDefinition def) {
        log.debug("Async Export Worker started");
        try {
            xmlExporterService.export(token.getStreamPartitioner().getOutputStream(), def,
                    ExportParamInjector.injectUserParams(token.getUser(), exportParams));
        }
        catch(Exception e) {
            log.error(e.getMessage(), e);
            // The exception is kept on the same partitioner whose output stream the export was
            // writing to.
            token.getStreamPartitioner().setExceptionState(e);
        }



        log.debug("Async Export Worker ended");
        // The future holds true even after a caught failure, so its value says only that the
        // worker finished; an error shows up only in the partitioner's exception state.
        return new AsyncResult<Boolean>(true);
    }

    public void setXmlExporterService(XMLExporterService xmlExporterService) {
        this.xmlExporterService = xmlExporterService;
    }
}
