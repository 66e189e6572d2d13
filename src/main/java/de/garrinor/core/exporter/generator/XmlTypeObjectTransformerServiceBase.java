/*
 * Helpers for type transformers that turn column values into XML text. They format epoch
 * milliseconds as schema dates, strip characters that XML 1.0 cannot hold, and unpack a zipped
 * byte stream, falling back to the raw bytes. The methods keep no state, so subclasses may call
 * them in any order.
 */
package de.garrinor.core.exporter.generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlTypeObjectTransformerServiceBase {

    private static final Logger log = LoggerFactory.getLogger(XmlTypeObjectTransformerServiceBase.class);

    /**
     * Ticks are epoch milliseconds, read in the JVM's default time zone. printOnlyDate selects
     * xs:date output; otherwise xs:dateTime with the zone offset is printed.
     */
    protected String convertTicksToXmlDate(long ticks, boolean printOnlyDate) {
        String res = "";
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTime(new Date(ticks));
        if (printOnlyDate) {
            res = DatatypeConverter.printDate(gregorianCalendar);
        } else {
            res = DatatypeConverter.printDateTime(gregorianCalendar);
        }
        return res;
    }

    protected String cleanXMLString(String in) {
        char[] emptyChars = new char[0];
        if (StringUtils.isNotEmpty(in)) {
            final StringBuilder buffer = new StringBuilder();
            // Walks by code point, not by char, so a surrogate pair is read as one supplementary
            // code point and the index advances by two. A lone surrogate lies outside every range
            // and is dropped.
            for (int i = 0; i < in.length(); ) {
                final int unicodeCp = in.codePointAt(i);
                buffer.append(unicodeCp == 0x9 || unicodeCp == 0xA || unicodeCp == 0xD
                        || unicodeCp >= 0x20 && unicodeCp <= 0xD7FF
                        || unicodeCp >= 0xE000 && unicodeCp <= 0xFFFD
                        || unicodeCp >= 0x10000 && unicodeCp <= 0x10FFFF ? Character.toChars(unicodeCp) : emptyChars);
                i += Character.charCount(unicodeCp);
            }
            return buffer.toString();
        } else {
            return "";
        }
    }

    /**
     * Buffers the whole stream first, so the raw bytes stay available as the result when the data
     * is not a zip or unzipping fails.
     */
    protected byte[] tryUnzip(InputStream in) throws IOException {
        byte[] res = IOUtils.toByteArray(in);
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(res));
            // Only the first entry is extracted. A null entry, as for input that is not a zip,
            // leaves the raw bytes as the result.
            ZipEntry entry = zipInputStream.getNextEntry();
            if (entry != null) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                IOUtils.copy(zipInputStream, outputStream);
                // The result is replaced only after the copy finishes, so an exception while
                // copying still returns the raw bytes.
                res = outputStream.toByteArray();
            }
            IOUtils.closeQuietly(zipInputStream);
        } catch (Exception e) {
            log.warn("unzip of blob failed", e);
        }
        return res;
    }
}
