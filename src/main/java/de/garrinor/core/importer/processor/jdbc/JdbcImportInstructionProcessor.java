package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.core.importer.processor.ImportInstructionProcessor;
import de.garrinor.core.importer.processor.ImportProcessorException;
import de.garrinor.domain.data.xml.importer.Encapsulation;
import de.garrinor.domain.data.xml.importer.EvaluatedFieldValueHolder;
import de.garrinor.domain.data.xml.importer.Field;
import de.garrinor.domain.data.xml.importer.FieldDefinition;
import de.garrinor.domain.data.xml.importer.Row;
import de.garrinor.domain.data.xml.importer.StatementHolder;
import de.garrinor.domain.data.xml.importer.TableDefinition;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.util.Assert;

public class JdbcImportInstructionProcessor implements ImportInstructionProcessor {

	private static final Logger log = LoggerFactory.getLogger(JdbcImportInstructionProcessor.class);

	private Map<String, TableDefinition> tableDefinitionMap;

	private Map<String, StatementHolder> insertStatementMap;

	private Map<String, StatementHolder> updateStatementMap;

	private Map<String, StatementHolder> valueEqualityCheckStatementMap;

	private TypeConverterStrategy typeConverter;

	private InputBindingPreparedStatementCreator inputBindingPreparedStatementCreator;

	private JdbcTemplate jdbcTemplate;

	private PlatformTransactionManager transactionManager;

	public JdbcImportInstructionProcessor(DataSource dataSource, TypeConverterStrategy typeConverter,
			InputBindingPreparedStatementCreator inputBindingPreparedStatementCreator) {
		Assert.notNull(dataSource, "The DataSource cannot be null.");
		DataSourceTransactionManager dataSourceTransactionManager = new DataSourceTransactionManager(
				dataSource);
		this.transactionManager = dataSourceTransactionManager;
		this.jdbcTemplate = new JdbcTemplate(dataSourceTransactionManager.getDataSource());
		Assert.notNull(typeConverter, "The Type Converter cannot be null.");
		this.typeConverter = typeConverter;
		Assert.notNull(typeConverter, "The Input Parameter Binding cannot be null.");
		this.inputBindingPreparedStatementCreator = inputBindingPreparedStatementCreator;
	}

	/**
	 * Processes the declaration part of the import instructions. It parses the
	 * definitions list and creates insert, update and check statements for each table
	 * definition. This statements must get parameter values by a value holder.
	 */
	@Override
	public void processDeclaration(List<TableDefinition> declaration) throws ImportProcessorException {
		this.tableDefinitionMap = new HashMap<String, TableDefinition>();
		this.insertStatementMap = new HashMap<String, StatementHolder>();
		this.updateStatementMap = new HashMap<String, StatementHolder>();
		this.valueEqualityCheckStatementMap = new HashMap<String, StatementHolder>();
		for (TableDefinition tabDef : declaration) {
			this.tableDefinitionMap.put(tabDef.getId(), tabDef);
			try {
				Map<String, FieldDefinition> fieldDefMap = new HashMap<String, FieldDefinition>();
				for (FieldDefinition fieldDef : tabDef.getFieldDefinitionMap().values()) {
					fieldDefMap.put(fieldDef.getTargetField(), fieldDef);
				}
				retrieveFieldMetaData(fieldDefMap, tabDef.getTargetTable());
				this.insertStatementMap.put(tabDef.getId(), createInsertStatement(tabDef));
				if (tabDef.isUpdatePossible()) {
					this.updateStatementMap.put(tabDef.getId(), createUpdateStatement(tabDef));
					this.valueEqualityCheckStatementMap.put(tabDef.getId(), createValueEqualityCheckStatement(tabDef));
				}

			} catch (SQLException e) {
				log.error(e.getMessage());
				throw new ImportProcessorException("Import processor failed while executing SQL statement.", e);
			}
		}
	}

