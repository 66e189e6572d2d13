/*
 * Implements the post-execution step as a no-op: execute ignores its connection, table definition
 * and value map and returns at once.
 */
package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.EvaluatedFieldValueHolder;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.sql.Connection;
import java.util.Map;

public class PostExecutionServiceStrategyOracle implements PostExecutionServiceStrategy {

	@Override
	public void execute(Connection connection, TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap) {
		// Currently not needed for Oracle
	}
	
}
