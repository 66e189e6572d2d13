/*
 * Turns one XML text value into a JDBC-ready object, picking the branch by a case-insensitive
 * match on the vendor column type name. Character types give back the string, cut to the column
 * size only when a truncation hint is set. Numeric types give a Double. Date types parse XML
 * Schema date text into a Timestamp. BLOB decodes hex or Base64 into bytes. Hints are only tested
 * with contains, so their order in the list is irrelevant, and parse failures are wrapped in
 * TypeConverterStrategyException.
 */
package de.garrinor.core.importer.processor.jdbc;

import de.garrinor.domain.data.xml.importer.ConversionHint;

import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Converts XML string values into JDBC values depending on the vendor specific column type.
 * </p>
 */
public class TypeConverterStrategyUniversal implements TypeConverterStrategy {

    private static final Logger log = LoggerFactory.getLogger(TypeConverterStrategyUniversal.class);

    @Override
    public Object convert(String vendorSpecificType, int columnSize, String xmlValue, List<ConversionHint> conversionHints, String targetField) {
        Object convertedObject = null;
        // vendorSpecificType is dereferenced at once, so it must not be null. On the character
        // path, xmlValue must not be null either.
        if (vendorSpecificType.equalsIgnoreCase("VARCHAR2")
           || vendorSpecificType.equalsIgnoreCase("VARCHAR")
           || vendorSpecificType.equalsIgnoreCase("CHAR")) {
            // A columnSize of zero or less turns the length check off. Length counts UTF-16
            // chars, so columnSize 5 with "abcdefg" gives "abcde" when a truncation hint is set.
            if (columnSize > 0 && xmlValue.length() > columnSize) {
                // The warning hint is tested first, so if both truncation hints are present the
                // value is cut and logged.
                if(conversionHints.contains(ConversionHint.TRUNC_STR_WITH_WARN)) {
                	log.warn("Zeichenkette zu lang für die Spalte '{}' Wert: '{}', " +
                	         "Wert wird abgeschnitten auf {} Zeichen.", targetField, xmlValue, columnSize);
                	convertedObject = xmlValue.substring(0, columnSize);
                } else if(conversionHints.contains(ConversionHint.TRUNC_STR_W_OUT_WARN)) {
                	convertedObject = xmlValue.substring(0, columnSize);
                } else{
                	// With no truncation hint, an overlong value is still passed on whole; only
                	// the log records it.
                	log.warn("Zeichenkette zu lang ({} Zeichen) für die Spalte '{}' Wert: '{}', wird nicht abgeschnitten!", xmlValue.length(), targetField, xmlValue);
                    convertedObject = xmlValue;
                } 
            } else {
                convertedObject = xmlValue;
            }
        } else if (vendorSpecificType.equalsIgnoreCase("NUMBER") 
                  || vendorSpecificType.equalsIgnoreCase("float") 
                  || vendorSpecificType.equalsIgnoreCase("numeric")) {
            // The value starts at 0.0, so a blank value gives 0.0. With BOOLEAN_TO_INT, anything
            // other than "true" or "1" (such as "false" or "yes") also gives 0.0.
            Double valueDouble = new Double(0);
            // With BOOLEAN_TO_INT the text is never parsed as a number, so "2" becomes 0.0 rather
            // than 2.0.
            if (conversionHints.contains(ConversionHint.BOOLEAN_TO_INT)) {
                if (xmlValue.equalsIgnoreCase("true") || xmlValue.equalsIgnoreCase("1")) {
                    valueDouble = new Double(1);
                }
            } else {
                if (StringUtils.isNotBlank(xmlValue)) {
                    try {
                        // parseDouble accepts "1e3" as 1000.0, but "1,5" fails and is wrapped.
                        valueDouble = Double.parseDouble(xmlValue);
                    } catch (Exception e) {
                        throw new TypeConverterStrategyException(vendorSpecificType, xmlValue, e);
                    }
                }
            }
            convertedObject = valueDouble;
        } else if ((vendorSpecificType.equalsIgnoreCase("DATE") 
                   || vendorSpecificType.equalsIgnoreCase("TIMESTAMP")
                   || vendorSpecificType.equalsIgnoreCase("datetime"))
                   && StringUtils.isNotBlank(xmlValue)) {
            try {
                XMLGregorianCalendar date = DatatypeFactory.newInstance().newXMLGregorianCalendar(xmlValue);
                // A value without a time zone is read in the JVM default zone by
                // toGregorianCalendar.
                GregorianCalendar calendar = date.toGregorianCalendar();
                convertedObject = new Timestamp(calendar.getTimeInMillis());
            } catch (Exception e) {
                throw new TypeConverterStrategyException(vendorSpecificType, xmlValue, e);
            }
        } else if (vendorSpecificType.equalsIgnoreCase("BLOB") && StringUtils.isNotBlank(xmlValue)) {
            if(conversionHints.contains(ConversionHint.BINARY_HEX_TO_BLOB)) {
				try {
					// Hex input needs an even number of hex digits, so "abc" throws
					// DecoderException.
					convertedObject = Hex.decodeHex(xmlValue.toCharArray());
				} catch (DecoderException e) {
					throw new TypeConverterStrategyException(vendorSpecificType, xmlValue, e);
				}
            } else {
            	convertedObject = Base64.decodeBase64(xmlValue);
            }
        } else if (vendorSpecificType.equalsIgnoreCase("CLOB")) {
            convertedObject = xmlValue; // STRING
        } else {
            // other types and blank date/binary values are passed through unchanged
            convertedObject = xmlValue;
        }
        return convertedObject;
    }

}
