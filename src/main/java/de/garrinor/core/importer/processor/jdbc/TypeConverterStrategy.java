package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.ConversionHint;

import java.util.List;

/**
 *         Strategy to convert a value retrieved from the parsed XML file into
 *         the type of the target field. It is assumed that a set of conversion
 *         functions must be provided by implementing classes.
 */
public interface TypeConverterStrategy {

	public Object convert(String targetType, int targetFieldSize, String xmlValue, List<ConversionHint> conversionHints, String targetField);

}
