/*
 * Holds the outcome of reading import instructions: table definitions keyed by string and a list
 * of encapsulations. Both are required to be non-null at construction and are stored as given.
 * getPrettyPrint renders the encapsulations, rows and fields as indented text.
 */
package de.garrinor.domain.data.xml.importer;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class ImportInstructions {

	private final Map<String, TableDefinition> tableDefinitions;
	private final List<Encapsulation> encapsulationList;

	public ImportInstructions(Map<String, TableDefinition> tableDefinitions,
			List<Encapsulation> encapsulationList) {
		// Spring's Assert throws IllegalArgumentException with these messages when either argument
		// is null.
		Assert.notNull(tableDefinitions, "Table definition cannot be null.");
		Assert.notNull(encapsulationList, "Encapsulation list cannot be null.");
		this.tableDefinitions = tableDefinitions;
		this.encapsulationList = encapsulationList;
	}

	public Map<String, TableDefinition> getTableDefinitions() {
		return tableDefinitions;
	}

	public List<Encapsulation> getEncapsulationList() {
		return encapsulationList;
	}

	@Override
	public String toString() {
		return "Import Instructions";
	}

	/**
	 * Walks each encapsulation, then its rows, then each row's fields. Rows are indented by one
	 * space and fields by two, and a blank line follows every row and every encapsulation.
	 * Example: one encapsulation with one row of two fields yields the header, the encapsulation
	 * line, the row line, two field lines and then two blank lines.
	 */
	public String getPrettyPrint() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(toString());
		stringBuilder.append("\n");
		for (Encapsulation encapsulation : encapsulationList) {
			stringBuilder.append(encapsulation.toString());
			stringBuilder.append("\n");
			List<Row> rowList = encapsulation.getRowList();
			for (Row row : rowList) {
				stringBuilder.append(" ");
				stringBuilder.append(row.toString());
				stringBuilder.append("\n");
				List<Field> fieldList = row.getFieldList();
				for (Field field : fieldList) {
					stringBuilder.append("  ");
					stringBuilder.append(field.toString());
					stringBuilder.append("\n");
				}
				stringBuilder.append("\n");
			}
			stringBuilder.append("\n");
		}
		return stringBuilder.toString();
	}

}
