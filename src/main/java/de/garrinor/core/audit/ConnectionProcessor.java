package de.garrinor.core.audit;

import java.sql.Connection;

/**
 * Prepares a connection before the program uses it.
 */
public interface ConnectionProcessor {

	Connection processConnection(Connection connection);
}
