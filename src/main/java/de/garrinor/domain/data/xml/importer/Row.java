package de.garrinor.domain.data.xml.importer;

import java.util.List;

/**
 * One data row of the generic import; the id names its table definition.
 */
public class Row {

	private final String id;
	private final List<Field> fieldList;

	public Row(String id, List<Field> fieldList) {
		this.id = id;
		this.fieldList = fieldList;
	}

	public String getId() {
		return id;
	}

	public List<Field> getFieldList() {
		return fieldList;
	}

	@Override
	public String toString() {
		return "Row [id=" + id + "]";
	}

}
