package de.garrinor.core.transformer.xslt;

import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.extensions.ExtensionNamespaceSupport;
import org.apache.xalan.extensions.ExtensionNamespacesManager;
import org.apache.xalan.templates.StylesheetRoot;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.utils.DefaultErrorHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;
import org.w3c.dom.Node;

/**
 * <p>
 * This a somehow "harmfull" solution for 3rd-party components to provide
 * and Spring based extension mecheanism. The classes used in the templates
 * could be initialized using Springs reflection modul. The default
 * <code>xalan</code> libraray can only create own objects using a default
 * concstructor.
 * </p>
 * 
 */
public class SpringBasedExtensibleXsltTransformer implements ExtensibleXsltTransformer {

    private static final Logger log = LoggerFactory.getLogger(SpringBasedExtensibleXsltTransformer.class);

    /**
     * Must be set before the first transform, because the namespace cache is built from this list.
     */
    private List<XsltExtension> xsltExtensionRepository = null;

    /**
     * Cahched tree of extension namespace and the associated classes.
     */
    private HashMap<String, Class< ? >> cachedExtensionNamespaces;

    /**
     * Handler class of the xalan extenions framework, which handles in this
     * implementation sping based extensions. Required to be spring based.
     */
    private String extensionHandlerClass;

    /**
     * <p>
     * Reposity to accesse resources from the XSL-Template engine by the 'transform'
     * command.
     * </p>
     */
    private FileResourceRepository fileResourceRepository;

    /**
     * <p>
     * Reposity to accesse resources from the XSL-Template engine by the 'transform'
     * command.
     * </p>
     * 
     * @param fileResourceRepository The fileResourceRepository to set.
     */
    public void setFileResourceRepository(final FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    @Override
    public Exception transform(final TransformerInfo transformerInfo) throws TransformerException {
        // The order matters. Xalan's own entries for our namespaces are removed before the
        // Spring-based ones are registered; otherwise Xalan would instantiate those classes
        // through a default constructor.
        Assert.notNull(transformerInfo, "The transformer configuration cannot be null");

        TransformerImpl xalanTransformer = prepareXalanTransformer(transformerInfo);
        removeInvalidRegisteredExtensions(xalanTransformer);
        registerSpringBasedExtensions(xalanTransformer, transformerInfo);

        // Entries with a null value are skipped, and that parameter keeps its stylesheet default.
        Map<String, String> parameterMap = transformerInfo.getParameterMap();
        for (Map.Entry<String, String> parameter : parameterMap.entrySet()) {
            if (parameter.getValue() != null) {
                xalanTransformer.setParameter(parameter.getKey(), parameter.getValue());
            }
        }

        // The result is produced first, so the response node is written only after the extensions
        // have filled it during the transform.
        xalanTransformer.transform(transformerInfo.getXmlSource(), transformerInfo.getXmlResult());
        writeReturnResponse(transformerInfo);

        // Errors handled by the error listener are recorded rather than thrown. Callers get that
        // recorded exception, or null if there was none.
        return xalanTransformer.getExceptionThrown();
    }

    /**
     * <p>
     * Writes the response node of the transformer info as indented XML
     * to the response stream, if a response stream is set.
     * </p>
     */
    private void writeReturnResponse(final TransformerInfo transformerInfo) throws
            TransformerFactoryConfigurationError, TransformerConfigurationException, TransformerException {
        // Without a response stream nothing is written, and the response node is not touched.
        if (transformerInfo.getXmlResponse() != null) {
            OutputStream xmlReturnResult = transformerInfo.getXmlResponse();
            Node resultNode = transformerInfo.getXmlResponseNode();

            // A transformer without a stylesheet copies the DOM node unchanged to the stream,
            // indented.
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(resultNode), new StreamResult(xmlReturnResult));
        }
    }

    /**
     * <p>
     * Register the 'Spring' based xsl extenstions for the xslt transformer.
     * </p>
     * 
     * @param xalanTransformer
     * @param transformerConfiguration
     */
    private void registerSpringBasedExtensions(final TransformerImpl xalanTransformer, 
                                               final TransformerInfo transformerConfiguration) {
        // The stylesheet is compiled fresh for each transform, so these registrations do not pile
        // up across calls.
        StylesheetRoot stylesheet = xalanTransformer.getStylesheet();
        ExtensionNamespacesManager extensionNamespacesManager = stylesheet.getExtensionNamespacesManager();
        Map<String, Class< ? >> extensionNamespaceCache = getExtensionNamespaceCache();
        for (Map.Entry<String, Class< ? >> extensionNamespace : extensionNamespaceCache.entrySet()) {
            String namespace = extensionNamespace.getKey();
            Class< ? > extensionClass = extensionNamespace.getValue();
            // These arguments go to the handler named by extensionHandlerClass: namespace, the
            // "springbean" language tag, the extension class, the current transformer info and the
            // full extension list. Their order must match what that handler expects.
            Object[] parameters = { namespace, "springbean", extensionClass, transformerConfiguration, xsltExtensionRepository };
            // Xalan creates the handler class by name and only loads it when the stylesheet first
            // uses the namespace.
            ExtensionNamespaceSupport namespaceSupport = new ExtensionNamespaceSupport(namespace, extensionHandlerClass, parameters);
            extensionNamespacesManager.registerExtension(namespaceSupport);
        }
    }

