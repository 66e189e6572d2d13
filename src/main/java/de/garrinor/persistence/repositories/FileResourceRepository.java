/*
 * Lookup contract for FileResource objects by id, by context and name, or by a path relative to
 * another file, plus cache clearing.
 */
package de.garrinor.persistence.repositories;

import de.garrinor.domain.FileResource;

public interface FileResourceRepository {

	public FileResource findById(String id);

	public FileResource findByName(String context, String filename);

	public FileResource findByRelativeFilename(String relativeFilename, String baseFilename, String context);

	public void clearCache();
}
