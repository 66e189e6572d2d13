/*
 * Names a parameter whose value comes from a source field or a custom expression. Lombok generates
 * the getters, and the setters are written by hand without any filtering.
 */
package de.garrinor.domain.data.xml.exporter;

import lombok.Getter;

@Getter
public class ReferenceParameter {
 	private String name;
 	private String sourceField;
 	private String customValueExpression;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSourceField(String sourceField) {
		this.sourceField = sourceField;
	}

	public String getSourceField() {
		return sourceField;
	}

	/**
	 * Null and empty values are stored as given, unlike the filtering setters in Mapping.
	 */
	public void setCustomValueExpression(String customValueExpression) {
		this.customValueExpression = customValueExpression;
	}

	/**
	 * Shows all three fields, including null ones, as text.
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("ReferenceParameter [name="); //$NON-NLS-1$
		stringBuilder.append(name);
		stringBuilder.append(", sourceField="); //$NON-NLS-1$
		stringBuilder.append(sourceField);
		stringBuilder.append(", customValueExpression="); //$NON-NLS-1$
		stringBuilder.append(customValueExpression);
		stringBuilder.append("]"); //$NON-NLS-1$
		return stringBuilder.toString();
	}

}
