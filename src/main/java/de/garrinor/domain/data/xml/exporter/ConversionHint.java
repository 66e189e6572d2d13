/*
 * Lists the value conversions a mapping or attribute can ask for, each tied to the lowercase text
 * used to name it. forValue turns that text back into a constant.
 */
package de.garrinor.domain.data.xml.exporter;

public enum ConversionHint {
	NONE("none"),						//$NON-NLS-1$
	BOOLEAN("boolean"),					//$NON-NLS-1$
	DATE("date"),						//$NON-NLS-1$
	HEX_BINARY("blob_hex"),				//$NON-NLS-1$
	FILE_DOWNLOAD("file_download"),		//$NON-NLS-1$
	UNZIP_BASE64ENC("unzip_base64_encode"),	//$NON-NLS-1$
	UNZIP_HEXBINENC("unzip_hexbin_encode");	//$NON-NLS-1$

	private final String conversionHint;

	ConversionHint(String conversionHint) {
		this.conversionHint = conversionHint;
	}

	public String getConversionHint() {
		return conversionHint;
	}

	/**
	 * Scans the constants in order and compares text exactly and case-sensitively. For example,
	 * "blob_hex" yields HEX_BINARY, but "BLOB_HEX" throws. Null also throws, because equals(null)
	 * is false for every constant.
	 */
	public static ConversionHint forValue(String conversionHint) throws IllegalArgumentException {
		for (ConversionHint c : ConversionHint.values()) {
			if (c.getConversionHint().equals(conversionHint)) {
				return c;
			}
		}
		throw new IllegalArgumentException("'" + conversionHint + "' is no valid conversion hint specification.");
	}
}
