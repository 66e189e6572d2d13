// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.plugins;

/**
 * A folder searched for plugins.
 */
public class PluginFolder {

	private final String folder;

	public PluginFolder(String folder, boolean pluginXmlFolder, boolean pluginAnnotationsFolder, boolean searchLibDir) {
		this.folder = folder;
	}
}
