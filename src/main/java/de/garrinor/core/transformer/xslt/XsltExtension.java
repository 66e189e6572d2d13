package de.garrinor.core.transformer.xslt;

/**
 * <p>
 * An XSLT extension bean, bound to the stylesheet namespace it serves.
 * </p>
 */
public interface XsltExtension {

    String getExtensionNamespace();

    /**
     * @return <code>false</code> if each transformation needs its own instance.
     */
    boolean isSingleton();

    void setTransformerInfo(TransformerInfo transformerInfo);

}
