/*
 * Builds a FragmentDefinition from an XML exporter definition: service user credentials, pre- and
 * post-processing statements, three optional protocol entries and a tree of fragments flattened
 * into one list. Fragments are read recursively. Nested fragments are listed before their
 * enclosing fragment, their base elements are prefixed by the parent's path, and fragment-include
 * elements pull in fragments from other file resources. The fields resource and
 * fileResourceRepository are set at the start of each parse and read during include resolution, so
 * an instance holds state for the parse in progress. Most helpers move the XMLTag cursor into a
 * child and back to the parent to read values.
 */
package de.garrinor.core.exporter.parser;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.core.xml.ResourceIsMissingException;
import de.garrinor.domain.FileResource;
import de.garrinor.domain.data.xml.exporter.Attribute;
import de.garrinor.domain.data.xml.exporter.CubaDatasource;
import de.garrinor.domain.data.xml.exporter.CubaDatasourceQueryParameter;
import de.garrinor.domain.data.xml.exporter.Fragment;
import de.garrinor.domain.data.xml.exporter.FragmentDefinition;
import de.garrinor.domain.data.xml.exporter.Mapping;
import de.garrinor.domain.data.xml.exporter.Protocol;
import de.garrinor.domain.data.xml.exporter.ReferenceParameter;
import de.garrinor.domain.data.xml.exporter.StatementType;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.ByteArrayInputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the definition file for an exporter and contains all needed configuration for the exporter
 */
public class XmlFragmentDefinitionParser implements FragmentDefinitionParser {

    private static final Logger log = LoggerFactory.getLogger(XmlFragmentDefinitionParser.class);

    /**
     * Resource of the current parse; include locations are resolved relative to it, including
     * those found inside included files.
     */
    private FileResource resource;

    private FileResourceRepository fileResourceRepository;

    public XmlFragmentDefinitionParser() {
    }

    /**
     * Parses the contents of resource and creates a  fragment definition. Note that included fragments
     * require other fileResources and therefore need a reference to the fileResourceRepository
     */
    @Override
    public FragmentDefinition parseFragmentDefinition(FileResource resource, FileResourceRepository fileResourceRepository) {
        this.resource =  resource;
        this.fileResourceRepository = fileResourceRepository;
        XMLTag root = XMLDoc.from(new ByteArrayInputStream(resource.getContent()), true);
        String serviceUserName = root.findAttribute("service-user-name");
        String serviceUserPassword = root.findAttribute("service-user-passwort");
        // All direct children of the root are passed on; handleFragments skips any that are not
        // fragment or fragment-include, such as pre-processing.
        Iterable<XMLTag> fragmentTags = root.getChilds();
        String preProcessing = getTagContent(root, "pre-processing");
        // Boolean.valueOf gives false when the element or attribute is missing, so extended
        // processing is off unless the attribute reads "true" in any letter case.
        Boolean extendedProcessingPostProcessing = Boolean.valueOf(getAttributeForElement(root, "post-processing", "extendedStatementProcessing"));
        String postProcessing = getTagContent(root, "post-processing");
        Boolean extendedProcessingPreProcessing = Boolean.valueOf(getAttributeForElement(root, "pre-processing", "extendedStatementProcessing"));

        List<Fragment> fragments = handleFragments(null, fragmentTags);

        // Pre- and post-processing statements have no view name and never query deleted entities;
        // protocol entries are null when their element is missing or empty.
        FragmentDefinition def = new FragmentDefinition(
                new StatementType(preProcessing, extendedProcessingPreProcessing, "", false),
                new StatementType(postProcessing, extendedProcessingPostProcessing, "", false),
                fragments,
                parseProtocolElement(root, "begin-protocol-entry"),
                parseProtocolElement(root, "end-protocol-entry"),
                parseProtocolElement(root, "error-protocol-entry")
        );
        def.setServiceUserName(serviceUserName);
        def.setServiceUserPassword(serviceUserPassword);
        return def;
    }

