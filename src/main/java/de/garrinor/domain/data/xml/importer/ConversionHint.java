/*
 * Conversion hints that a field definition can carry for imported values.
 */
package de.garrinor.domain.data.xml.importer;

public enum ConversionHint {
	BOOLEAN_TO_INT, BINARY_HEX_TO_BLOB, TRUNC_STR_WITH_WARN, TRUNC_STR_W_OUT_WARN;
}
