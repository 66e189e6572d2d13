/*
 * Describes one XML attribute to export: its name, where its value comes from (a source field, a
 * default or a custom expression), an optional conversion hint, and whether to drop it when empty.
 */
package de.garrinor.domain.data.xml.exporter;

import org.apache.commons.lang.StringUtils;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Attribute {

	private String name;
	private String sourceField;
	private ConversionHint conversionHint;
	private String defaultValue;

	/**
	 * Defines if empty attributes are removed from the xml output.
	 * <p>
	 * Defauilt is: <code>true</code>
	 */
	private boolean removeEmptyAttribute = true;

	private String customValueExpression;

	/**
	 * An empty or null string leaves the current hint unchanged. Any other text must match a hint
	 * value exactly, or forValue throws IllegalArgumentException.
	 */
	public void setConversionHint(String conversionHint) {
		if (StringUtils.isNotEmpty(conversionHint)) {
			this.conversionHint = ConversionHint.forValue(conversionHint);
		}
	}

	/**
	 * Unlike the string overload, this one accepts null and so can clear the hint.
	 */
	public void setConversionHint(ConversionHint conversionHint) {
		this.conversionHint = conversionHint;
	}

	/**
	 * The removeEmptyAttribute flag is not part of this text.
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Attribute [name="); //$NON-NLS-1$
		stringBuilder.append(name);
		stringBuilder.append(", sourceField="); //$NON-NLS-1$
		stringBuilder.append(sourceField);
		stringBuilder.append(", conversionHint="); //$NON-NLS-1$
		stringBuilder.append(conversionHint);
		stringBuilder.append(", defaultValue="); //$NON-NLS-1$
		stringBuilder.append(defaultValue);
		stringBuilder.append(", customValueExpression="); //$NON-NLS-1$
		stringBuilder.append(customValueExpression);
		stringBuilder.append("]"); //$NON-NLS-1$
		return stringBuilder.toString();
	}

}
