/*
 * Base for flow parsers that read a FileResource's bytes as XML, validate the whole document
 * against an XSD chosen by the subclass, and then read job parameters or rendering hints from an
 * optional job-parameters child of the root through JobParameterParser. Each parse method rebuilds
 * and revalidates the document from the raw bytes, so neither depends on the other having run. The
 * helpers use XMLTag as a cursor: on their normal path they step into a child and back to the
 * parent, so the caller keeps its position. Schema imports are loaded from the classpath by the
 * nested resolver.
 */
package de.garrinor.xmljobs.flow;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.core.xml.validation.LSInputImpl;
import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;
import de.garrinor.xmljobs.job.domain.JobParameter;
import de.garrinor.xmljobs.job.domain.JobParameterParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

public abstract class AbstractFlowParser implements FlowParser {

    private static final Logger log = LoggerFactory.getLogger(AbstractFlowParser.class);

    /**
     * Looked up only as a direct child of the root element, and the name must match exactly.
     */
    private static final String TAG_JOB_PARAMETERS = "job-parameters";

    /**
     * The ref element names a FileResource either by id or by context plus filename; parseRefTag
     * gives id priority when both are present.
     */
    public static final String TAG_REF = "ref";

    public static final String ATTRIBUTE_REF_ID = "id";

    public static final String ATTRIBUTE_REF_CONTEXT = "context";

    public static final String ATTRIBUTE_REF_FILENAME = "filename";

    @SuppressWarnings("unused")
    public AbstractFlowParser() {
        super();
    }

    /**
     * Classpath location of the schema. It is opened with getClass().getResourceAsStream, so a
     * path without a leading slash resolves against the concrete subclass's package.
     */
    protected abstract String getXsdFileLocation();

    @Override
    public List<JobParameter> parseJobParameters(FileResource resource) {
        log.debug(String.format("Start parsing JobParameters from File: %s", resource.getFullName()));
        List<JobParameter> jobParameters = new ArrayList<JobParameter>();
        XMLTag node = XMLDoc.from(new ByteArrayInputStream(resource.getContent()), false);

        // Validation runs before anything is read, so a document that breaks the schema ends in an
        // XmlJobsException and no parameters are returned.
        validate(node);

        // Without a job-parameters element the result is an empty list, not null.
        if (hasChild(node, TAG_JOB_PARAMETERS)) {
            node.gotoChild(TAG_JOB_PARAMETERS);
            JobParameterParser jobParameterParser = new JobParameterParser();
            jobParameters.addAll(jobParameterParser.parseJobParameters(node));
            node.gotoParent();
        }
        log.debug(String.format("Parsed %d JobParameters: %s", jobParameters.size(), jobParameters));
        return jobParameters;
    }

    @Override
    public Map<String, String> parseRenderingHints(FileResource resource) {
        log.debug(String.format("Start parsing RenderingHints from File: %s", resource.getFullName()));
        Map<String, String> renderingHints = new HashMap<String, String>();
        XMLTag node = XMLDoc.from(new ByteArrayInputStream(resource.getContent()), false);

        validate(node);

        if (hasChild(node, TAG_JOB_PARAMETERS)) {
            node.gotoChild(TAG_JOB_PARAMETERS);
            JobParameterParser jobParameterParser = new JobParameterParser();
            renderingHints.putAll(jobParameterParser.parseRenderingHints(node));
            node.gotoParent();
        }
        log.debug(String.format("Parsed %d JobParameters: %s", renderingHints.size(), renderingHints));
        return renderingHints;
    }

    /**
     * Reads the text or CDATA of the named child, then moves the cursor back so the caller stays
     * on the same element.
     */
    protected String getChildCDATAorText(XMLTag node, String nodeName) {
        node.gotoChild(nodeName);
        String text = node.getCDATAorText();
        node.gotoParent();
        return text;
    }

    /**
     * Scans only the direct child elements of the cursor's element. DOM node names include any
     * prefix, so x:job-parameters would not match job-parameters.
     */
    protected boolean hasChild(XMLTag node, String nodeName) {
        for (Element element : node.getChildElement()) {
            if (nodeName.equals(element.getNodeName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a fresh SchemaFactory and Schema on every call. Any failure, whether the XSD cannot
     * be loaded or the document is invalid, is rethrown as XmlJobsException with the message
     * prefixed by Validierungsfehler.
     */
    protected void validate(XMLTag node) {
        SchemaFactory sf = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        sf.setResourceResolver(new ClasspathLSResourceResolver());
        try {
            Schema schema = sf.newSchema(new StreamSource(getClass().getResourceAsStream(getXsdFileLocation())));
            Validator validator = schema.newValidator();
            validator.validate(node.toSource());
        } catch (Exception e) {
            throw new XmlJobsException("Validierungsfehler: " + e.getMessage(), e);
        }
    }

    /**
     * Expects the cursor on the parent of a ref element. An id is looked up on its own; otherwise
     * both context and filename are required. A missing attribute or an unknown resource throws
     * XmlJobsException and leaves the cursor on the ref element; only a found resource steps back
     * to the parent.
     */
    protected FileResource parseRefTag(XMLTag node, FileResourceRepository fileResourceRepository) throws AssertionError {
        node.gotoChild(TAG_REF);

        FileResource fileResource = null;

        if (node.hasAttribute(ATTRIBUTE_REF_ID)) {
            String id = node.getAttribute(ATTRIBUTE_REF_ID);
            fileResource = fileResourceRepository.findById(id);
            if (fileResource == null) {
                throw new XmlJobsException(String.format("Referenzierte FileResource [ID=%s] nicht gefunden.", id));
            }
        } else if (node.hasAttribute(ATTRIBUTE_REF_CONTEXT) && node.hasAttribute(ATTRIBUTE_REF_FILENAME)) {
            String context = node.getAttribute(ATTRIBUTE_REF_CONTEXT);
            String filename = node.getAttribute(ATTRIBUTE_REF_FILENAME);
				
				/*
                 * Fileresource ermitteln
				 * 
				 */
            fileResource = fileResourceRepository.findByName(context, filename);
            if (fileResource == null) {
                throw new XmlJobsException(String.format("Referenzierte FileResource [Verfahren='%s', Dateiname='%s'] nicht gefunden.", context, filename));
            }
        } else {
            throw new XmlJobsException(String.format("Referenzierte FileResource nicht gefunden, da weder die id, noch die Kombination von context und filename definert wurde."));
        }
        node.gotoParent();
        return fileResource;
    }


    /**
     * Supplies imported or included schema files from the classpath. The systemId is opened
     * through this nested class, so a relative id resolves in this package's folder. A null
     * systemId returns null, which under the DOM LS contract leaves resolution to the parser's
     * default.
     */
    static class ClasspathLSResourceResolver implements LSResourceResolver {


        @Override
        public LSInput resolveResource(String type, String namespaceURI,
                String publicId, String systemId, String baseURI) {

            if (systemId == null) {
                return null;
            }

            LSInput input = new LSInputImpl();
            try {
                input.setByteStream(getClass().getResourceAsStream(systemId));
                return input;
            } catch (Exception ex) {
                log.warn("LSInput nicht gefunden: " + systemId);
                return null;
            }
        }
    }

}
