package de.garrinor.domain;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A stored file (script, stylesheet, schema, flow, zip) with its content.
 */
@Getter
@Setter
public class FileResource extends EntityBase {

	private static final long serialVersionUID = -2870391874512069312L;

	/** Scheme of the URI that stylesheets get as system id, resolved again through the repository. */
	public static final String URI_SCHEME = "fileresource";

	private String context;
	private String title;
	private String path;
	private String filename;
	private String hash;
	private DateTime lastChange;
	private String mimeType;
	private byte[] content;
	private String svnInfo;

	public String getContentAsUTF8String() {
		return content != null ? new String(content, StandardCharsets.UTF_8) : null;
	}

	/**
	 * Path and filename, e.g. "xslt/import/main.xsl"; the filename alone when there is no path.
	 */
	public String getFullName() {
		return StringUtils.isEmpty(path) ? filename : StringUtils.removeEnd(path, "/") + "/" + filename;
	}

	/**
	 * "fileresource:/&lt;context&gt;/&lt;full name&gt;", e.g. "fileresource:/IMPORT/xslt/main.xsl"; an
	 * absolute full name keeps its leading "/".
	 */
	public String getURI() {
		return URI_SCHEME + ":/" + StringUtils.defaultString(context) + "/" + getFullName();
	}
}
