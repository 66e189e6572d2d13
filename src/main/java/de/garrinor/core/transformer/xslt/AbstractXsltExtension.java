package de.garrinor.core.transformer.xslt;

import java.text.MessageFormat;

/**
 * <p>
 * Basis for the extension of XSL.
 * </p>
 * 
 * <pre>{@code
 * <xsl:stylesheet version = "1.0"
 *                 xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
 *                 xmlns:custom="your.java.package.MyTransformer">
 * <xsl:variable name="height"><xsl:value-of select="custom:doTransform('someParameter')"/></xsl:variable>
 * </xsl:stylesheet>
 * }</pre>
 * 
 * <p>
 * The <code>TransformerInfo</code> object is available.
 * </p>
 * 
 * <pre>{@code
 * // The TransformerInfo are only avaialble if the property is set.
 * TransformerInfo transInfo = this.getTransformerInfo();
 * }</pre>
 * 
 */
public abstract class AbstractXsltExtension implements XsltExtension {

    /**
     * Set by the transformer before the stylesheet calls the extension; null until then.
     */
    private TransformerInfo transformerInfo;

    @Override
    public String toString() {
        // Always prints the base class name, never the subclass, so only the namespace tells
        // extensions apart, e.g. "urn:x [de.garrinor...AbstractXsltExtension]".
        return MessageFormat.format("{0} [{1}]", this.getExtensionNamespace(), AbstractXsltExtension.class.getName());
    }

    /**
     * <p>
     * Setzt <code>TransformerInfo</code>, so dass das aktulle Beispiel auf diese Property
     * zugreifen kann.
     * </p>
     * 
     * @param transformerInfo
     *        the transformerInfo to set
     */
    @Override
    public void setTransformerInfo(final TransformerInfo transformerInfo) {
        // Overwrites any earlier value; the last call wins.
        this.transformerInfo = transformerInfo;
    }

    /**
     * <p>
     * {@link TransformerInfo} objekt, welches Informationen z.B. zur Datenbank enthält.
     * </p>
     * 
     */
    public TransformerInfo getTransformerInfo() {
        return transformerInfo;
    }

}