    /**
     * Returns a Protocol built from the element's text and its attributes, or null when the
     * element is absent or its text is empty; absent attributes become null.
     */
    private Protocol parseProtocolElement(XMLTag root, String elementName) {
        String protocolEntryText = getTagContent(root, elementName);
        if (StringUtils.isNotEmpty(protocolEntryText)) {
            return new Protocol(
                    protocolEntryText,
                    getAttributeForElement(root, elementName, "message-code"),
                    getAttributeForElement(root, elementName, "remark"),
                    getAttributeForElement(root, elementName, "info1"),
                    getAttributeForElement(root, elementName, "info2"),
                    getAttributeForElement(root, elementName, "info3"),
                    getAttributeForElement(root, elementName, "info4"),
                    getAttributeForElement(root, elementName, "count1"),
                    getAttributeForElement(root, elementName, "count2"),
                    getAttributeForElement(root, elementName, "count3"),
                    getAttributeForElement(root, elementName, "count4"));
        }
        return null;
    }


    /**
     * Walks tags in document order and returns the fragments they yield; tag names are compared
     * case-insensitively and other tags are skipped. parentFragment is passed down so that nested
     * and included fragments get qualified base elements.
     */
    private List<Fragment> handleFragments(Fragment parentFragment, Iterable<XMLTag> tags) {
        List<Fragment> fragments = new ArrayList<>();

        for (XMLTag fragmentTag : tags) {

            if (StringUtils.equalsIgnoreCase(fragmentTag.getCurrentTagName(), "fragment-include")) {
                // it is an included fragment definition
                String includeLocation = fragmentTag.getAttribute("location");
                // The lookup is relative to the resource given to parseFragmentDefinition, not to
                // the file containing this include.
                FileResource includedResource = this.fileResourceRepository.findByRelativeFilename(includeLocation, resource.getFullName(), resource.getContext());
                if (includedResource != null) {
                    List<XMLTag> fragdefList = new ArrayList<>();
                    // The included document's root tag is handed over as a one-element list, so it
                    // is accepted only if the root itself is a fragment or fragment-include
                    // element; otherwise nothing is parsed and the warning below is logged.
                    fragdefList.add(XMLDoc.from(new ByteArrayInputStream(includedResource.getContent()), true));
                    List<Fragment> parsedFragments = handleFragments(parentFragment, fragdefList);
                    if (parsedFragments != null && parsedFragments.size() > 0) {
                        fragments.addAll(parsedFragments);
                    }  else {
                        log.warn("No fragment definition could be parsed from the included resource '{}'", includedResource);
                    }
                } else {
                    // A location that resolves to no resource aborts the whole parse.
                    throw new ResourceIsMissingException(MessageFormat.format("The included fragment resource {0} is missing", includeLocation));
                }

            } else if (StringUtils.equalsIgnoreCase(fragmentTag.getCurrentTagName(), "fragment")) {
                // a fragment
                List<Fragment> parsedFragments = parseFragment(fragmentTag, parentFragment);
                fragments.addAll(parsedFragments);
            }
        }
        return fragments;
    }

    /**
     * Returns this fragment together with all fragments nested in its fragment-list, the nested
     * ones first. Example: fragment "order" containing fragment "item" yields [order/item, order].
     */
    private List<Fragment> parseFragment(XMLTag fragmentNode, Fragment parentFragment) {
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment = new Fragment();

        String baseElement = getQualifiedBaseElement(parentFragment, fragmentNode);
        if (baseElement != null) {
            // The joined path is trimmed as a whole, so whitespace inside it stays: parent "a" and
            // child " b " give "a/ b ", which becomes "a/ b".
            baseElement = baseElement.trim();
        }

        fragment.setBaseElement(baseElement);
        // A missing container-element attribute yields false.
        fragment.setContainerElement(Boolean.valueOf(fragmentNode.findAttribute("container-element")));

        // Without a statement tag the fragment's statement stays unset.
        if (fragmentNode.hasTag("statement")) {
            fragment.setStatement(new StatementType(getTagContent(fragmentNode, "statement"), Boolean.valueOf(getAttributeForElement(fragmentNode, "statement", "extendedStatementProcessing")), getAttributeForElement(fragmentNode, "statement", "view-name"), Boolean.valueOf(getAttributeForElement(fragmentNode, "statement", "query-deleted-entities"))));
        }

        fragment.setNestedListExpression(fragmentNode.findAttribute("nested-list-expression"));
        fragment.setCubaDatasource(parseCubaDatasource(fragmentNode));

        fragment.setMappings(handleMappings(fragmentNode));
        fragment.setReferenceParameters(handleReferenceParameters(fragmentNode));

        // Children are parsed after setBaseElement, so getQualifiedBaseElement can read this
        // fragment's path.
        if (fragmentNode.hasTag("fragment-list")) {
            Iterable<XMLTag> innerFragmentTags = fragmentNode.gotoChild("fragment-list").getChilds();
            fragments.addAll(handleFragments(fragment, innerFragmentTags));
        }

        fragments.add(fragment);
        return fragments;
    }

