/*
 * Fetches a file as Base64 text, using a token set beforehand.
 */
package de.garrinor.core.exporter.generator.rest.filedownload;

public interface FileDownloader {
	
	String downloadFileByIdAsBase64(final String id);
	void setOauthtoken(final String oauthtoken);
}
