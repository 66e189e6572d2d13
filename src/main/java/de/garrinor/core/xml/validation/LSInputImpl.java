/*
 * Holds an input for the schema resolver, which fills in only the byte stream and the system id;
 * Lombok writes the other accessors.
 */
package de.garrinor.core.xml.validation;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

import lombok.Getter;
import lombok.Setter;

/**
 * Plain holder of an input for schema resource resolvers.
 */
@Getter
@Setter
public class LSInputImpl implements LSInput {

	private Reader characterStream;
	private InputStream byteStream;
	private String stringData;
	private String systemId;
	private String publicId;
	private String baseURI;
	private String encoding;
	private boolean certifiedText;

	/**
	 * Lombok would name this boolean getter isCertifiedText, but LSInput requires
	 * getCertifiedText.
	 */
	@Override
	public boolean getCertifiedText() {
		return certifiedText;
	}

}