    /**
     * Returns null when the fragment has no cuba-datasource child. Otherwise it copies the
     * attributes and makes each child of cuba-datasource a query parameter, whatever its tag name,
     * reading its name and value-expression attributes.
     */
    private CubaDatasource parseCubaDatasource(XMLTag fragmentTag) {
        CubaDatasource cubaDatasource = null;
        if (fragmentTag.hasTag("cuba-datasource")) {
            cubaDatasource = new CubaDatasource();
            cubaDatasource.setEntityName(getAttributeForElement(fragmentTag, "cuba-datasource", "entity-name"));
            cubaDatasource.setMainQueryName(getAttributeForElement(fragmentTag, "cuba-datasource", "main-query-name"));
            cubaDatasource.setIdExpression(getAttributeForElement(fragmentTag, "cuba-datasource", "id-expression"));
            cubaDatasource.setDetailViewName(getAttributeForElement(fragmentTag, "cuba-datasource", "detail-view-name"));
            cubaDatasource.setCacheKeyExpression(getAttributeForElement(fragmentTag, "cuba-datasource", "cache-key-expression"));
            cubaDatasource.setQueryDeletedEntities(Boolean.valueOf(getAttributeForElement(fragmentTag, "cuba-datasource", "query-deleted-entities")));
            cubaDatasource.setAcceptElementExpression(getAttributeForElement(fragmentTag, "cuba-datasource", "accept-element-expression"));

            List<CubaDatasourceQueryParameter> queryParams = new ArrayList<>();
            Iterable<XMLTag> queryParameterTags = fragmentTag.gotoChild("cuba-datasource").getChilds();
            for (XMLTag xmlTag : queryParameterTags) {
                CubaDatasourceQueryParameter cubaDatasourceQueryParameter = new CubaDatasourceQueryParameter();
                cubaDatasourceQueryParameter.setName(xmlTag.findAttribute("name"));
                cubaDatasourceQueryParameter.setValueExpression(xmlTag.findAttribute("value-expression"));
                queryParams.add(cubaDatasourceQueryParameter);
            }
            cubaDatasource.setQueryParameter(queryParams);
            // Moves the cursor back from cuba-datasource to the fragment, so later reads in
            // parseFragment start from the fragment node.
            fragmentTag.gotoParent();
        }
        return cubaDatasource;
    }

    /**
     * Example: parent base "order" and attribute "item" give "order/item"; top-level fragments
     * keep the attribute as is, possibly null.
     */
    private String getQualifiedBaseElement(Fragment parentFragment, XMLTag fragmentTag) {
        String baseElement = fragmentTag.findAttribute("base-element");
        if (parentFragment != null) {
            return parentFragment.getBaseElement() + "/" + baseElement;
        }
        return baseElement;
    }

    /**
     * Each mapping child becomes a Mapping read from its child tags; value supplies the default
     * value, and remove-empty-element defaults to true when missing or empty.
     */
    private List<Mapping> handleMappings(XMLTag tag) {
        List<Mapping> mappings = new ArrayList<>();
        if (tag.hasTag("mapping-list")) {
            Iterable<XMLTag> mappingTags = tag.gotoChild("mapping-list").getChilds();
            for (XMLTag mappingTag : mappingTags) {
                Mapping mapping = new Mapping();
                mapping.setMappingElement(getTagContent(mappingTag, "mapping-element"));
                mapping.setDefaultValue(getTagContent(mappingTag, "value"));
                mapping.setSourceField(getTagContent(mappingTag, "source-field"));
                mapping.setCustomValueExpression(getTagContent(mappingTag, "custom-value-expression"));
                mapping.setConversionHint(getTagContent(mappingTag, "conversion-hint"));
                mapping.setRemoveEmptyElement(getTagContentAsBoolean(mappingTag, "remove-empty-element", true));
                mapping.setElementType(getTagContent(mappingTag, "element-type"));
                mapping.setAttributeMappings(handleAttributeMappings(mappingTag));

                mappings.add(mapping);
            }
            tag.gotoParent();
        }
        return mappings;
    }


