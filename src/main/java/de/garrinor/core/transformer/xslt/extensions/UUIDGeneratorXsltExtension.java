package de.garrinor.core.transformer.xslt.extensions;

import de.garrinor.core.transformer.xslt.AbstractXsltExtension;
import de.garrinor.utils.GarrinorUtils;

/**
 * Generiert eine UUID
 */
public class UUIDGeneratorXsltExtension extends AbstractXsltExtension {

    /**
     * Generiert eine UUID-String und gibt diesen zurück
     * @return UUID-String
     */
    public String generateGuid(Object... params) {
        // Any number of arguments of any type is accepted and ignored. The result comes only from
        // GarrinorUtils.generateUuid.
        return GarrinorUtils.generateUuid();
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#getExtensionNamespace()
     */
    @Override
    public String getExtensionNamespace() {
        return "http://www.garrinor.de/extensions/uuidgen";
    }

    /* (non-Javadoc)
     * @see de.garrinor.core.transformer.xslt.AbstractXsltExtension#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return true;
    }
}
