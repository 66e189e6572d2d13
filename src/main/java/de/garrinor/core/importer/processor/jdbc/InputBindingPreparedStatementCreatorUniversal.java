package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.EvaluatedFieldValueHolder;
import de.garrinor.domain.data.xml.importer.FieldDefinition;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default input param binding. This strategy does not provide any jdbc driver
 * vendor specific binding. Further, it is capable to bind clob and blob assuming that the jdbc driver implements them according to jdbc spec. 
 */
public class InputBindingPreparedStatementCreatorUniversal extends InputBindingPreparedStatementCreator {

	private static final Logger log = LoggerFactory.getLogger(InputBindingPreparedStatementCreatorUniversal.class);


	@Override
	public PreparedStatement createStatement(Connection con) throws SQLException {
		PreparedStatement ps = con.prepareStatement(this.holder.getStatement());
		log.debug("Using PreparedStatement {}", this.holder.getStatement());

		// Insert field parameter
		int parameterIndex = 1;
		for (String currentFieldId : this.holder.getFieldOrder()) {
			EvaluatedFieldValueHolder valueHolder = this.valueHolderMap.get(currentFieldId);
			if (valueHolder != null) {
				FieldDefinition fieldDef = this.tableDef.getFieldDefinitionMap().get(currentFieldId);
				if (fieldDef.getTargetFieldType().equalsIgnoreCase("BLOB")) {
					Blob destBlob = con.createBlob();
					try {
						destBlob.setBytes(1L, (byte[]) valueHolder.getEvaluatedValue());
						ps.setBlob(parameterIndex, destBlob);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						throw new SQLException(e.getMessage(), e);
					}
				} else if (fieldDef.getTargetFieldType().equalsIgnoreCase("CLOB")) {
					Clob destClob = con.createClob();
					try {
						destClob.setString(1L, (String) valueHolder.getEvaluatedValue());
						ps.setClob(parameterIndex, destClob);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						throw new SQLException(e.getMessage(), e);
					}
				} else {
					ps.setObject(parameterIndex, valueHolder.getEvaluatedValue());
				}
			} else {
				// set null as no value is defined
				ps.setObject(parameterIndex, null);
			}
			parameterIndex++;
		}
		return ps;
	}

}