	/**
	 * Retrieves and store the original JDBC data types and size for all target fields.
	 * 
	 * @param fields Mapping of the fields target name with its representing field definition that stores the target field data type to manage
	 * @param targetTableName Target table to retrieve the meta data from
	 * @throws ImportProcessorException If the processing fails
	 */
	private void retrieveFieldMetaData(final Map<String, FieldDefinition> fields, String targetTableName) throws ImportProcessorException {
		// create a metadata query to get field information without any row
		String tableMetaDataQuery = "SELECT {0} FROM {1} WHERE 1=0";
		String queryFields = "";
		String delimiter = "";
		for (FieldDefinition field : fields.values()) {
			queryFields += delimiter + field.getTargetField();
			delimiter = ",";
		}
		tableMetaDataQuery = MessageFormat.format(tableMetaDataQuery, queryFields, targetTableName);
		// execute the query and retrieve data types and size from meta data
		try {
			Map<String, String> metaData = this.jdbcTemplate.query(tableMetaDataQuery,
					new ResultSetExtractor<Map<String, String>>() {
						@Override
						public Map<String, String> extractData(ResultSet rs) {
							Map<String, String> res = new HashMap<String, String>();
							try {
								ResultSetMetaData rsmd = rs.getMetaData();
								for (int i = 1; i <= rsmd.getColumnCount(); i++) {
									res.put(rsmd.getColumnName(i), rsmd.getColumnTypeName(i));
								}
								return res;
							} catch (SQLException e) {
								log.error(e.getMessage());
								throw new ImportProcessorException("The JDBC import instruction processor failed", e);
							}
						}
					});
			Map<String, Integer> metaColumnSize = this.jdbcTemplate.query(tableMetaDataQuery,
					new ResultSetExtractor<Map<String, Integer>>() {
						@Override
						public Map<String, Integer> extractData(ResultSet rs) {
							Map<String, Integer> res = new HashMap<String, Integer>();
							try {
								ResultSetMetaData rsmd = rs.getMetaData();
								for (int i = 1; i <= rsmd.getColumnCount(); i++) {
									res.put(rsmd.getColumnName(i), rsmd.getPrecision(i));
								}
								return res;
							} catch (SQLException e) {
								log.error(e.getMessage());
								throw new ImportProcessorException("The JDBC import instruction processor failed", e);
							}
						}
					});

			// Process the target metadata
			for (String fieldName : fields.keySet()) {
				FieldDefinition jdbcFieldDef = fields.get(fieldName);
				String fieldType = metaData.get(fieldName);
				Integer fieldSize = metaColumnSize.get(fieldName);
				if (fieldType != null) {
					jdbcFieldDef.setTargetFieldType(fieldType);
					jdbcFieldDef.setTargetFieldSize(fieldSize);
				} else {
					throw new IllegalStateException("No Metadata found for column '" + fieldName + "' from table '" + targetTableName + "' .");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			throw new ImportProcessorException("Import processor failed while retrieving metadata.", e);
		}
	}

	/**
	 * Creates the generic insert statements. 'Generic' means that the insert statement intends also null or empty values to be filled.
	 * 
	 * @param table Holds the actual target table, necessary to create the actual insert statement
	 * @throws SQLException Might be thrown if something fails on JDBC side
	 */
	private StatementHolder createInsertStatement(TableDefinition table) throws SQLException {
		StatementHolder currentStatement = new StatementHolder();
		String delim = ""; // Initially, only the 1st element goes directly
		StringBuilder statementBuilder = new StringBuilder("INSERT INTO " + table.getTargetTable() + " (");
		StringBuilder values = new StringBuilder(") VALUES (");
		for (FieldDefinition fieldDef : table.getFieldDefinitionMap().values()) {
			currentStatement.getFieldOrder().add(fieldDef.getId());
			statementBuilder.append(delim).append(fieldDef.getTargetField());
			values.append(delim);
			values.append("?");
			delim = ", ";
		}
		statementBuilder.append(values);
		statementBuilder.append(")");
		currentStatement.setStatement(statementBuilder.toString());
		return currentStatement;
	}

	/**
	 * Creates the generic update statements. 'Generic' means that the update statement intends also null or empty values to be set.
	 * 
	 * @param tableDef Actual argument from the import instruction
	 * @throws SQLException Might be thrown if something fails on JDBC side
	 */
	private StatementHolder createUpdateStatement(TableDefinition tableDef) throws SQLException {
		// UPDATE TABLE_NAME SET FirstNm=?, LastNm=? WHERE PersonalID = ?
		StatementHolder currentStatement = new StatementHolder();
		StringBuilder statement = new StringBuilder();
		String delim = "";
		statement.append("UPDATE ");
		statement.append(tableDef.getTargetTable());
		statement.append(" SET ");
		for (FieldDefinition fieldDef : tableDef.getFieldDefinitionMap().values()) {
			if (fieldDef.isUpdateAllowed() && !fieldDef.isValuesEqual()) {
				currentStatement.getFieldOrder().add(fieldDef.getId());
				statement.append(delim);
				statement.append(fieldDef.getTargetField());
				statement.append(" = ?"); // the question mark will be replaced with the actual param from xml file
				delim = ", ";
			}
		}
		statement.append(" WHERE ");
		String andJoin = "";
		for (FieldDefinition fieldDef : tableDef.getFieldDefinitionMap().values()) {
			if (!fieldDef.isValuesEqual()) {
				continue;
			}
			currentStatement.getFieldOrder().add(fieldDef.getId());
			statement.append(andJoin);
			statement.append(fieldDef.getTargetField());
			statement.append("=?"); // the question mark will be replaced with the actual param from xml file
			andJoin = " AND ";
		}
		currentStatement.setStatement(statement.toString());
		return currentStatement;
	}

	/**
	 * Creates the generic check statement that counts the rows matching the key values of a given data set.
	 * 
	 * @param tableDef Actual argument from the import instruction
	 * @throws SQLException Might be thrown if something fails on JDBC side
	 */
	private StatementHolder createValueEqualityCheckStatement(TableDefinition tableDef) throws SQLException {
		// SELECT COUNT(*) FROM TABLE_NAME WHERE PersonalID=?
		StatementHolder currentStatement = new StatementHolder();
		String basicStatement = "SELECT COUNT(*) FROM {0} WHERE {1}";
		String andJoin = "";
		String condition = "";
		for (FieldDefinition fieldDef : tableDef.getFieldDefinitionMap().values()) {
			if (fieldDef.isValuesEqual()) {
				currentStatement.getFieldOrder().add(fieldDef.getId());
				condition += (andJoin + fieldDef.getTargetField() + "=?");
				andJoin = " AND ";
			}
		}
		currentStatement.setStatement(MessageFormat.format(basicStatement, tableDef.getTargetTable(), condition));
		return currentStatement;
	}

	@Override
	public void processEncapsulation(Encapsulation encapsulation) throws ImportProcessorException {
		StatementHolder currentStatement = null;
		Map<String, EvaluatedFieldValueHolder> valueHolderMap = new HashMap<String, EvaluatedFieldValueHolder>();
		DefaultTransactionDefinition def = new DefaultTransactionDefinition();
		def.setName("genericImportFunctionTransaction");
		def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRED);
		TransactionStatus txStatus = this.transactionManager.getTransaction(def);
		try {
			for (Row row : encapsulation.getRowList()) {
				TableDefinition currentTableDefinition = this.tableDefinitionMap.get(row.getId());
				Assert.notNull(currentTableDefinition, MessageFormat.format("The table definition {0} referenced by the current row is not defined.", row.getId()));

				// Convert to target field type and validate the actual field
				for (Field field : row.getFieldList()) {
					FieldDefinition fieldDef = currentTableDefinition.getFieldDefinitionMap().get(field.getId());
					Assert.notNull(fieldDef, MessageFormat.format("The field definition {0} referenced within the current row is not defined.", field.getId()));
					Object evaluatedValue = this.typeConverter.convert(fieldDef.getTargetFieldType(), fieldDef.getTargetFieldSize(), field.getValue(),
							fieldDef.getConversionHints(), fieldDef.getTargetField());
					EvaluatedFieldValueHolder valueHolder = new EvaluatedFieldValueHolder(evaluatedValue, fieldDef, field);
					valueHolderMap.put(fieldDef.getId(), valueHolder);
				}
				// Create field with default values if not set in import file in order to insert or update all fields
				addDefaultValues(currentTableDefinition, valueHolderMap);
				// if update is possible check if we need to update
				boolean performUpdate = this.checkUpdateRequired(currentTableDefinition, valueHolderMap);
				if (performUpdate) {
					currentStatement = this.updateStatementMap.get(currentTableDefinition.getId());
				} else {
					currentStatement = this.insertStatementMap.get(currentTableDefinition.getId());
				}
				this.executeStatement(currentStatement, currentTableDefinition, valueHolderMap);
				valueHolderMap.clear();
				currentStatement = null;
			}
		} catch (Exception ex) {
			this.transactionManager.rollback(txStatus);
			String detailMessage = "";
			if (currentStatement != null) {
				String concatenatedParams = "";
				for (EvaluatedFieldValueHolder f : valueHolderMap.values()) {
					Field fd = f.getField();
					if (fd != null) {
						concatenatedParams += "\n" + fd.getId() + ": [" + fd.getValue() + "]";
					} else {
						concatenatedParams += "\n" + f.getFieldDefinition().getTargetField() + ": [" + f.getEvaluatedValue() + "]";
					}
				}
				detailMessage = MessageFormat.format("Statement failed to execute: {0}, params: {1}", currentStatement.getStatement(),
						concatenatedParams);
			}
			throw new ImportProcessorException(MessageFormat.format("Failed to process Encapsulation. Cause: {0} {1}", detailMessage, ex.getMessage()), ex);
		}
		this.transactionManager.commit(txStatus);
	}

	/**
	 * Method for general execution of the statements for insert and update.
	 * 
	 * @param statementHolder Contains the dynamic statement to execute
	 * @param tableDef Contains values for executing the current statement, i.e. the table definition
	 * @param valueHolderMap Contains the mapping between fields and their actual xml value
	 * @throws SQLException Might be thrown if something fails on JDBC side
	 * @throws IOException Might be thrown if something fails
	 */
	private void executeStatement(StatementHolder statementHolder, TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap)
			throws SQLException, IOException {
		this.inputBindingPreparedStatementCreator.setBindingParameters(statementHolder, tableDef, valueHolderMap);
		this.jdbcTemplate.update(this.inputBindingPreparedStatementCreator);
	}

	/**
	 * Adds default values for fields that are not set by the current row but defined with a default value within the current table definition.
	 * The given value holder will be busted with the actual value represented by the actual field.
	 * 
	 * @param tableDef The current table definition
	 * @param valueHolderMap The current mapping holder
	 */
	private void addDefaultValues(TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap) {
		for (FieldDefinition fieldDef : tableDef.getFieldDefinitionMap().values()) {
			EvaluatedFieldValueHolder valueHolder = valueHolderMap.get(fieldDef.getId());
			if (valueHolder != null && valueHolder.getEvaluatedValue() != null) {
				continue; // ok already set
			}
			// not set so use default value if available
			if (StringUtils.isNotEmpty(fieldDef.getDefaultValue())) {
				Object eval = this.typeConverter.convert(fieldDef.getTargetFieldType(), fieldDef.getTargetFieldSize(), fieldDef.getDefaultValue(),
						fieldDef.getConversionHints(), fieldDef.getTargetField());
				valueHolderMap.put(fieldDef.getId(), new EvaluatedFieldValueHolder(eval, fieldDef, null));
			}
		}
	}

	/**
	 * Checks whether a row matching the key values of the current value holder map already exists. If this is the case then an update
	 * is required.
	 * 
	 * @param tableDef The current table definition containing information related to the current data source
	 * @param valueHolderMap An actual holder containing all field values mapped to the field itself from xml
	 * @return true if update will be performed, otherwise false.
	 * @throws SQLException Might be thrown if something fails on JDBC side
	 */
	private boolean checkUpdateRequired(TableDefinition tableDef, Map<String, EvaluatedFieldValueHolder> valueHolderMap) throws SQLException {
		boolean result = false;
		if (tableDef.isUpdatePossible()) {
			StatementHolder valueEqualityCheckStatement = this.valueEqualityCheckStatementMap.get(tableDef.getId());
			this.inputBindingPreparedStatementCreator.setBindingParameters(valueEqualityCheckStatement, tableDef, valueHolderMap);
			Integer count = this.jdbcTemplate.query(this.inputBindingPreparedStatementCreator, new ResultSetExtractor<Integer>() {

				@Override
				public Integer extractData(ResultSet rs) throws SQLException {
					Integer res = null;

					try {
						if (rs.next()) {
							res = rs.getInt(1);
						}
					} catch (SQLException e) {
						log.error(e.getMessage());
						throw e;
					}
					return res;
				}
			});

			result = (count != null) && (count > 0);
		}
		return result;
	}

}
