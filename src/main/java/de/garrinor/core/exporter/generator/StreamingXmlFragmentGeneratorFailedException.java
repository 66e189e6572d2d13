package de.garrinor.core.exporter.generator;

/**
 * Exception that is thrown whenever the {@link StreamingXmlFragmentGenerator}
 * failed to finish the generation of the XML.
 */
public class StreamingXmlFragmentGeneratorFailedException extends
		RuntimeException {

	/**
	 * Unchecked, so it can leave handleRow and the recursive evaluation without throws clauses;
	 * the generator wraps other failures into it.
	 */
	private static final long serialVersionUID = -994784042193593709L;

	public StreamingXmlFragmentGeneratorFailedException() {
		super();
	}

	public StreamingXmlFragmentGeneratorFailedException(String message,
			Throwable cause) {
		super(message, cause);
	}

	public StreamingXmlFragmentGeneratorFailedException(String message) {
		super(message);
	}

	public StreamingXmlFragmentGeneratorFailedException(Throwable cause) {
		super(cause);
	}
}
