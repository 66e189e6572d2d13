// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.repository.filerep;

/**
 * Where a file repository lives: its base directory.
 */
public class KettleFileRepositoryMeta {

	private final String id;
	private final String name;
	private final String description;
	private final String baseDirectory;

	public KettleFileRepositoryMeta(String id, String name, String description, String baseDirectory) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.baseDirectory = baseDirectory;
	}

	public String getBaseDirectory() {
		return baseDirectory;
	}
}
