/*
 * Turns one non-null JDBC column value into XML schema text, choosing the form by the value's
 * runtime type and the conversion hint. Dates become xs:date or xs:dateTime, and character LOBs
 * are read fully into memory. Blobs are encoded as base64 or hex, optionally unzipped first, and
 * numbers use the schema printers. A BOOLEAN hint then replaces the text with true or false. Every
 * result passes through the XML character filter, and a LOB that cannot be read is logged and
 * yields "".
 */
package de.garrinor.core.exporter.generator.jdbc;

import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerServiceBase;
import de.garrinor.domain.data.xml.exporter.ConversionHint;

import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialClob;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlToXmlTypeObjectTransformerService extends XmlTypeObjectTransformerServiceBase implements
        XmlTypeObjectTransformerService {

    private static final Logger log = LoggerFactory.getLogger(SqlToXmlTypeObjectTransformerService.class);

    @Override
    public String transformToXmlType(Object object, ConversionHint conversionHint) {
        String stringResult = "";
        // The object must not be null, because getClass is called before any branch.
        log.debug("Trying to convert the object class {} into a valid xml type.", object.getClass().getName());
        /*
         * See and use SimpleTypeConverter (Spring) and ConvertUtils (Commons Beanutils)
         */
        if (object instanceof String) {
            stringResult = object.toString();
        } else if (object instanceof Date) {
            Date dateObject = (Date) object;
            // Only the DATE hint drops the time part; any other hint, including null, prints a
            // full dateTime.
            stringResult = convertTicksToXmlDate(dateObject.getTime(), conversionHint == ConversionHint.DATE);
        } else if (object instanceof Timestamp) {
            Timestamp dateObject = (Timestamp) object;
            stringResult = convertTicksToXmlDate(dateObject.getTime(), conversionHint == ConversionHint.DATE);
        } else if (object instanceof SerialClob) {
            try {
                log.warn("Fieldvalue is SerialClob! This should not be used anymore.");
                // no charset-conversion
                InputStream inputStream = ((SerialClob) object).getAsciiStream();
                StringWriter writer = new StringWriter();
                // TODO Find a better way to read the content of the clob. Maybe
                // apache commons io?
                // or a clob to string conversion in spring?
                IOUtils.copy(inputStream, writer, "ISO-8859-1");
                stringResult = writer.toString();
            } catch (Exception e) {
                log.error(String.format("Fetching the value from '%s' failed.", object.getClass().getName()), e);
            }
        } else if (object instanceof Clob) {
            try {
                StringWriter writer = new StringWriter();
                // The character stream is copied in full, so the whole CLOB is held in memory. On
                // failure the result stays "".
                IOUtils.copy(((Clob) object).getCharacterStream(), writer);
                stringResult = writer.toString();
            } catch (Exception e) {
                log.error(String.format("Fetching the value from '%s' failed.", object.getClass().getName()), e);
            }
        } else if (object instanceof Blob) {
            try {
                InputStream inputStream = ((Blob) object).getBinaryStream();
                // With an unzip hint, the first zip entry is encoded, or the raw bytes when the
                // data is not a zip. HEX_BINARY gives lowercase hex of the raw bytes, and any
                // other hint gives base64. For example, bytes 0x01 0xFF become "01ff" or "Af8=".
                if (conversionHint == ConversionHint.UNZIP_BASE64ENC || conversionHint == ConversionHint.UNZIP_HEXBINENC) {
                    byte[] unzippedData = tryUnzip(inputStream);
                    stringResult = conversionHint == ConversionHint.UNZIP_BASE64ENC ? Base64
                            .encodeBase64String(unzippedData) : Hex.encodeHexString(unzippedData);
                } else if (conversionHint == ConversionHint.HEX_BINARY) {
                    stringResult = Hex.encodeHexString(IOUtils.toByteArray(inputStream));
                } else {
                    stringResult = Base64.encodeBase64String(IOUtils.toByteArray(inputStream));
                }
            } catch (Exception e) {
                log.error(String.format("Fetching the value from '%s' failed.", object.getClass().getName()), e);
            } catch (OutOfMemoryError e) {
                log.error("Processing of BLOB failed - not enough memory available!", e);
            }
        } else if (object instanceof Float) {
            stringResult = DatatypeConverter.printFloat((Float) object);
        } else if (object instanceof Double) {
            stringResult = DatatypeConverter.printDouble((Double) object);
        } else if (object instanceof BigDecimal) {
            stringResult = DatatypeConverter.printDecimal((BigDecimal) object);
        } else {
            // Every other type, such as integers and Booleans, falls back to toString.
            stringResult = object.toString();
        }
        // Applied after type conversion: only exactly "1" or a Boolean true gives "true", while "0",
        // the text "true" or "" give "false".
        if (conversionHint == ConversionHint.BOOLEAN) {
            // maybe there is a better way... we use the basic "sql-like" conversions
            // TODO: check this for oracle, there is no boolean type, it's a number!
            stringResult = DatatypeConverter.printBoolean(StringUtils.equals(stringResult, "1") || Boolean.TRUE.equals(object));
        }
        log.debug("Returning the string represantation of the object with original type '{}'", object.getClass()
                .getName());
        return cleanXMLString(stringResult);
    }
}
