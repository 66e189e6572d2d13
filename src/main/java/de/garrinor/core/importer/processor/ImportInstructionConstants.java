/*
 * Holds the element and attribute names of the generic import XML, plus the exact
 * processing-instruction texts the SAX parser compares against to set field-definition options.
 */
package de.garrinor.core.importer.processor;

public class ImportInstructionConstants {

	///// XML-Tags
	// Instruction-Document
	public static final String XML_ELEMENT_DECLARATION = "declaration";

	/**
	 * This is the data field element; a field with no text content is not added to its row.
	 */
	public static final String XML_ELEMENT_FIELD = "f";

	public static final String XML_ELEMENT_ROW = "r";

	public static final String XML_ELEMENT_FIELD_DEFINITION = "fieldDefinition";

	public static final String XML_ELEMENT_DEFAULT_VALUE = "defaultValue";

	public static final String XML_ELEMENT_ENCAPSULATION = "encapsulation";

	public static final String XML_ELEMENT_TABLE_DEFINITION = "tableDefinition";

	// Objekt-Attribute
	public static final String XML_ATTRIBUTE_AUTO_TRUNC_STR = "autoTruncateStrings";

	public static final String XML_ATTRIBUTE_WARN_TRUNC_STR = "warnOnStringTruncate";

	public static final String XML_ATTRIBUTE_METHOD = "method";

	public static final String XML_ATTRIBUTE_TARGET_TABLE = "target-table";

	public static final String XML_ATTRIBUTE_TARGET_FIELD = "target-field";

	public static final String XML_ATTRIBUTE_ID = "id";

	/**
	 * Carries the id of rows and fields, while table and field definitions use the id attribute.
	 */
	public static final String XML_ATTRIBUTE_D = "d";

	///// ATTRIBUTE-VALUES
	// Encapsulation
	public static final String XML_ATTRIBUTE_VALUE_TRANSACTION = "transaction";

	// Processing-Instruction-Arguments
	public static final String XML_ATTRIBUTE_VALUE_UPDATE_ROW_IF_VALUES_EQUAL = "update-row-if=\"valuesEqual\"";

	/**
	 * Processing-instruction values are matched against the trimmed instruction data as whole
	 * strings, so spacing and double quotes must match exactly: allow-update="true" matches,
	 * allow-update='true' does not.
	 */
	public static final String XML_ATTRIBUTE_VALUE_ALLOW_UPDATE_TRUE = "allow-update=\"true\"";

	public static final String XML_ATTRIBUTE_VALUE_ALLOW_UPDATE_FALSE = "allow-update=\"false\"";

	public static final String XML_ATTRIBUTE_VALUE_TYPE_CONVERT_BINHEX2BLOB = "type-convert=\"binhex2blob\"";

	public static final String XML_ATTRIBUTE_VALUE_TYPE_CONVERT_BOOL2INT = "type-convert=\"bool2int\"";
}
