package de.garrinor.domain.data.xml.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * A prepared SQL statement and the field definition ids bound to its parameters, in order.
 */
public class StatementHolder {

	private String statement;
	private final List<String> fieldOrder = new ArrayList<String>();

	public String getStatement() {
		return statement;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public List<String> getFieldOrder() {
		return fieldOrder;
	}

}
