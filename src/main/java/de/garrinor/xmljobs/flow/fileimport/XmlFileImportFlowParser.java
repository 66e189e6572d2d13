/*
 * Turns a stored flow definition in the xml-file-import-flow namespace into a wired
 * XmlFileImportFlow. parseXmlFlow reads the resource bytes and validates them through the base
 * class. It then walks the document with one XMLTag cursor: first the folder settings, then the
 * imports element with its import entries and Groovy hooks. Each helper moves the cursor down with
 * gotoChild and must restore it with gotoParent, because its caller continues from the cursor's
 * position. The injected executor, definition processor, repository and authentication adapter are
 * passed into the objects built, so their setters must be called before parsing.
 */
package de.garrinor.xmljobs.flow.fileimport;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.bss.adapter.BssAuthenticationAdapter;
import de.garrinor.core.importer.XMLImportDefinitionProcessor;
import de.garrinor.core.xml.partialdom.PartialDomService;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.XMLImportDefinition;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.xmljobs.flow.AbstractFlowParser;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.action.FolderQueryAction;
import de.garrinor.xmljobs.flow.action.XmlImportAction;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Parse the xml-file-import-flow-1.0.xsd
 */

public class XmlFileImportFlowParser extends AbstractFlowParser {

    public static final Logger log = LoggerFactory.getLogger(XmlFileImportFlowParser.class);

    // namespaces
    private static final String VERSION_ATTRIBUTE = "version";
    private static final String NAMESPACE = "http://www.garrinor.de/schema/xml-file-import-flow";

    /**
     * Only "1.0" is listed; a root whose version attribute is absent or different is rejected by
     * supports.
     */
    private static final List<String> SUPPORTED_VERSIONS = Arrays.asList("1.0");

    private static final String XSD_FILE_LOCATION = "/xmljobs/xml-file-import-flow-1.0.xsd";

    // folder
    private static final String TAG_FOLDER = "folder";
    private static final String ATTRIBUTE_FOLDER_NAME = "name";
    private static final String ATTRIBUTE_FOLDER_WILDCARD = "wildcard";
    private static final String ATTRIBUTE_FOLDER_QUIET_PERIOD = "quiet-period";

    // imports
    private static final String TAG_IMPORTS = "imports";
    private static final String ATTRIBUTE_PARALLEL = "parallel";
    private static final String TAG_IMPORT = "import";
    private static final String TAG_CONDITIONS = "conditions";
    private static final String TAG_FILE_NAME = "file-name";
    private static final String ATTRIBUTE_FILE_NAME_WILDCARD = "wildcard";
    private static final String TAG_XPATH = "xpath";
    private static final String ATTRIBUTE_XPATH_BASE_TAG = "base-tag";
    private static final String ATTRIBUTE_XPATH_EXPRESSION = "expression";
    private static final String TAG_IMPORT_DEF = "import-def";
    private static final String TAG_CONTEXT = "context";
    private static final String TAG_IDENTIFIER = "identifier";
    private static final String TAG_VERSION = "version";

    // import scripts
    private static final String TAG_IMPORT_SUCCESSFUL = "on-import-successful";
    private static final String TAG_IMPORT_NOT_FOUND = "on-import-not-found";
    private static final String TAG_IMPORT_EXCEPTION = "on-import-exception";

    // parameters
    private static final String TAG_IMPORT_PARAMETERS = "parameters";
    private static final String TAG_IMPORT_PARAMETER = "parameter";
    private static final String TAG_IMPORT_USER_PARAMETERS = "user-parameters";
    private static final String TAG_IMPORT_USER_ID = "user-id";
    private static final String TAG_IMPORT_USER_NAME = "user-name";
    private static final String ATTRIBUTE_IMPORT_PARAMETER_NAME = "name";
    private static final String ATTRIBUTE_IMPORT_PARAMETER_VALUE = "value";

    private ExecutorService importFileExecutorService;

    private XMLImportDefinitionProcessor xmlImportDefinitionProcessor;

    public FileResourceRepository fileResourceRepository;
    private BssAuthenticationAdapter bssAuthenticationAdapter;


    @Override
    protected String getXsdFileLocation() {
        return XSD_FILE_LOCATION;
    }

    @Override
    public boolean supports(Element root) {

        // Both checks must pass; a document in the right namespace but with version "2.0" is not
        // handled by this parser.
        return NAMESPACE.equals(root.getNamespaceURI()) && SUPPORTED_VERSIONS.contains(root.getAttribute(VERSION_ATTRIBUTE));
    }

