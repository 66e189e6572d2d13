package de.garrinor.core.xml.validation;

import java.io.InputStream;
import java.io.Reader;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.ls.LSInput;

/**
 * Plain holder of an {@link LSInput}, e.g. for resources handed back by an LSResourceResolver.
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

	@Override
	public boolean getCertifiedText() {
		return certifiedText;
	}
}
