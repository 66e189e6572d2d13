package de.garrinor.groovy;

import de.garrinor.domain.FileResource;

/**
 * Compiles a script resource and returns a new instance of its class, typed as scriptClass.
 */
public interface ScriptCompiler {

	/**
	 * Compiliert ein Script und gibt es in der gewünschten Klasse zurück.
	 * 
	 * @param fileResource
	 * @param scriptClass
	 * @return
	 */
	public <T> T loadScript(FileResource fileResource, Class<T> scriptClass);

}
