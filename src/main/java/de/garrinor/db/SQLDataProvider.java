package de.garrinor.db;

import java.sql.ResultSetMetaData;

import org.json.simple.JSONArray;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Runs the SQL console's statements on the configured DataSource. Values come as text, so that
 * every column type shows in the grid; errors come as Spring's DataAccessExceptions.
 */
public class SQLDataProvider extends JdbcDaoSupport implements ISQLDataProvider {

	@Override
	public DbDataSet getQueryResult(String sql) {
		return getJdbcTemplate().query(sql, rs -> {
			DbDataSet dataSet = new DbDataSet();
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				dataSet.getHeader().add(meta.getColumnLabel(i));
			}
			while (rs.next()) {
				JSONArray row = new JSONArray();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				dataSet.getData().add(row);
			}
			return dataSet.getData().isEmpty() ? null : dataSet;
		});
	}

	@Override
	public int updateSqlQuery(String sql) {
		return getJdbcTemplate().update(sql);
	}
}
