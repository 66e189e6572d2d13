package de.garrinor.core.exporter.generator;

import de.garrinor.domain.data.xml.exporter.ConversionHint;

/**
 * Transforms objects to text that gets written into the XML file. The
 * XML file might need special formats like <code>yyyy-MM-dd</code> for
 * dates and <code>0.01</code> for monetary objects. This interface treats
 * the value as an opaque object type, so that is let the transformation
 * open to the implementation (e.g. using reflection to check for the data types).
 */
public interface XmlTypeObjectTransformerService {

	/**
	 * Transform the <code>value</code> input argument to write
	 * it into the XML document. The given conversion hint is
	 * used to control the resulting format.
	 * @param value
	 *            the object that gets transformed to XML data
	 * @param conversionHint
	 *            the conversion hint after which the format is
	 *            configured
	 * @return the XML-compatible text that gets written into the
	 *         output stream after the transformation. 
	 */
	String transformToXmlType(Object value, ConversionHint conversionHint);	
}
