package de.garrinor.core.audit;

import javax.sql.DataSource;

/**
 * Logs the select statements sent to a data source.
 */
public interface StatementLogger {

	void setDataSource(DataSource dataSource);

	void logSelectStatement(String sql);
}
