/*
 * Records each select statement as a new row in VIS_D92 with the SQL text, the user's domain id
 * and user id, the current time, a fresh UUID and the module identifier. setDataSource must be
 * called before logSelectStatement, because jdbcTemplate is null until then.
 */
package de.garrinor.core.audit.legacy;

import de.garrinor.core.audit.StatementLogger;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.domain.auth.User;
import de.garrinor.utils.GarrinorUtils;

import java.sql.Timestamp;
import java.util.Date;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class LegacyStatementLogger implements StatementLogger {

	private String moduleIdentifier = "Garrinor Webplattform 2";
	private JdbcTemplate jdbcTemplate;


	@Override
	public void setDataSource(DataSource dataSource) {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public void setModuleIdentifier(String moduleIdentifier) {
		this.moduleIdentifier = moduleIdentifier;
	}

	@Override
	public void logSelectStatement(String sql) {
		User u = SecurityContextHelper.getUserFromSecurityContext();
		// A user held in the thread-local slot is used only when the security context has none.
		if (u == null) {
			u = SecurityContextHelper.getThreadLocalUser();
		}
		// With no user from either source, both the domain and user columns get "-1".
		String mandantId = (u != null) ? u.getDomain().getId() : "-1";
		String userId = (u != null) ? u.getId() : "-1";
		String uuid = GarrinorUtils.generateUuid();
		// CODE is always "-1", and the module identifier fills both WIN_COMP_NAME and BEZ.
		jdbcTemplate.update(
				"INSERT INTO VIS_D92 (SQL_TEXT, MANDANT, INS_DATE, INS_USER, ID, CODE, WIN_COMP_NAME, BEZ) VALUES (?,?,?,?,?,?,?,?)",
				new Object[] { sql, mandantId, new Timestamp(new Date().getTime()),
				        userId, uuid, "-1", moduleIdentifier, moduleIdentifier });
	}

}
