// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.repository.filerep;

/**
 * Where a file repository lives: its base directory.
 */
public class KettleFileRepositoryMeta {

	private final String baseDirectory;

	public KettleFileRepositoryMeta(String id, String name, String description, String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}
}
