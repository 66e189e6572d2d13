/*
 * Names the special node kinds an element can be written as, each tied to its lowercase text.
 */
package de.garrinor.domain.data.xml.exporter;

public enum ElementType {
	CDATA("cdata"),
	COMMENT("comment");

	private final String elementType;

	private ElementType(String elementType) {
		this.elementType = elementType;
	}

	public String getElementType() {
		return elementType;
	}

	/**
	 * Needs an exact, case-sensitive match: "cdata" yields CDATA, while "CDATA" or null throws
	 * IllegalArgumentException.
	 */
	public static ElementType forValue(String elementType) throws IllegalArgumentException {
		for (ElementType c : ElementType.values()) {
			if (c.getElementType().equals(elementType)) {
				return c;
			}
		}
		throw new IllegalArgumentException("'" + elementType + "' is no valid element type specification.");
	}

}