    /**
     * Remove invalid namespace extensions from the prepared xalan transformer. Otherwise, the
     * xalan framework uses this empty extensions. The instansiaton of this empty extensions
     * can not be done without an default constructor.
     * 
     * @param xalanTransformer
     */
    private void removeInvalidRegisteredExtensions(final TransformerImpl xalanTransformer) {
        // collected first, the extensions are removed after the loop
        List<ExtensionNamespaceSupport> listOfInvalidNamespaces = new ArrayList<ExtensionNamespaceSupport>();
        // Only namespaces of configured extensions are removed; all others stay with Xalan's
        // default handling.
        Map<String, Class< ? >> extensionNamespaceCache = getExtensionNamespaceCache();
        StylesheetRoot stylesheet = xalanTransformer.getStylesheet();
        if (stylesheet != null) {
            Collection<ExtensionNamespaceSupport> extensions = stylesheet.getExtensions();
            if (extensions != null) {
                for (ExtensionNamespaceSupport extension : extensions) {
                    if (extensionNamespaceCache.containsKey(extension.getNamespace())) {
                        listOfInvalidNamespaces.add(extension);
                    }
                }
            }
            // Removal happens outside the loop above, because removing from the collection being
            // iterated fails with ConcurrentModificationException in the usual Java collections.
            for (ExtensionNamespaceSupport invalidNamespace : listOfInvalidNamespaces) {
                extensions.remove(invalidNamespace);
            } 
        }

    }

    /**
     * <p>
     * Creates the transformer for the XSL of the transformer info and casts it
     * to the xalan implementation.
     * </p>
     * 
     * @param transformerInfo instance of class TransformerConfiguration represents
     *        and transformation.
     * @return instance of xalan implementation or <code>null</code> if it couldn't be created.
     * @throws TransformerConfigurationException if the xsl does not compile
     */
    private TransformerImpl prepareXalanTransformer(final TransformerInfo transformerInfo) throws TransformerConfigurationException {
        Transformer transformer = null;
        // xsl:include, xsl:import and document() lookups are resolved through the file resource
        // repository.
        TransformationResourceResolverDb resourceResolver = new TransformationResourceResolverDb(fileResourceRepository);
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            transformerFactory.setURIResolver(resourceResolver);
            // Compile errors are thrown as TransformerConfigurationException; Xalan's default
            // listener only prints them and hands back a transformer that cannot run.
            transformerFactory.setErrorListener(new DefaultErrorHandler(true));

            StreamSource xslSource = new StreamSource(new ByteArrayInputStream(transformerInfo.getXsl().getContent()));
            // The system id lets relative hrefs in includes resolve against the XSL's own URI.
            xslSource.setSystemId(transformerInfo.getXsl().getURI());
            transformer = transformerFactory.newTransformer(xslSource);
            transformer.setErrorListener(new DefaultErrorHandler(true));
            return (TransformerImpl)transformer;
        } catch (TransformerConfigurationException e) {
            // A compile error is logged and rethrown; the other failures below are logged and the
            // method returns null.
            log.error("The Transformer couldn't be configured with the xsl file.", e);
            throw e;
        } catch (ClassCastException e) {
            log.error("The 'javax.xml.transform.Transformer' is not implementd by xalan, it was '"
                      + transformer.getClass().getName() + "'.", e);
        } catch (Exception e) {
            log.error("An error occured while preparing the xalan transformer implementation.", e);
        }
        return null;
    }

    private synchronized Map<String, Class< ? >> getExtensionNamespaceCache() {
        if (cachedExtensionNamespaces == null) {
            // Built once from the list present at first use; a later setXsltExtensionRepository
            // does not rebuild it.
            cachedExtensionNamespaces = new HashMap<String, Class< ? >>(xsltExtensionRepository.size());
            for (XsltExtension xsltExtension : xsltExtensionRepository) {
                // Keyed by namespace, so a later extension with the same namespace replaces an
                // earlier one. Only the class is kept, not the instance.
                cachedExtensionNamespaces.put(xsltExtension.getExtensionNamespace(), xsltExtension.getClass());
            }
        }
        return cachedExtensionNamespaces;

    }

    /**
     * Sets the Handler class of the xalan extension as String.
     * 
     * @param extensionHandlerClass Required! The extension namespace managers are dynamically loaded and 'lazy'
     * i.e. loaded at upon the first function reference in the stylesheet to enclose this extension.
     */
    @Required
    public void setExtensionHandlerClass(final String extensionHandlerClass) {
        // A fully qualified class name; Xalan loads the class by this name when an extension
        // namespace is first used.
        this.extensionHandlerClass = extensionHandlerClass;
    }

    public void setXsltExtensionRepository(final List<XsltExtension> xsltExtensionRepository) {
        this.xsltExtensionRepository = xsltExtensionRepository;
    }

}
