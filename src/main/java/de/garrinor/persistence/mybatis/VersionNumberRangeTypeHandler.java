/*
 * MyBatis type handler that stores a VersionNumberRange as its toString text in a string column
 * and rebuilds it with VersionNumberRange.create on every read path. For values to round-trip,
 * create must accept the toString form.
 */
package de.garrinor.persistence.mybatis;

import de.garrinor.core.version.VersionNumberRange;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;

public class VersionNumberRangeTypeHandler implements TypeHandler<VersionNumberRange> {

	@Override
	public void setParameter(PreparedStatement ps, int i,
			VersionNumberRange parameter, JdbcType jdbcType) throws SQLException {
		// A null range binds SQL NULL, and jdbcType is not consulted because the value is always
		// bound as a string.
		ps.setString(i, parameter != null ? parameter.toString() : null);
	}

	@Override
	public VersionNumberRange getResult(ResultSet rs, String columnName)
			throws SQLException {
		return VersionNumberRange.create(rs.getString(columnName));
	}

	@Override
	public VersionNumberRange getResult(ResultSet rs, int columnIndex)
			throws SQLException {
		return VersionNumberRange.create(rs.getString(columnIndex));
	}

	@Override
	public VersionNumberRange getResult(CallableStatement cs, int columnIndex)
			throws SQLException {
		return VersionNumberRange.create(cs.getString(columnIndex));
	}

}
