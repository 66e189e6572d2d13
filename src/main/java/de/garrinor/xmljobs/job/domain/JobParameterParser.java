/*
 * Reads job-parameter definitions from an XML job configuration into JobParameter objects.
 * parseJobParameters goes through the direct children of the given node and matches tag names
 * against the prefix the document binds to the parameter namespace. For each job-parameter element
 * it reads the name, optional display name, type, optional default value, validation rules,
 * rendering hints and internal flag. The XMLTag acts as a cursor: helpers step into a child with
 * gotoChild and back with gotoParent, so each read leaves the cursor on the parameter element. A
 * name that breaks the pattern, a repeated name, or a type lookup that throws stops parsing with a
 * ConfigurationException.
 */
package de.garrinor.xmljobs.job.domain;

import com.mycila.xmltool.XMLTag;

import de.garrinor.xmljobs.flow.domain.ConfigurationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class JobParameterParser {

    private static final String NAMESPACE = "http://www.garrinor.de/schema/xmljobparameter";

    private static final String TAG_REG_EXP = "reg-exp";
    private static final String TAG_DATE_PATTERN = "date-pattern";
    private static final String TAG_NOT_EMPTY = "not-empty";
    private static final String TAG_VALIDATION = "validation";
    private static final String TAG_TYPE = "type";
    private static final String TAG_DEFAULT_VALUE = "default-value";
    private static final String TAG_NAME = "name";
    private static final String TAG_DISPLAY_NAME = "display-name";
    private static final String TAG_JOB_PARAMETER = "job-parameter";
    private static final String TAG_RENDERING_HINTS = "rendering-hints";
    private static final String TAG_HINT = "hint";
    private static final String TAG_INTERNAL_PARAMETER = "internal-parameter";
    private static final String ATTRIBUTE_HINT_NAME = "name";
    private static final String ATTRIBUTE_HINT_VALUE = "value";
    /**
     * A name must start with an ASCII letter followed by word characters. For example, startDate
     * and job_1 pass, while 1job and start-date fail.
     */
    private static final String REG_EXPR = "[a-zA-Z][\\w_]*";    

    private static final Logger log = LoggerFactory.getLogger(JobParameterParser.class);

    public List<JobParameter> parseJobParameters(XMLTag node) {
        log.debug("Start parsing JobParameters.");
        List<JobParameter> jobParameters = new ArrayList<JobParameter>();

        // The standard NamespaceContext returns null when no prefix is bound to the namespace, and
        // getQName then uses the bare local name.
        String prefix = node.getContext().getPrefix(NAMESPACE);
        // This check only skips the loop when there is no match at all; the loop still filters
        // each child by its qualified tag name.
        if (hasChild(node, getQName(prefix, TAG_JOB_PARAMETER))) {
            for (XMLTag jobParameterTag : node.getChilds()) {
                if (getQName(prefix, TAG_JOB_PARAMETER).equals(jobParameterTag.getCurrentTagName())) {
                    String name = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_NAME));
                    // The comparison is exact and case-sensitive, so startDate and StartDate can
                    // both be defined.
                    if (isDuplicateName(name, jobParameters)) {
                        throw new ConfigurationException(String.format(
                                "Der Parameter '%s' wurde mehrfach definiert.", name));
                    }
                    if (name.matches(REG_EXPR)) {
                        String displayName = name;
                        if (hasChild(jobParameterTag, getQName(prefix, TAG_DISPLAY_NAME))) {
                            displayName = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_DISPLAY_NAME));
                        }
                        // The type, like the name, is read without a hasChild check, unlike the
                        // optional elements around it.
                        String type = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_TYPE));
                        // Without a default-value element, null goes into the JobParameter
                        // constructor and through the type's fromString. Any failure there ends up
                        // in that parameter's errors list rather than being thrown here.
                        String defaultValue = null;       
                        if (hasChild(jobParameterTag, getQName(prefix, TAG_DEFAULT_VALUE))) {
                            defaultValue = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_DEFAULT_VALUE));
                        }
                        List<JobParameterValidator> validators = new ArrayList<JobParameterValidator>();
                        if (hasChild(jobParameterTag, getQName(prefix, TAG_VALIDATION))) {
                            // Moves the cursor into the validation element so the three checks
                            // below look at its children, and gotoParent restores it afterwards.
                            // Validators are added in the fixed order not-empty, reg-exp,
                            // date-pattern, whatever their order in the XML, and at most one of
                            // each kind.
                            jobParameterTag.gotoChild(getQName(prefix, TAG_VALIDATION));
                            if (hasChild(jobParameterTag, getQName(prefix, TAG_NOT_EMPTY))) {
                                validators.add(JobParameterValidator.createNotEmptyValidator());
                            }
                            if (hasChild(jobParameterTag, getQName(prefix, TAG_REG_EXP))) {
                                String value = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_REG_EXP));
                                validators.add(JobParameterValidator.createRegExprValidator(value));
                            }    
                            if (hasChild(jobParameterTag, getQName(prefix, TAG_DATE_PATTERN))) {
                                String value = getChildCDATAorText(jobParameterTag, getQName(prefix, TAG_DATE_PATTERN));
                                validators.add(JobParameterValidator.createDatePatternValidator(value));
                            }
                            jobParameterTag.gotoParent();                    
                        }     
                        // parseRenderingHints resolves the prefix again from this element and
                        // returns the cursor to it before returning.
                        Map<String, String> renderingHints = parseRenderingHints(jobParameterTag);
                        
                        JobParameterType<?> parameterType = null;
                        try {
                            // Any exception from the lookup is wrapped so that the message names
                            // both the bad type and the parameter.
                            parameterType = JobParameterType.findByName(type);
                        } catch (Exception e) {
                            throw new ConfigurationException(String.format(
                                    "Ungültiger Parametertyp '%s' für Parameter %s", type, name), e);
                        }
                        
                        boolean isInternalParameter = false;
                        if (hasChild(jobParameterTag, getQName(prefix, TAG_INTERNAL_PARAMETER))) {   
                            String isInternalParameterXmlValue = getChildCDATAorText(jobParameterTag, 
                                    getQName(prefix, TAG_INTERNAL_PARAMETER));
                            
                            // Only true or 1, ignoring case, mark the parameter as internal. Any
                            // other text, such as yes, leaves it false.
                            isInternalParameter = StringUtils.equalsIgnoreCase(isInternalParameterXmlValue, "true") || 
                                    StringUtils.equalsIgnoreCase(isInternalParameterXmlValue, "1");
                        }                        

                        jobParameters.add(new JobParameter(
                                name, displayName, defaultValue, parameterType, validators, renderingHints, isInternalParameter));
                    } else {
                        throw new ConfigurationException(String.format(
                                "Der Parametername '%s' ist ungültig (RegExpr: '%s').", name, REG_EXPR));
                    }
                }
            }
        }
        log.debug(String.format("Parsed XML-definition with %d JobParameters (with inital values): %s", 
                jobParameters.size(), jobParameters));
        return jobParameters;
    }

    /**
     * Returns an empty map when the node has no rendering-hints child.
     */
    public Map<String, String> parseRenderingHints(XMLTag node) {
        Map<String, String> renderingHints = new HashMap<String, String>();
        String prefix = node.getContext().getPrefix(NAMESPACE);
        
        if (hasChild(node, getQName(prefix, TAG_RENDERING_HINTS))) {
            node.gotoChild(getQName(prefix, TAG_RENDERING_HINTS));
            for (XMLTag hintTag : node.getChilds()) {
                // Hints match by local name only, so a hint element from any namespace counts,
                // unlike the prefix-qualified matching used elsewhere.
                if (TAG_HINT.equals(hintTag.getCurrentTag().getLocalName())) {
                    
                    String value = ""; 
                    // The value attribute takes priority over the element text. For example, a
                    // hint with name width, value 20 and body x yields width=20.
                    if (hintTag.hasAttribute(ATTRIBUTE_HINT_VALUE)) {
                        value = hintTag.getAttribute(ATTRIBUTE_HINT_VALUE);
                    } else {
                        value = hintTag.getCDATAorText();
                    }
                                        
                    // A repeated hint name overwrites the earlier entry, so the last occurrence
                    // wins.
                    renderingHints.put(hintTag.getAttribute(ATTRIBUTE_HINT_NAME), value);
                }
            }
            node.gotoParent();
        }
        return renderingHints;        
    }

    private boolean isDuplicateName(String parameterName,
            List<JobParameter> jobParameters) {
        for (JobParameter jobParameter: jobParameters) {
            if (parameterName.equals(jobParameter.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The cursor must be on the parent element. This steps into the named child, reads its CDATA
     * or text and steps back, so the caller keeps its position.
     */
    private String getChildCDATAorText(XMLTag node, String nodeName) {
        node.gotoChild(nodeName);
        String text = node.getCDATAorText();
        node.gotoParent();
        return text;
    }

    /**
     * DOM node names include the prefix as written, so the name passed in must be the qualified
     * name from getQName.
     */
    private boolean hasChild(XMLTag node, String nodeName) {
        for (Element child: node.getChildElement()) {
            if (nodeName.equals(child.getNodeName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, prefix jp and name type give jp:type, and a null prefix gives type.
     */
    private static String getQName(String prefix, String name) {
        if (prefix != null) {
            return prefix + ":" + name;
        } else {
            return name;
        }
    }
}