    @Override
    public XmlFlow parseXmlFlow(FileResource flowFileResource) {

        log.info(String.format("Start parsing xml-file-import-flow from File: %s", flowFileResource.getFullName()));

        // read xml content
        XMLTag $ = XMLDoc.from(new ByteArrayInputStream(flowFileResource.getContent()), false);
        // Validation runs before navigation, so the later gotoChild calls meet the structure the
        // schema requires.
        validate($);

        // now gradually create, parse and aggregate the parsed objects

        XmlFileImportFlow xmlFileImportFlow = createXmlFileImportFlow();
        xmlFileImportFlow.setImportFileExecutorService(importFileExecutorService);

        xmlFileImportFlow.setFolderQueryAction(createFolderQueryAction());
        XmlImportAction xmlImportAction = createXmlImportAction();
        xmlImportAction.setXmlImportDefinitionProcessor(xmlImportDefinitionProcessor);
        xmlFileImportFlow.setXmlImportAction(xmlImportAction);


        $.gotoChild(TAG_FOLDER);
        xmlFileImportFlow.setFolder($.getAttribute(ATTRIBUTE_FOLDER_NAME));
        xmlFileImportFlow.setWildCard($.getAttribute(ATTRIBUTE_FOLDER_WILDCARD));

        // Without the attribute, the flow keeps its default quiet period of "0".
        if ($.hasAttribute(ATTRIBUTE_FOLDER_QUIET_PERIOD)) {
            xmlFileImportFlow.setQuietPeriod($.getAttribute(ATTRIBUTE_FOLDER_QUIET_PERIOD));
        }
        $.gotoParent();

        $.gotoChild(TAG_IMPORTS);
        // new Boolean(String) yields true only for "true" in any letter case; any other value, or
        // null, gives sequential imports.
        xmlFileImportFlow.setParallelImport(new Boolean($.getAttribute(ATTRIBUTE_PARALLEL)));
        List<ImportConfiguration> importConfigurations = new ArrayList<ImportConfiguration>();

        // now construct the instructions for an atomic import
        for (XMLTag importTag : $.getChilds("./:import")) {
            // The list keeps the document order of the import elements and is shared by every file
            // import of the flow.
            importConfigurations.add(parseImport(importTag));
        }
        xmlFileImportFlow.setImportConfigurations(importConfigurations);

        // The hook tags are read while the cursor is still on imports, so they are children of
        // imports, not of the root.
        xmlFileImportFlow.setOnImportSuccessfulGroovy(parseGroovyScript($, TAG_IMPORT_SUCCESSFUL));
        xmlFileImportFlow.setOnImportNotFoundGroovy(parseGroovyScript($, TAG_IMPORT_NOT_FOUND));
        xmlFileImportFlow.setOnImportExceptionGroovy(parseGroovyScript($, TAG_IMPORT_EXCEPTION));

        // Returns the cursor from imports to the root, balancing the gotoChild above.
        $.gotoParent();


        log.info(String.format("Parsed xml-file-import-flow."));

        return xmlFileImportFlow;
    }

    /**
     * Reads one hook script from the named child element. A ref child loads the script from the
     * file resource repository as UTF-8; otherwise the element's CDATA or text is used, with
     * surrounding whitespace trimmed. The cursor ends on the element where it started.
     */
    private String parseGroovyScript(XMLTag $, String currentTagName) {
        String groovyScript;
        $.gotoChild(currentTagName);

        groovyScript = null;

        if (hasChild($, "ref")) {
            groovyScript = parseRefTag($, fileResourceRepository).getContentAsUTF8String();
        } else { // cdata and plain text
            groovyScript = $.getCDATAorText().trim();
        }
        $.gotoParent();
        return groovyScript;
    }

    /**
     * Builds one ImportConfiguration from an import element; the cursor starts and ends on that
     * element. Conditions are optional, and so are their file-name and xpath checks, so an import
     * without them leaves those fields unset. Each configuration gets its own PartialDomService.
     */
    private ImportConfiguration parseImport(XMLTag $) {
        ImportConfiguration importConfiguration = createImportConfiguration();
        importConfiguration.setPartialDomService(new PartialDomService());

        // conditions
        if (hasChild($, TAG_CONDITIONS)) {
            $.gotoChild(TAG_CONDITIONS);
            if (hasChild($, TAG_FILE_NAME)) {
                $.gotoChild(TAG_FILE_NAME);
                importConfiguration.setFileNameWildCard($.getAttribute(ATTRIBUTE_FILE_NAME_WILDCARD));
                $.gotoParent();
            }
            if (hasChild($, TAG_XPATH)) {
                $.gotoChild(TAG_XPATH);
                importConfiguration.setBaseTag($.getAttribute(ATTRIBUTE_XPATH_BASE_TAG));
                importConfiguration.setXPathExpression($.getAttribute(ATTRIBUTE_XPATH_EXPRESSION));
                $.gotoParent();
            }
            $.gotoParent();
        }

        // import definition
        XMLImportDefinition xmlImportDefinition = parseImportDef($, TAG_IMPORT_DEF);
        // Unlike conditions and parameters, the import definition is read for every import without
        // a presence check.
        importConfiguration.setXmlImportDefinition(xmlImportDefinition);

        // import parameters (if defined)
        if (hasChild($, TAG_IMPORT_PARAMETERS)) {
            // Without a parameters element, setDefaultParameters and setUserParameters are never
            // called on this configuration.
            parseParameters($, TAG_IMPORT_PARAMETERS, importConfiguration);
        }

        return importConfiguration;
    }

