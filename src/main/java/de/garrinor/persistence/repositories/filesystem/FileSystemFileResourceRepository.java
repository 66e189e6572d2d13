/*
 * Loads FileResource objects straight from the local file system and reads the whole file into
 * memory on each lookup. Both finders split the given name into a directory and a file name, build
 * a File and pass it to createFileResource, which fills the resource. The context is only copied
 * into the result and plays no part in finding the file. Id lookup is unsupported and nothing is
 * cached.
 */
package de.garrinor.persistence.repositories.filesystem;

import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

public class FileSystemFileResourceRepository implements FileResourceRepository {

	@Override
	public FileResource findById(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FileResource findByName(String context, String filename) {
		FileResource resource = null;
		if (StringUtils.isNotEmpty(filename)) {
			// getFullPath keeps a leading prefix, so "/srv/a/b.groovy" gives "/srv/a". File
			// resolves a relative directory against the working directory.
			String path = FilenameUtils.normalizeNoEndSeparator(
					FilenameUtils.getFullPath(filename), true);
			String fname = FilenameUtils.getName(filename);
			try {
				resource = createFileResource(new File(path, fname), context);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return resource;
	}

	@Override
	public FileResource findByRelativeFilename(String relativeFilename,
			String baseFilename, String context) {
		FileResource resource = null;

		if (StringUtils.isNotEmpty(relativeFilename)
				&& StringUtils.isNotEmpty(baseFilename)) {

			try {
				String basePath = FilenameUtils.normalizeNoEndSeparator(
						FilenameUtils.getFullPath(baseFilename), true);
				String relPath = FilenameUtils.getPath(relativeFilename);
				String fname = FilenameUtils.getName(relativeFilename);
				// Example: base "/srv/scripts/main.groovy" and relative "lib/util.groovy" give
				// "/srv/scripts/lib" plus "util.groovy". getPath drops a leading prefix, so a
				// relative name starting with "/" still lands under the base directory.
				String normalizedPath = StringUtils.isNotEmpty(relPath) ? FilenameUtils
						.normalizeNoEndSeparator(
								FilenameUtils.concat(basePath, relPath), true)
						: basePath;

				resource = createFileResource(new File(normalizedPath, fname),
						context);

			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
		return resource;
	}

	private static FileResource createFileResource(File file, String context)
			throws IOException {
		FileResource fileResource = new FileResource();

		fileResource.setContext(context);
		fileResource.setTitle(file.getName());
		fileResource.setPath(FilenameUtils.normalizeNoEndSeparator(
				FilenameUtils.getFullPath(file.getAbsolutePath()), true));
		fileResource.setFilename(file.getName());
		// The hash comes from File.hashCode, which depends on the path and not on the file
		// contents.
		fileResource.setHash(String.valueOf(file.hashCode()));
		fileResource.setLastChange(new DateTime(file.lastModified()));
		fileResource.setMimeType(null);
		fileResource.setContent(FileUtils.readFileToByteArray(file));
		fileResource.setSvnInfo(null);
		return fileResource;
	}

	@Override
	public void clearCache() {
		// Wird nicht gecached. Also mache hier nichts.
	}
}
