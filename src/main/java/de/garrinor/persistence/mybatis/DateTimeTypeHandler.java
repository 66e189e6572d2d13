/*
 * Converts between Joda DateTime and JDBC Timestamp through epoch milliseconds in both directions.
 * BaseTypeHandler calls setNonNullParameter only for non-null values, and a SQL NULL read back
 * comes out as null through toDateTime.
 */
package de.garrinor.persistence.mybatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.joda.time.DateTime;

/**
 * Stores a Joda DateTime as a TIMESTAMP column.
 */
public class DateTimeTypeHandler extends BaseTypeHandler<DateTime> {

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, DateTime parameter, JdbcType jdbcType)
			throws SQLException {
		ps.setTimestamp(i, new Timestamp(parameter.getMillis()));
	}

	@Override
	public DateTime getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return toDateTime(rs.getTimestamp(columnName));
	}

	@Override
	public DateTime getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return toDateTime(rs.getTimestamp(columnIndex));
	}

	@Override
	public DateTime getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return toDateTime(cs.getTimestamp(columnIndex));
	}

	/**
	 * new DateTime(long) uses the JVM's default time zone, so the instant is kept but any zone of
	 * the written value is not.
	 */
	private static DateTime toDateTime(Timestamp ts) {
		return ts != null ? new DateTime(ts.getTime()) : null;
	}
}
