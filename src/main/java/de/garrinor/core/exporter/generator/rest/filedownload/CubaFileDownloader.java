/*
 * Downloads a stored file by ID through a content provider and returns it as Base64 text. The
 * access token comes from setOauthtoken, so that call has to come before a download; until then
 * null is passed on.
 */
package de.garrinor.core.exporter.generator.rest.filedownload;

import de.garrinor.core.exporter.generator.rest.v2.ContentProvider;

import java.io.InputStream;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CubaFileDownloader implements FileDownloader{

	// Log
	private static final Logger log = LoggerFactory.getLogger(CubaFileDownloader.class);
			
	private ContentProvider contentProvider;
	private String restUrl;
	
	private String oauthtoken;
	
	public CubaFileDownloader(final String restUrl,final ContentProvider contentProvider) {
		this.contentProvider = contentProvider;
		this.restUrl = restUrl;
		
	}

	@Override
	public String downloadFileByIdAsBase64(final String id) {
		StringBuilder result = new StringBuilder();
		
		String finalUrl = restUrl+"rest/v2/files/"+id;
		
		log.debug("Trying to download cuba file from url: " + finalUrl);
		
		try {
			InputStream content = contentProvider.requestContent(finalUrl,oauthtoken);
			Base64.Encoder encoder = Base64.getEncoder();

			// The whole file is held in memory. The standard encoder turns every 3 bytes into 4
			// characters, with padding and no line breaks, so 10 bytes become 16 characters.
			byte[] data = IOUtils.toByteArray(content);
			result.append(encoder.encodeToString(data));
		} catch (Exception e) {
			// On any failure the empty string is returned, so an empty result can also mean that
			// the download failed.
			log.error("Cannot download cuba file with id: "+id+" error: "+e.getMessage());
		}
		return result.toString();
	}

	@Override
	public void setOauthtoken(String oauthtoken) {
		this.oauthtoken = oauthtoken;
	}

}
