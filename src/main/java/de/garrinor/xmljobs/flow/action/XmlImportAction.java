package de.garrinor.xmljobs.flow.action;

import de.garrinor.core.importer.XMLImportDefinitionProcessor;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.xmljobs.flow.FlowContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;

/**
 * Imports one XML stream through its import definition. The stream is read into a DOM first, as
 * the import reads its source twice (validation, then processing). Stateless, as parallel imports
 * share one instance.
 */
public class XmlImportAction {

    private XMLImportDefinitionProcessor xmlImportDefinitionProcessor;

    /**
     * @return the import's response as UTF-8 text, or null when the import gave none.
     */
    public String execute(InputStream inputStream, XMLImportDefinition importDefinition, Map<String, String> parameters,
            User user, FlowContext flowContext) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DOMSource source = new DOMSource(factory.newDocumentBuilder().parse(inputStream));
        byte[] response = xmlImportDefinitionProcessor.processImportWithDefinition(source,
                importDefinition.getContext(), importDefinition.getVersion(), importDefinition.getIdentifier(), true,
                parameters, user);
        return response != null ? new String(response, StandardCharsets.UTF_8) : null;
    }

    public void setXmlImportDefinitionProcessor(XMLImportDefinitionProcessor xmlImportDefinitionProcessor) {
        this.xmlImportDefinitionProcessor = xmlImportDefinitionProcessor;
    }
}
