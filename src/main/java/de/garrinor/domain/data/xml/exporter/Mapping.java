/*
 * Maps one output element to its value source (a source field, a default or a custom expression),
 * its attributes, an optional conversion hint and an optional CDATA or comment form. Several
 * setters ignore empty input, so a value set once survives a later empty assignment.
 * getAttributeMap builds a name index from the attribute list on first use, and
 * isElementOutputOnEmptySubtreeDenied combines the value sources with the removal flag.
 */
package de.garrinor.domain.data.xml.exporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class Mapping  {

	private String mappingElement;
	private List<Attribute> attributeMappings = new ArrayList<>();
	/**
	 * No setter is generated, so the only way to fill this is the lazy build in getAttributeMap.
	 */
	@Setter(AccessLevel.NONE)
	private Map<String, Attribute> attributeMap;
	private String sourceField;
	private String defaultValue;
	private ElementType elementType;
	private ConversionHint conversionHint;

	/**
	 * Defines if empty elements are removed from the xml output.
	 * <p>
	 * Defauilt is: <code>true</code>
	 */
	private boolean removeEmptyElement = true;
	private String customValueExpression;

	public void setMappingElement(String mappingElement) {
		if (StringUtils.isNotEmpty(mappingElement)) {
			this.mappingElement = mappingElement.trim();
		}
	}

	/**
	 * The cached attribute map is not reset here. getAttributeMap keeps returning the map built
	 * from the list present at its first call.
	 */
	public void setAttributeMappings(List<Attribute> attributeMappings) {
		this.attributeMappings = attributeMappings;
	}

	/**
	 * Built once from attributeMappings and then reused. If two attributes share a name, the later
	 * one in the list replaces the earlier one.
	 */
	public Map<String, Attribute> getAttributeMap() {
		if (attributeMap == null) {
			attributeMap = new HashMap<>();
			for (Attribute attr : attributeMappings) {
				attributeMap.put(attr.getName(), attr);
			}
		}
		return attributeMap;
	}

	/**
	 * An empty or null field name leaves the current source field as it is.
	 */
	public void setSourceField(String sourceField) {
		if (StringUtils.isNotEmpty(sourceField)) {
			this.sourceField = sourceField;
		}
	}

	/**
	 * Empty or null input is ignored, like setSourceField.
	 */
	public void setCustomValueExpression(String customValueExpression) {
		if (StringUtils.isNotEmpty(customValueExpression)) {
			this.customValueExpression = customValueExpression;
		}
	}

	public void setElementType(ElementType elementType) {
		this.elementType = elementType;
	}

	/**
	 * Empty or null text leaves the type unchanged. Any other text must match exactly, or
	 * ElementType.forValue throws.
	 */
	public void setElementType(String elementType) {
		if (StringUtils.isNotEmpty(elementType)) {
			this.elementType = ElementType.forValue(elementType);
		}
	}

	public void setConversionHint(String conversionHint) {
		if (StringUtils.isNotEmpty(conversionHint)) {
			this.conversionHint = ConversionHint.forValue(conversionHint);
		}
	}

	public void setConversionHint(ConversionHint conversionHint) {
		this.conversionHint = conversionHint;
	}

	/**
	 * True only when the element has no source field, default value, custom expression or
	 * attributes, and removeEmptyElement is still true. For example, a bare wrapper element with
	 * default settings returns true, while the same element with one attribute returns false.
	 */
	public boolean isElementOutputOnEmptySubtreeDenied() {
		return (sourceField == null && defaultValue == null && customValueExpression == null && attributeMappings.isEmpty() && removeEmptyElement);
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Mapping [relativeElementPath="); //$NON-NLS-1$
		stringBuilder.append(mappingElement);
		stringBuilder.append(", attributeMappings="); //$NON-NLS-1$
		stringBuilder.append(attributeMappings);
		stringBuilder.append(", sourceField="); //$NON-NLS-1$
		stringBuilder.append(sourceField);
		stringBuilder.append(", defaultValue="); //$NON-NLS-1$
		stringBuilder.append(defaultValue);
		stringBuilder.append(", customValueExpression="); //$NON-NLS-1$
		stringBuilder.append(customValueExpression);
		stringBuilder.append(", elementType="); //$NON-NLS-1$
		stringBuilder.append(elementType);
		stringBuilder.append(", conversionHint="); //$NON-NLS-1$
		stringBuilder.append(conversionHint);
		stringBuilder.append(", removeEmptyElement="); //$NON-NLS-1$
		stringBuilder.append(removeEmptyElement);
		stringBuilder.append("]"); //$NON-NLS-1$
		return stringBuilder.toString();
	}

	/**
	 * Uses isNotBlank, so unlike the other setters a whitespace-only default such as "  " is also
	 * ignored.
	 */
	public void setDefaultValue(String defaultValue) {
		if (StringUtils.isNotBlank(defaultValue)) {
			this.defaultValue = defaultValue;
		}
	}

	public String getDefaultValue() {
		return defaultValue;
	}

}