    /**
     * Reads the context, identifier and version child texts of the import-def element into a new
     * XMLImportDefinition, restoring the cursor afterwards.
     */
    private XMLImportDefinition parseImportDef(XMLTag $, String importDefTag) {

        $.gotoChild(importDefTag);
        XMLImportDefinition xmlImportDefinition = new XMLImportDefinition();
        xmlImportDefinition.setContext(getChildCDATAorText($, TAG_CONTEXT));
        xmlImportDefinition.setIdentifier(getChildCDATAorText($, TAG_IDENTIFIER));
        xmlImportDefinition.setVersion(getChildCDATAorText($, TAG_VERSION));
        $.gotoParent();
        return xmlImportDefinition;
    }

    /**
     * Walks the children of the parameters element. Each parameter child adds a name/value pair,
     * and a later duplicate name replaces the earlier value: two parameters named mode with values
     * a and then b leave mode=b. A user-parameters child creates a UserParameters object that
     * reads base-tag and expression from user-id and user-name; if several occur, the last one set
     * wins. Other child tags are ignored.
     */
    private void parseParameters(XMLTag $, String parameterTag, ImportConfiguration importConfiguration) {
        $.gotoChild(parameterTag);
        Map<String, String> defaultParameters = new HashMap<String, String>();
        for (XMLTag childTag : $.getChilds()) {

            if (TAG_IMPORT_PARAMETER.equals(childTag.getCurrentTagName())) {

                String parameterName = childTag.getAttribute(ATTRIBUTE_IMPORT_PARAMETER_NAME);
                String parameterValue = childTag.getAttribute(ATTRIBUTE_IMPORT_PARAMETER_VALUE);
                defaultParameters.put(parameterName, parameterValue);
            } else if (TAG_IMPORT_USER_PARAMETERS.equals(childTag.getCurrentTagName())) {

                // Each UserParameters gets its own PartialDomService and shares the injected
                // authentication adapter.
                UserParameters userParameters = new UserParameters();
                userParameters.setPartialDomService(new PartialDomService());
                userParameters.setBssAuthenticationAdapter(bssAuthenticationAdapter);

                $.gotoChild(TAG_IMPORT_USER_ID);
                userParameters.setUserIdBaseTag($.getAttribute(ATTRIBUTE_XPATH_BASE_TAG));
                userParameters.setUserIdXPathExpression($.getAttribute(ATTRIBUTE_XPATH_EXPRESSION));
                $.gotoParent();

                $.gotoChild(TAG_IMPORT_USER_NAME);
                userParameters.setUserNameBaseTag($.getAttribute(ATTRIBUTE_XPATH_BASE_TAG));
                userParameters.setUserNameXPathExpression($.getAttribute(ATTRIBUTE_XPATH_EXPRESSION));
                $.gotoParent();

                importConfiguration.setUserParameters(userParameters);
            }
        }
        $.gotoParent();

        // Set after the loop, so the map holds every parameter read and is set even when empty.
        importConfiguration.setDefaultParameters(defaultParameters);
    }

    public void setImportFileExecutorService(ExecutorService importFileExecutorService) {
        this.importFileExecutorService = importFileExecutorService;
    }

    public void setXmlImportDefinitionProcessor(XMLImportDefinitionProcessor xmlImportDefinitionProcessor) {
        this.xmlImportDefinitionProcessor = xmlImportDefinitionProcessor;
    }

    public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
        this.fileResourceRepository = fileResourceRepository;
    }

    public void setBssAuthenticationAdapter(BssAuthenticationAdapter bssAuthenticationAdapter) {
        this.bssAuthenticationAdapter = bssAuthenticationAdapter;
    }

    /**
     * The flow, each import configuration and both actions are created through these
     * package-private methods rather than inline.
     */
    XmlFileImportFlow createXmlFileImportFlow() {
        return new XmlFileImportFlow();
    }

    ImportConfiguration createImportConfiguration() {
        return new ImportConfiguration();
    }

    FolderQueryAction createFolderQueryAction() {
        return new FolderQueryAction();
    }

    XmlImportAction createXmlImportAction() {
        return new XmlImportAction();
    }
}
