/*
 * Extends the Spring-WS dispatcher so that WSDL requests can be answered from endpoint
 * configurations stored in the database. A GET whose URI ends in .wsdl is matched to a
 * configuration by the file's base name. A stored WSDL is served as it is; otherwise a WSDL is
 * generated from the stored XSD after it passes through XmlSchemaInliner. Every other request goes
 * to the normal dispatcher, and so does a name with no configuration or no file with content. The
 * repositories and the WSDL handler adapter are set up in initStrategies, which must run before
 * any request.
 */
package de.garrinor.bss.ws;

import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.bss.persistence.repositories.SoapEndpointConfigurationRepository;
import de.garrinor.core.xml.XmlSchemaInliner;
import de.garrinor.persistence.repositories.FileResourceRepository;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.ws.transport.http.MessageDispatcherServlet;
import org.springframework.ws.transport.http.WsdlDefinitionHandlerAdapter;
import org.springframework.ws.wsdl.wsdl11.DefaultWsdl11Definition;
import org.springframework.ws.wsdl.wsdl11.SimpleWsdl11Definition;
import org.springframework.xml.xsd.SimpleXsdSchema;

public class BssMessageDispatcherServlet extends MessageDispatcherServlet
{
	private FileResourceRepository fileResourceRepository;
	private SoapEndpointConfigurationRepository soapEndpointConfigurationRepository;
	
	private WsdlDefinitionHandlerAdapter wsdlDefinitionHandlerAdapter;
	
	private static final String WSDL_SUFFIX_NAME = ".wsdl";
	
	//
	// - BEGIN: Injection
	//
	
	public void setFileResourceRepository(FileResourceRepository fileResourceRepository) {
		this.fileResourceRepository = fileResourceRepository;
	}
	
	public void setSoapEndpointConfigurationRepository(SoapEndpointConfigurationRepository soapEndpointConfigurationRepository) {
		this.soapEndpointConfigurationRepository = soapEndpointConfigurationRepository;
	}
	
	// - END

	
	@Override
	public void doService(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
			throws Exception 
	{
		if("GET".equals(httpServletRequest.getMethod()) && httpServletRequest.getRequestURI().endsWith(WSDL_SUFFIX_NAME)) {
			// getBaseName drops the directory and the extension, so /soapws/Orders.wsdl looks up
			// service Orders; loadResources is true because the file contents are read below.
			String fileName = FilenameUtils.getBaseName(httpServletRequest.getRequestURI());
			
			SoapEndpointConfiguration endpointConf = soapEndpointConfigurationRepository.findByServiceName(fileName, true); 
			
			if(endpointConf != null) {
				// The WSDL file takes precedence over the XSD; a resource without content counts
				// as absent, and the next option is tried.
				if(endpointConf.getWsdlFileResource() != null && endpointConf.getWsdlFileResource().getContent() != null) {
				
					SimpleWsdl11Definition staticWsdl = new SimpleWsdl11Definition(new ByteArrayResource(endpointConf.getWsdlFileResource().getContent()));
					// The definition is built outside the container, so its initialisation
					// callback has to be called here before use.
					staticWsdl.afterPropertiesSet();
					
					// The adapter writes the document to the response and applies the location
					// transforms set up in initStrategies.
					wsdlDefinitionHandlerAdapter.handle(httpServletRequest, httpServletResponse, staticWsdl);
					return;
				}
				else if(endpointConf.getXsdFileResource() != null && endpointConf.getXsdFileResource().getContent() != null) {
					// The XSD goes through XmlSchemaInliner together with the file repository, and
					// the resulting text becomes a UTF-8 byte resource for SimpleXsdSchema.
					XmlSchemaInliner xsdInliner = new XmlSchemaInliner(endpointConf.getXsdFileResource(), fileResourceRepository);
					
					StringWriter sw = xsdInliner.inlineSchema();
					SimpleXsdSchema schema = new SimpleXsdSchema(new ByteArrayResource(sw.toString().getBytes(StandardCharsets.UTF_8)));
					schema.afterPropertiesSet();
					
					// Generates a SOAP 1.1 WSDL whose port type is named after the service and
					// whose address is /soapws/ plus the name, e.g. /soapws/Orders;
					// afterPropertiesSet builds it before it is served.
					DefaultWsdl11Definition def = new DefaultWsdl11Definition();
					def.setCreateSoap11Binding(true);
					def.setPortTypeName(endpointConf.getServiceName());
					def.setSchema(schema);
					def.setLocationUri("/soapws/"+endpointConf.getServiceName());
					def.afterPropertiesSet();
					
					wsdlDefinitionHandlerAdapter.handle(httpServletRequest, httpServletResponse, def);
					return;
				}
			}
		}
		
		super.doService(httpServletRequest, httpServletResponse);
	}
	
    /** Initialize the strategy objects used by this class. */
    @Override
    public void initStrategies(ApplicationContext context) {
    	// Injected repositories win; otherwise each is taken from the context by type, and getBean
    	// fails unless exactly one bean of that type exists.
    	if (fileResourceRepository == null) {
    		fileResourceRepository = context.getBean(FileResourceRepository.class);
    	}
    	if (soapEndpointConfigurationRepository == null) {
    		soapEndpointConfigurationRepository = context.getBean(SoapEndpointConfigurationRepository.class);
    	}
    	// The adapter takes the servlet's own transform flags, so served WSDLs have their
    	// locations rewritten according to the servlet's settings.
    	wsdlDefinitionHandlerAdapter = new WsdlDefinitionHandlerAdapter();
    	wsdlDefinitionHandlerAdapter.setTransformLocations(isTransformWsdlLocations());
    	wsdlDefinitionHandlerAdapter.setTransformSchemaLocations(isTransformSchemaLocations());
    	try {
			wsdlDefinitionHandlerAdapter.afterPropertiesSet();
		} catch (Exception e) {
		}
    	
    	super.initStrategies(context);    	
    }

}
