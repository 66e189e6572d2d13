package de.garrinor.domain.data.xml.importer;

/**
 * A converted field value with its definition and its source field (null for a default value).
 */
public class EvaluatedFieldValueHolder {

	private final Object evaluatedValue;
	private final FieldDefinition fieldDefinition;
	private final Field field;

	public EvaluatedFieldValueHolder(Object evaluatedValue, FieldDefinition fieldDefinition, Field field) {
		this.evaluatedValue = evaluatedValue;
		this.fieldDefinition = fieldDefinition;
		this.field = field;
	}

	public Object getEvaluatedValue() {
		return evaluatedValue;
	}

	public FieldDefinition getFieldDefinition() {
		return fieldDefinition;
	}

	public Field getField() {
		return field;
	}

}
