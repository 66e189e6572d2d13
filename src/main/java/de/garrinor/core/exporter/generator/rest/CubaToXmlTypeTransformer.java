/*
 * Converts values read from REST JSON rows into strings for XML output. Strings exactly as long as
 * the pattern yyyy-MM-dd HH:mm:ss.SSS are tried as timestamps and rewritten in ISO form with a T
 * separator. Strings with the FILE_DOWNLOAD hint are replaced by the Base64 content the
 * FileDownloader fetches for that id. Float, Double and BigDecimal use the XML Schema printers of
 * DatatypeConverter, and anything else uses toString. Every result except a download then passes
 * through the inherited cleanXMLString.
 */
package de.garrinor.core.exporter.generator.rest;

import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerService;
import de.garrinor.core.exporter.generator.XmlTypeObjectTransformerServiceBase;
import de.garrinor.core.exporter.generator.rest.filedownload.FileDownloader;
import de.garrinor.domain.data.xml.exporter.ConversionHint;

import java.math.BigDecimal;

import javax.xml.bind.DatatypeConverter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubaToXmlTypeTransformer extends XmlTypeObjectTransformerServiceBase
		implements XmlTypeObjectTransformerService {
	private static final Logger log = LoggerFactory.getLogger(CubaToXmlTypeTransformer.class);

	/**
	 * In the runner, this same instance receives the REST V2 OAuth token before any rows are
	 * handed out, and downloads use that token.
	 */
	private FileDownloader fileDownloader;

	public CubaToXmlTypeTransformer(FileDownloader fileDownloader) {
		this.fileDownloader = fileDownloader;
	}

	@Override
	public String transformToXmlType(Object object, ConversionHint conversionHint) {
		String stringResult = "";
		// Only the download branch clears this flag, so Base64 content skips cleanXMLString.
		boolean cleanString = true;
		// The value must be non-null, because getClass() would throw otherwise; JsonDataRow passes
		// only non-null values.
		log.debug("Trying to convert the object class {} into a valid xml type.", object.getClass().getName());

		// 23 is the length of the pattern below. The length test runs first, so a 23-character
		// string with the FILE_DOWNLOAD hint is tried as a timestamp, not used as a file id. A
		// string that does not parse keeps its original text.
		if (object instanceof String && ((String) object).length() == 23) {
			// evaluate correct time format
			String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
			try {
				DateTime dateTime = DateTime.parse((String) object, DateTimeFormat.forPattern(pattern));
				stringResult = dateTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS");
			}
			// if correct time format evaluation is not possible, just return original
			catch (Exception e) {
				stringResult = object.toString();
			}
		} else if (object instanceof String && conversionHint == ConversionHint.FILE_DOWNLOAD) {
			stringResult = fileDownloader.downloadFileByIdAsBase64(object.toString());
			cleanString = false;
		} else if (object instanceof Float) {
			stringResult = DatatypeConverter.printFloat((Float) object);
		} else if (object instanceof Double) {
			stringResult = DatatypeConverter.printDouble((Double) object);
		} else if (object instanceof BigDecimal) {
			stringResult = DatatypeConverter.printDecimal((BigDecimal) object);
		} else {
			stringResult = object.toString();
		}

		log.debug("Returning the string represantation of the object with original type '{}'",
				object.getClass().getName());

		return cleanString ? cleanXMLString(stringResult) : stringResult;
	}
}
