/*
 * Describes one target table for the import: its id, target table name, table-wide truncation
 * flags and a mutable map of field definitions keyed by string. isUpdatePossible reports whether
 * any of those fields is marked values-equal.
 */
package de.garrinor.domain.data.xml.importer;

import java.util.HashMap;

public class TableDefinition {

	private String id;
	private String targetTable;
	private boolean autoTruncateStrings = false;
	private boolean warnOnStringTruncate = true;
	/**
	 * The getter returns this map itself, so callers fill it in place.
	 */
	private HashMap<String, FieldDefinition> fieldDefinitionMap = new HashMap<String, FieldDefinition>();

	public HashMap<String, FieldDefinition> getFieldDefinitionMap() {
		return fieldDefinitionMap;
	}

	public String getId() {
		return id;
	}

	public String getTargetTable() {
		return targetTable;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTargetTable(String targetTable) {
		this.targetTable = targetTable;
	}

	/**
	 * Returns true as soon as one field definition has valuesEqual set. An empty map gives false.
	 */
	public boolean isUpdatePossible() {
		boolean result = false;
		for (FieldDefinition fieldDef : fieldDefinitionMap.values()) {
			if (fieldDef.isValuesEqual()) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isAutoTruncateStrings() {
		return autoTruncateStrings;
	}

	public void setAutoTruncateStrings(boolean autoTruncateStrings) {
		this.autoTruncateStrings = autoTruncateStrings;
	}

	public boolean isWarnOnStringTruncate() {
		return warnOnStringTruncate;
	}

	public void setWarnOnStringTruncate(boolean warnOnStringTruncate) {
		this.warnOnStringTruncate = warnOnStringTruncate;
	}

}
