package de.garrinor.db;

import java.sql.SQLException;

/**
 * Runs the statements typed into the SQL console.
 */
public interface ISQLDataProvider {

	/**
	 * The columns and rows of a query, or null when it finds no rows.
	 */
	public DbDataSet getQueryResult(String sql) throws SQLException;

	/**
	 * Runs an update/insert/delete and returns the number of rows it changed.
	 */
	public int updateSqlQuery(String sql) throws SQLException;
}
