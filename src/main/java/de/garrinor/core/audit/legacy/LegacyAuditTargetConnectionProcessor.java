/*
 * Runs a database block on each connection it is given to set session values: the domain id, the
 * user id, the module identifier and a fixed 1. It returns the same connection whether or not the
 * call worked. Both ids are "0" when the security context holds no user.
 */
package de.garrinor.core.audit.legacy;

import de.garrinor.core.audit.ConnectionProcessor;
import de.garrinor.core.security.SecurityContextHelper;
import de.garrinor.domain.auth.User;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;

public class LegacyAuditTargetConnectionProcessor implements ConnectionProcessor {
	
	private static final Logger log = LoggerFactory.getLogger(LegacyAuditTargetConnectionProcessor.class);

	private String moduleIdentifier = "BWP2";

	public Connection processConnection(Connection con) {
		CallableStatement call = null;
		try {
			String mandantSid = "0";
			String userSid = "0";
			// A null set through setModuleIdentifier falls back to the same default the field
			// starts with.
			String module = moduleIdentifier != null ? moduleIdentifier : "BWP2";
			User user = SecurityContextHelper.getUserFromSecurityContext();
			if (user != null) {
				mandantSid = user.getDomain().getId();
				userSid = user.getId();
			}
			call = con.prepareCall("BEGIN BLV_SYS.INIT_GLOBALVARS(?, ?, ?, ?); END;");
			call.setString(1, mandantSid);
			call.setString(2, userSid);
			// APP_ID
			call.setString(3, module);
			call.setInt(4, 1);
			call.execute();
		}
		catch(SQLException e) {
			// SQL errors are logged and swallowed, so the caller gets the connection back even
			// when the session values were never set.
			log.error(e.getMessage());
		} finally {
			// Runs on both paths; call stays null if prepareCall threw, which closeStatement
			// accepts.
			JdbcUtils.closeStatement(call);
		}
		return con;
	}

	public void setModuleIdentifier(String moduleIdentifier) {
		this.moduleIdentifier = moduleIdentifier;
	}

}
