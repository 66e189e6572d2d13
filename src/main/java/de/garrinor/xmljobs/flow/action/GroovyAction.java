/*
 * Compiles a Groovy script once at configuration time and runs it with a caller-supplied map as
 * its variables. setGroovyShell must be called before setScriptContent because parsing uses the
 * shell.
 */
package de.garrinor.xmljobs.flow.action;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Führt ein Groovy-Script aus.
 */
public class GroovyAction {

    private static final Logger log = LoggerFactory.getLogger(GroovyAction.class);

    private GroovyShell groovyShell;

    private Script script;

    public void execute(Map<String, Object> parameter) {
        Binding binding = new Binding(parameter);
        for (Map.Entry<String, Object> entry : parameter.entrySet()) {
            binding.setProperty(entry.getKey(), entry.getValue());
        }
        // The binding is attached to the single reused Script only for this run and detached
        // afterwards. If the script throws, the binding stays attached until the next call
        // replaces it.
        this.script.setBinding(binding);
        log.debug("Execute GroovyScript");
        if (log.isTraceEnabled()) {
            log.trace(String.format("Execute GroovyScript with Parameter %s.", parameter.toString()));
        }
        this.script.run();
        this.script.setBinding(null);
    }

    public void setGroovyShell(GroovyShell groovyShell) {
        this.groovyShell = groovyShell;
    }

    public void setScriptContent(String scriptContent) {
        try {
            // Compilation happens here, so a script that does not compile fails when it is
            // configured rather than when it runs.
            this.script = this.groovyShell.parse(new String(scriptContent.getBytes("UTF-8"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            new AssertionError("Encoding as UTF-8 failed.");
        }
    }
}