    /**
     * Returns an empty list when the mapping has no attribute-list; remove-empty-attribute
     * defaults to true.
     */
    private List<Attribute> handleAttributeMappings(XMLTag mappingTag) {
        List<Attribute> attributes = new ArrayList<>();
        if (mappingTag.hasTag("attribute-list")) {
            Iterable<XMLTag> attributeTags = mappingTag.gotoChild("attribute-list").getChilds();
            for (XMLTag attributeTag : attributeTags) {
                Attribute attribute = new Attribute();
                attribute.setName(getTagContent(attributeTag, "name"));
                attribute.setDefaultValue(getTagContent(attributeTag, "value"));
                attribute.setSourceField(getTagContent(attributeTag, "source-field"));
                attribute.setCustomValueExpression(getTagContent(attributeTag, "custom-value-expression"));
                attribute.setConversionHint(getTagContent(attributeTag, "conversion-hint"));
                attribute.setRemoveEmptyAttribute(getTagContentAsBoolean(attributeTag, "remove-empty-attribute", true));
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Returns an empty list without a reference-parameter-list; each entry supplies a name, source
     * field and custom value expression from its child tags.
     */
    private List<ReferenceParameter> handleReferenceParameters(XMLTag tag) {
        List<ReferenceParameter> referenceParameters = new ArrayList<>();
        if (tag.hasTag("reference-parameter-list")) {
            Iterable<XMLTag> referenceParameterTags = tag.gotoChild("reference-parameter-list").getChilds();
            for (XMLTag referenceParameterTag : referenceParameterTags) {
                ReferenceParameter referenceParameter = new ReferenceParameter();
                referenceParameter.setName(getTagContent(referenceParameterTag, "name"));
                referenceParameter.setSourceField(getTagContent(referenceParameterTag, "source-field"));
                referenceParameter.setCustomValueExpression(getTagContent(referenceParameterTag, "custom-value-expression"));
                referenceParameters.add(referenceParameter);
            }
            tag.gotoParent();
        }
        return referenceParameters;
    }


    /**
     * Returns the child's text, or its CDATA when cdata is set and the text is blank, and null
     * when the child is missing. The cursor goes back to tag before returning, so callers can read
     * several children in a row.
     */
    private static String getTagContent(XMLTag tag, String tagName, boolean cdata) {
        if (tag.hasTag(tagName)) {
            XMLTag child = tag.gotoChild(tagName);
            String text = child.getText();
            if (cdata && StringUtils.isBlank(text)) {
                text = child.getCDATA();
            }
            tag.gotoParent();
            return text;
        }
        return null;
    }

    private static String getTagContent(XMLTag tag, String tagName) {
        return getTagContent(tag, tagName, true);
    }

    /**
     * Missing or empty content returns the default; any other content is true only if it equals
     * "true" ignoring case, so "yes" gives false.
     */
    private static boolean getTagContentAsBoolean(XMLTag tag, String tagName, boolean defaultValueIfEmpty) {
        String content = getTagContent(tag, tagName, true);
        if (StringUtils.isEmpty(content)) {
            return defaultValueIfEmpty;
        }
        return Boolean.valueOf(content);
    }


    /**
     * Returns the named attribute of child tagName, or null if the child is missing; the cursor is
     * restored to tag.
     */
    private static String getAttributeForElement(XMLTag tag, String tagName, String attribName) {
        if (tag.hasTag(tagName)) {
            XMLTag child = tag.gotoChild(tagName);
            String attribValue = child.findAttribute(attribName);
            tag.gotoParent();
            return attribValue;
        }
        return null;
    }
}
