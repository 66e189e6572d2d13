/*
 * Streams the result of an XML export through a pipe so that a later step can read it while it is
 * still being written. execute merges default and call parameters and connects a PipedOutputStream
 * to a PipedInputStream. It then submits a task that runs XMLExporterService.exportAdvanced into
 * the output end with the configured definition, encoding and pretty-print flag. The input end and
 * the task's future are returned together; an exception thrown by the export is reported through
 * the future, not by execute.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.core.exporter.XMLExporterService;
import de.garrinor.domain.data.xml.XMLExportDefinition;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs the XML export in the executor into a pipe and returns the pipe's reading end at once.
 */
public class XmlExportAction {

    private Map<String, Object> defaultMappingStatementParams;

    private XMLExporterService xmlExporterService;

    private XMLExportDefinition xmlExportDefinition;

    private ExecutorService executerService;

    private String outputEncoding;

    private Boolean prettyPrintXml;

    /**
     * The call's parameters override default parameters of the same name.
     */
    public AsyncActionResult<InputStream> execute(Map<String, Object> parameter) {
        // The defaults are copied first and the call's map is put over them; for example, defaults
        // {A=1, B=2} with call {B=3} give {A=1, B=3}. defaultMappingStatementParams must be set
        // before execute.
        final Map<String, Object> params = new HashMap<String, Object>(defaultMappingStatementParams);
        params.putAll(parameter);
        try {
            final PipedOutputStream out = new PipedOutputStream();
            PipedInputStream in = new PipedInputStream(out);
            Future<Void> future = executerService.submit(() -> {
                // Closing the output end when the export finishes or fails ends the reader's
                // stream.
                try (PipedOutputStream o = out) {
                    xmlExporterService.exportAdvanced(o, xmlExportDefinition, params, outputEncoding, prettyPrintXml);
                }
                return null;
            });
            return new AsyncActionResult<InputStream>(in, future);
        } catch (IOException e) {
            throw new XmlJobsException(e);
        }
    }

    public void setDefaultMappingStatementParams(Map<String, Object> defaultMappingStatementParams) {
        this.defaultMappingStatementParams = defaultMappingStatementParams;
    }

    public void setXmlExporterService(XMLExporterService xmlExporterService) {
        this.xmlExporterService = xmlExporterService;
    }

    public void setXmlExportDefinition(XMLExportDefinition xmlExportDefinition) {
        this.xmlExportDefinition = xmlExportDefinition;
    }

    public void setExecuterService(ExecutorService executerService) {
        this.executerService = executerService;
    }

    public void setOutputEncoding(String outputEncoding) {
        this.outputEncoding = outputEncoding;
    }

    public void setPrettyPrintXml(Boolean prettyPrintXml) {
        this.prettyPrintXml = prettyPrintXml;
    }
}
