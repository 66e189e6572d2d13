/*
 * Mutable settings for mapping one imported field onto a target field. They cover its id, target
 * field, default value, update and values-equal flags, an optional conversion hint,
 * string-truncation flags and the target type and size. getConversionHints merges the single hint
 * with a truncation hint derived from the two truncation flags, so callers get one list to apply.
 */
package de.garrinor.domain.data.xml.importer;

import java.util.ArrayList;
import java.util.List;

public class FieldDefinition {

	private String id;
	private String targetField;
	private String defaultValue = "";
	private boolean valuesEqual = false;
	/**
	 * Updates stay allowed unless a caller turns them off.
	 */
	private boolean allowUpdate = true;
	private boolean autoTruncateStrings = false;
	/**
	 * Read only when autoTruncateStrings is true; it picks which truncation hint
	 * getConversionHints adds.
	 */
	private boolean warnOnStringTruncate = true;
	private ConversionHint conversionHint;
	private String targetFieldType;
	private int targetFieldSize;

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getId() {
		return id;
	}

	public String getTargetField() {
		return targetField;
	}

	public boolean isUpdateAllowed() {
		return allowUpdate;
	}

	public boolean isValuesEqual() {
		return valuesEqual;
	}

	public boolean isAutoTruncateStrings() {
		return autoTruncateStrings;
	}

	public boolean isWarnOnStringTruncate() {
		return warnOnStringTruncate;
	}

	public void setUpdateAllowed(boolean allowUpdate) {
		this.allowUpdate = allowUpdate;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTargetField(String targetField) {
		this.targetField = targetField;
	}

	public void setValuesEqual(boolean valuesEqual) {
		this.valuesEqual = valuesEqual;
	}

	public ConversionHint getConversionHint() {
		return conversionHint;
	}

	/**
	 * Builds a new list on each call: the set hint first if there is one, then one truncation hint
	 * when auto-truncation is on, chosen by the warn flag. Example: hint BOOLEAN_TO_INT,
	 * truncation on and warn off gives [BOOLEAN_TO_INT, TRUNC_STR_W_OUT_WARN]. With nothing set
	 * the list is empty.
	 */
	public List<ConversionHint> getConversionHints() {
		List<ConversionHint> list = new ArrayList<>();
		if (conversionHint != null)
			list.add(conversionHint);
		if (autoTruncateStrings) {
			if (warnOnStringTruncate) {
				list.add(ConversionHint.TRUNC_STR_WITH_WARN);
			} else {
				list.add(ConversionHint.TRUNC_STR_W_OUT_WARN);
			}
		}
		return list;
	}

	public void setConversionHint(ConversionHint conversionHint) {
		this.conversionHint = conversionHint;
	}

	public void setAutoTruncateStrings(boolean autoTruncateStrings) {
		this.autoTruncateStrings = autoTruncateStrings;
	}

	public void setWarnOnStringTruncate(boolean warnOnStringTruncate) {
		this.warnOnStringTruncate = warnOnStringTruncate;
	}

	public String getTargetFieldType() {
		return targetFieldType;
	}

	public void setTargetFieldType(String targetFieldType) {
		this.targetFieldType = targetFieldType;
	}

	public int getTargetFieldSize() {
		return targetFieldSize;
	}

	public void setTargetFieldSize(int targetFieldSize) {
		this.targetFieldSize = targetFieldSize;
	}

	/**
	 * Copies only the id, target field, default value and the values-equal and update flags; the
	 * conversion hint, truncation flags and target type and size keep their current values. The
	 * argument must not be null.
	 */
	public void assignContent(FieldDefinition otherFieldDefinition) {
		this.id = otherFieldDefinition.getId();
		this.targetField = otherFieldDefinition.getTargetField();
		this.defaultValue = otherFieldDefinition.getDefaultValue();
		this.valuesEqual = otherFieldDefinition.isValuesEqual();
		this.allowUpdate = otherFieldDefinition.isUpdateAllowed();
	}

}
