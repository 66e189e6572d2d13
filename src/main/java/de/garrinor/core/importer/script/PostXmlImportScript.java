package de.garrinor.core.importer.script;

import java.io.OutputStream;

/**
 * <p>
 * A simple abstraction for scripting uploads on server side,
 * for example in Groovy.
 * The script can be a Groovy-script for example.
 * </p>
 */
public interface PostXmlImportScript {

    /**
     * Executes the script.
     * 
     * @param postScriptParameter a parameter container (Transfer Object) with informations,
     *        which are passed to the script
     * @param responseOutputStream an output stream for additional information as text or XML
     *        to return to the caling user or system.
     */
    void execute(PostScriptParameter postScriptParameter, OutputStream responseOutputStream);
    
}
