/*
 * Stores string-keyed byte-array values in the CACHE_ENTRIES table through Spring's JdbcTemplate,
 * acting as Ehcache's loader-writer so entries live in a database. The constructor reads the JDBC
 * driver name and creates the table only when it is H2; for any other driver the table must
 * already exist. The bulk methods loop over the single-key methods, so each key costs its own
 * statement. clear removes all rows.
 */
package de.garrinor.core.exporter.cache;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.ehcache.spi.loaderwriter.BulkCacheLoadingException;
import org.ehcache.spi.loaderwriter.BulkCacheWritingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class H2CacheLoaderWriter implements ClearableCacheLoaderWriter<String, byte[]> {

	private static final Logger log = LoggerFactory.getLogger(H2CacheLoaderWriter.class);
	/**
	 * E_KEY is the primary key and holds at most 200 characters, so a table created here keeps at
	 * most one row per key; UPDATED holds the time of the last write.
	 */
	private final String createCacheTableSql = "CREATE TABLE IF NOT EXISTS CACHE_ENTRIES ( E_KEY VARCHAR(200), UPDATED TIMESTAMP, E_VALUE BLOB, PRIMARY KEY ( E_KEY ) );";
	private JdbcTemplate jdbcTemplate;

	public H2CacheLoaderWriter(DataSource ds) {
		String driverName = getDriverName(ds);
		this.jdbcTemplate = new JdbcTemplate(ds);
		// The comparison ignores case; if reading the metadata failed, getDriverName returned an
		// empty string, so this branch is skipped and the warning is logged instead.
		if (StringUtils.equalsIgnoreCase(getDriverName(ds), "H2 JDBC Driver")) {
			log.info("H2 DB as cache detected, creating cache table if not present...");
			jdbcTemplate.execute(createCacheTableSql);
		}
		else {
			log.warn("Custom driver detected {}, cache table (CACHE_ENTRIES) has to be created manually!",
					driverName);
		}
	}


	/**
	 * Opens a connection only to read its metadata, and try-with-resources closes it again; an
	 * SQLException is logged and yields an empty string instead of propagating.
	 */
	private String getDriverName(DataSource ds) {
		String result = "";
		try (Connection connection = ds.getConnection()) {
			result = connection.getMetaData().getDriverName();
		}
		catch (SQLException e) {
			log.error("Error getting driver name.", e);
		}
		return result;
	}


	/* --------------------- START Interface methods CacheLoaderWriter ---------------------- */
	@Override
	public byte[] load(String key) throws Exception {
		log.debug("Searching for key {} in cache db", key);
		// queryForList returns an empty list when no row matches, and only the first element is
		// used.
		List<byte[]> result = jdbcTemplate
				.queryForList("SELECT E_VALUE FROM CACHE_ENTRIES WHERE E_KEY = ?",
						byte[].class, key);
		if ((result != null) && (result.size() > 0)) {
			log.debug("Entry for key {} found", key);
			return result.get(0);
		}
		else {
			// Under the CacheLoaderWriter contract, null means there is no mapping for the key.
			return null;
		}
	}


	@Override
	public Map<String, byte[]> loadAll(Iterable<? extends String> keys) throws BulkCacheLoadingException,
			Exception {
		log.debug("Loading multiple entries...");
		HashMap<String, byte[]> result = new HashMap<String, byte[]>();
		// Keys without a stored row are left out of the map rather than mapped to null; for keys
		// "a" and "b" with only "a" stored, the result holds just "a".
		for (String key : keys) {
			byte[] value = load(key);
			if (value != null) {
				result.put(key, value);
			}
		}
		return result;
	}


	@Override
	public void write(String key, byte[] value) throws Exception {
		// An existence check picks UPDATE or INSERT, and both paths stamp UPDATED with the current
		// time.
		Integer count = jdbcTemplate.queryForObject("SELECT COUNT(E_KEY) FROM CACHE_ENTRIES WHERE E_KEY = ?",
				Integer.class, key);
		if (count > 0) {
			// update
			log.debug("Updating entry for key {}", key);
			jdbcTemplate.update("UPDATE CACHE_ENTRIES SET E_VALUE=?,UPDATED=? WHERE E_KEY=?", value,
					new Timestamp(new Date().getTime()), key);
		}
		else {
			log.debug("Inserting entry for key {}", key);
			jdbcTemplate.update("INSERT INTO CACHE_ENTRIES(E_KEY, E_VALUE, UPDATED) VALUES (?,?,?)",
					key, value, new Timestamp(new Date().getTime()));
		}
	}


	@Override
	public void writeAll(Iterable<? extends Map.Entry<? extends String, ? extends byte[]>> entries)
			throws BulkCacheWritingException, Exception {
		log.debug("Writing multiple entries...");
		// Entries are written one by one, so an exception stops the loop with the earlier entries
		// already written.
		for (Map.Entry<? extends String, ? extends byte[]> entry : entries) {
			write(entry.getKey(), entry.getValue());
		}
	}


	@Override
	public void delete(String key) throws Exception {
		log.debug("Deleting entry with key {}", key);
		// Deleting a key that has no row affects zero rows and raises no error.
		jdbcTemplate.update("DELETE FROM CACHE_ENTRIES WHERE E_KEY = ?", key);
	}


	@Override
	public void deleteAll(Iterable<? extends String> keys) throws BulkCacheWritingException, Exception {
		log.debug("Deleting multiple entries...");
		for (String key : keys) {
			delete(key);
		}
	}


	/* --------------------- END Interface methods CacheLoaderWriter ---------------------- */

	@Override
	public void clear() {
		// Deletes every row whatever its key.
		jdbcTemplate.update("DELETE FROM CACHE_ENTRIES");
	}
}
