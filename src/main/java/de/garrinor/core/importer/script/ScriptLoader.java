package de.garrinor.core.importer.script;

import de.garrinor.domain.FileResource;

/**
 * <p>
 * Helper interface for enabling the application to be stepwise
 * extendeble by adding scirpts to the system.
 * </p>
 */
@Deprecated
public interface ScriptLoader {

    /**
     * Creates a class from the passed resource. The resource could for example
     * represent an script.
     * 
     * @param <T> Type of the desired return class. Could be a interface for example.
     * @param fileResource representation of the script. Can never be <code>null</code>, otherwise
     *        a nullpointer exception occurred.
     * @param scriptClass Type of the return class of the script. Could be a interface 
     *        or abastract class. Can never be <code>null</code>, otherwise
     *        a nullpointer exception occurred.
     * @return Parsed class object. 
     */
    <T> T loadScript(FileResource fileResource, Class<T> scriptClass);
    
}
