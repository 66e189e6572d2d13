package de.garrinor.core.transformer.xslt;

import javax.xml.transform.TransformerException;

/**
 * <p>
 * Interface for an XSL transformer class, which can executed any XSL,
 * with or without each needed parameter.
 * </p>
 * 
 */
public interface ExtensibleXsltTransformer {

    /**
     * Executes any transformation.
     * 
     * @param transformerConfiguration given parameters for the transformation.
     * @return The exception thrown by the transformer engine during transformation
     *         or <code>null</code> if none occured.
     * @throws TransformerException Xalan exceptions occurs during XSLT engine creation
     */
    Exception transform(TransformerInfo transformerConfiguration) throws TransformerException;

}
