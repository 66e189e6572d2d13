/*
 * Reads FileResource records through MyBatis and sends every lookup to the same listAll statement
 * with a different parameter map. Name-based lookups split the name into a directory and a file
 * name, then pass context, path and filename upper-cased. Setting disableCache before
 * initialization turns off caching in the shared MyBatis configuration, and clearCache empties
 * every cache registered there.
 */
package de.garrinor.persistence.repositories.mybatis;

import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.support.SqlSessionDaoSupport;

public class MyBatisFileResourceRepository extends SqlSessionDaoSupport
		implements FileResourceRepository {

	private final String MAPPER_NAMESPACE = "de.garrinor.mybatis.sqlmaps.FileResourceMapper";

	private Boolean disableCache = false;

	public void setDisableCache(Boolean disableCache) {
		this.disableCache = disableCache;
	}

	@Override
	public FileResource findById(final String id) {
		FileResource resource = null;
		// A null or empty id and the id "-1" all yield null without a query, and selectOne expects
		// at most one matching row.
		if (StringUtils.isNotEmpty(id) && !StringUtils.equals(id, "-1")) {
			resource = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll",
					new HashMap<String, Object>() {

						{
							put("id", id);
						}
					});
		}
		return resource;
	}

	@Override
	public FileResource findByName(final String context, final String filename) {
		FileResource resource = null;

		if (StringUtils.isNotEmpty(context)
				&& StringUtils.isNotEmpty(filename)) {
			// getPath drops a leading prefix and the trailing separator is removed, so
			// "/scripts/lib/util.groovy" gives path "scripts/lib" and filename "util.groovy".
			final String path = FilenameUtils.normalizeNoEndSeparator(
					FilenameUtils.getPath(filename), true);

			final String fname = FilenameUtils.getName(filename);

			resource = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll",
					new HashMap<String, Object>() {

						{
							put("context", context.toUpperCase());
							// A bare filename has a blank path, so no path key is sent.
							if (StringUtils.isNotBlank(path)) {
								put("path", path.toUpperCase());
							}
							put("filename", fname.toUpperCase());
						}
					});
		}
		return resource;
	}

	@Override
	public FileResource findByRelativeFilename(final String relativeFilename,
			final String baseFilename, final String context) {
		FileResource resource = null;

		if (StringUtils.isNotEmpty(relativeFilename)
				&& StringUtils.isNotEmpty(baseFilename)
				&& StringUtils.isNotEmpty(context)) {

			String basePath = FilenameUtils.normalizeNoEndSeparator(
					FilenameUtils.getPath(baseFilename), true);
			String relPath = FilenameUtils.getPath(relativeFilename);
			final String fname = FilenameUtils.getName(relativeFilename);

			// Example: base "scripts/main.groovy" and relative "../lib/util.groovy" resolve to
			// path "lib" and filename "util.groovy".
			final String normalizedPath = StringUtils.isNotEmpty(relPath) ? FilenameUtils
					.normalizeNoEndSeparator(
							FilenameUtils.concat(basePath, relPath), true)
					: basePath;

			resource = getSqlSession().selectOne(MAPPER_NAMESPACE + ".listAll",
					new HashMap<String, Object>() {

						{
							put("context", context.toUpperCase());
							put("path", normalizedPath.toUpperCase());
							put("filename", fname.toUpperCase());
						}
					});

		}
		return resource;
	}

	@Override
	public void clearCache() {
		// All caches of the configuration are cleared, not only those of this mapper namespace.
		Configuration configuration = getSqlSession().getConfiguration();
		Collection<Cache> caches = configuration.getCaches();

        for (Cache cache : caches) {
                cache.clear();
        }
	}

	@Override
	protected void initDao() throws Exception {
		// This runs during DAO initialization, so disableCache must be set beforehand, and the
		// switch affects the whole configuration.
		if (disableCache) {
			getSqlSession().getConfiguration().setCacheEnabled(false);
		}
		super.initDao();
	}
}
