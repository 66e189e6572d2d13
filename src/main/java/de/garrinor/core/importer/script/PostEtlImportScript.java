package de.garrinor.core.importer.script;

import java.io.OutputStream;

/**
 * <p>
 * A simple abstraction for scripting ETL imports on server side,
 * for example in Groovy.
 * The script can be a Groovy-script for example.
 * </p>
 *
 */
public interface PostEtlImportScript {

    /**
     * Executes the script and/or ETL echsnage code.
     *
     * @param postEtlImportParameter a parameter container (Transfer Object) with informations,
     *        which are passed to the script
     * @param responseOutputStream an output stream for additional information as text or XML
     *        to return to the caling user or system.
     */
    void execute(PostEtlImportParameter postEtlImportParameter, OutputStream responseOutputStream);

}
