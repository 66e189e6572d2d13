package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.EvaluatedFieldValueHolder;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.sql.Connection;
import java.util.Map;

/**
 * Design interface to create dynamically loadable services that will be executed after a parametrized statement has executed.
 */
public interface PostExecutionServiceStrategy {

	/**
	 * Performs the actual service based on the actual connection/transaction.
	 * 
	 * @param connection Instance of Connection for DB access
	 * @param tableDef The current table definition containing information related to the current data source
	 * @param valueHolderMap An actual holder containing all field values mapped to the field itself from xml
	 */
	public void execute(Connection connection, TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap);

}
