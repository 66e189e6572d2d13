/*
 * Runs a parsed Groovy script on the executor and gives the caller a stream of what the script
 * writes. execute connects a PipedInputStream to a PipedOutputStream and binds the output end as
 * outputStream, together with the flow context and a copy of the parameters. It returns the input
 * end with the task's future. setScriptContent parses the script with the GroovyShell, so
 * setGroovyShell must be called before it.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.xmljobs.flow.FlowContext;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Runs a Groovy script in the executor that reads the export stream (binding
 * xmlExportInputStream) and writes the changed XML to the binding outputStream, a pipe whose
 * reading end is returned at once.
 */
public class WriterAction {

    private static final String PARAMETER_OUTPUT_STREAM = "outputStream";

    private static final String PARAMETER_FLOW_CONTEXT = "flowContext";

    private ExecutorService executorService;

    private GroovyShell groovyShell;

    private Script script;

    public AsyncActionResult<InputStream> execute(Map<String, Object> parameter, FlowContext flowContext) {
        try {
            final PipedOutputStream out = new PipedOutputStream();
            // Connecting here, before the task starts, lets the reading end be handed back at
            // once; reads on it block until the script writes or closes the pipe.
            PipedInputStream in = new PipedInputStream(out);
            final Map<String, Object> variables = new HashMap<String, Object>(parameter);
            variables.put(PARAMETER_OUTPUT_STREAM, out);
            variables.put(PARAMETER_FLOW_CONTEXT, flowContext);
            Future<Void> future = executorService.submit(() -> {
                // try-with-resources closes the pipe when the script ends or throws, so the reader
                // sees end of stream instead of waiting for more data.
                try (PipedOutputStream o = out) {
                    script.setBinding(new Binding(variables));
                    script.run();
                }
                return null;
            });
            return new AsyncActionResult<InputStream>(in, future);
        } catch (IOException e) {
            throw new XmlJobsException(e);
        }
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void setGroovyShell(GroovyShell groovyShell) {
        this.groovyShell = groovyShell;
    }

    public void setScriptContent(String scriptContent) {
        this.script = this.groovyShell.parse(scriptContent);
    }
}
