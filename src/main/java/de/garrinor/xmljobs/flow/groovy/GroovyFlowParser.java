/*
 * Turns a stored XML resource into a runnable XmlFlow by compiling Groovy source taken from it.
 * supports lets a caller pick this parser by root namespace and version attribute. parseXmlFlow
 * reads the resource bytes into a document and runs the inherited validate. parseGroovyClass then
 * takes the code either from a referenced file resource or from the element's own text. createFlow
 * compiles that code in a new GroovyClassLoader, instantiates it and passes on the Spring context
 * when the instance implements ApplicationContextAware.
 */
package de.garrinor.xmljobs.flow.groovy;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import de.garrinor.domain.FileResource;
import de.garrinor.persistence.repositories.FileResourceRepository;
import de.garrinor.xmljobs.flow.AbstractFlowParser;
import de.garrinor.xmljobs.flow.XmlFlow;
import de.garrinor.xmljobs.flow.domain.XmlJobsException;

import groovy.lang.GroovyClassLoader;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.w3c.dom.Element;

/**
 * Parsen von <groovy-flow>
 * 
 * Beinhaltet eine Klasse, welche vom Typ {@link XmlFlow} ist.
 * 
 */
public class GroovyFlowParser extends AbstractFlowParser implements ApplicationContextAware {

	private static final Logger log = LoggerFactory.getLogger(GroovyFlowParser.class);

	private static final String VERSION_ATTRIBUTE = "version";

	private static final String NAMESPACE = "http://www.vendor.example/schema/groovy-flow";

	/**
	 * supports compares the version attribute by exact string, so "1.00" does not match; a missing
	 * attribute reads as an empty string through the DOM and also fails.
	 */
	private static final List<String> SUPPORTED_VERSIONS = Arrays.asList("1.0");

	private static final String XSD_FILE_LOCATION = "/xmljobs/groovy-flow-1.0.xsd";

	private static final String TAG_GROOVY_CLASS = "groovy-class";

	/**
	 * Supplied by Spring through ApplicationContextAware and handed on to each compiled flow that
	 * implements the same interface.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Only consulted when the groovy-class element has a ref child; inline code never touches it.
	 */
	private FileResourceRepository fileResourceRepository;
	
	

	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	protected String getXsdFileLocation() {

		return XSD_FILE_LOCATION;
	}

	@Override
	public boolean supports(Element root) {
		// Both conditions must hold, so a root in the right namespace but with an unsupported or
		// absent version is refused.
		return NAMESPACE.equals(root.getNamespaceURI()) && SUPPORTED_VERSIONS.contains(root.getAttribute(VERSION_ATTRIBUTE));
	}

	@Override
	public XmlFlow parseXmlFlow(FileResource resource) {
		log.debug(String.format("Start parsing Groovy-Flow from File: %s", resource.getFullName()));
		XMLTag node = XMLDoc.from(new ByteArrayInputStream(resource.getContent()), false);
		validate(node);
		return parseGroovyClass(node, TAG_GROOVY_CLASS);
	}

	protected XmlFlow parseGroovyClass(XMLTag node, String childName) {
		// Moves the cursor of node itself, so the hasChild and getCDATAorText calls below act on
		// the groovy-class element.
		node.gotoChild(childName);
		String groovyClassCode = null;
		String fileName = null;
		// A ref child takes precedence; any inline text beside it is ignored.
		if (hasChild(node, "ref")) {
			FileResource fileResource = parseRefTag(node, fileResourceRepository);
			groovyClassCode = fileResource.getContentAsUTF8String();
			// fileName stays null for inline code, which makes createFlow use the parseClass
			// overload without a name.
			fileName = fileResource.getFilename();
		} else {
			try {
				// Leading and trailing whitespace around the CDATA or text is trimmed before
				// compiling.
				groovyClassCode = new String(node.getCDATAorText().trim().getBytes("UTF-8"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				new AssertionError("Encoding as UTF-8 failed.");
			}
		}				
		// Compile errors, a missing no-arg constructor and a ClassCastException from a class that
		// is not an XmlFlow all end up wrapped in XmlJobsException here.
		try {
			return createFlow(groovyClassCode, fileName);
		} catch (Exception e) {
			throw new XmlJobsException("Fehler beim Laden des Groovy-Codes.", e);
		}
	}

	protected XmlFlow createFlow(String groovyClassCode, String fileName) throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		XmlFlow flow = null;
		// Each call gets its own loader whose parent is this parser's loader, so the script can
		// see XmlFlow and the other application classes.
		ClassLoader parent = getClass().getClassLoader();
		GroovyClassLoader loader = new GroovyClassLoader(parent);
		Class<?> groovyClass = null;
		if (fileName != null) {
			// The given file name becomes the script's source name in compile errors and stack
			// traces.
			groovyClass = loader.parseClass(groovyClassCode, fileName);
		} else {
			groovyClass = loader.parseClass(groovyClassCode);
		}
		// Requires an accessible no-arg constructor; Spring does not create this instance, which
		// is why the context is injected by hand below.
		flow = (XmlFlow) groovyClass.newInstance();
		if (flow instanceof ApplicationContextAware) {
			((ApplicationContextAware) flow).setApplicationContext(applicationContext);
		}

		return flow;
	}

}
