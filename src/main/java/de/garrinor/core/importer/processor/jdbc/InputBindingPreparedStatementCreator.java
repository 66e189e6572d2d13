package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.EvaluatedFieldValueHolder;
import de.garrinor.domain.data.xml.importer.StatementHolder;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.util.Assert;

/**
 * Base class for dynamic input binding. Sub-classes which link actual
 * prepared statement parameters to the statement itself need to chose a
 * proper JDBC driver vendor extension to process the blob.
 */
public abstract class InputBindingPreparedStatementCreator implements PreparedStatementCreator {

	// Statement declaration for retrieval of the prepared statement
	protected StatementHolder holder;

	// Current table object relevant to construct the current statement
	protected TableDefinition tableDef;

	// Entries are field id mapped to values as a holder of value and FieldDefinition
	protected Map<String, EvaluatedFieldValueHolder> valueHolderMap;


	/**
	 * Creates the JDBC prepared statement. It incorporates all relevant parameters to identify the current parameters.
	 * 
	 * @param con  The current connection.
	 */
	public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
		Assert.notNull(this.holder, "StatementHolder is not defined!");
		Assert.notNull(this.tableDef, "Tabledefinition is not defined!");
		Assert.notNull(this.valueHolderMap, "ValueHolder is not defined!");
		return createStatement(con);
	}

	public void setBindingParameters(StatementHolder holder, TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap) {
		this.holder = holder;
		this.tableDef = tableDef;
		this.valueHolderMap = valueHolderMap;
	}

	// ----------------------------------------------
	// Methods for sub classes
	// ----------------------------------------------
	
	public abstract PreparedStatement createStatement(Connection con) throws SQLException;
	

}
