// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plugin folders added to it.
 */
public class JobEntryPluginType {

	private static final JobEntryPluginType INSTANCE = new JobEntryPluginType();

	private final List<PluginFolder> pluginFolders = new ArrayList<>();

	public static JobEntryPluginType getInstance() {
		return INSTANCE;
	}

	public List<PluginFolder> getPluginFolders() {
		return pluginFolders;
	}
}
