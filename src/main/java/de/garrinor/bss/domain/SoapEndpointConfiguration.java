/*
 * Holds one stored SOAP service definition: its name, the context used for authorization, a
 * description, the range of server versions it runs on, file resources for the XSD, the WSDL and
 * the Groovy implementation script, and an ETL job definition. The dispatcher servlet, the
 * validating interceptor and the endpoint handler each look it up by service name and read these
 * fields. The only rule it adds is the version check in supports().
 */
package de.garrinor.bss.domain;

import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.version.VersionNumberRange;
import de.garrinor.domain.EntityBase;
import de.garrinor.domain.FileResource;
import de.garrinor.etl.domain.EtlJobDefinition;

public class SoapEndpointConfiguration extends EntityBase {

	private static final long serialVersionUID = 3499527137547591277L;

	private String serviceName;
	private String context;
	private String description;
	/**
	 * Starts as the range parsed from "* - *" rather than null, so supports() defers to the range;
	 * setting null makes supports() return false for every version.
	 */
	private VersionNumberRange supportedServerVersions = VersionNumberRange.create("* - *");

	/**
	 * Each file resource may hold only its id until the repository reloads it with loadResources
	 * set.
	 */
	private FileResource xsdFileResource;
	private FileResource wsdlFileResource;

	private FileResource groovyEndpointImplResource;
	
	private EtlJobDefinition etlJobDefinition;
	
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getContext() {
		return context;
	}
	public void setContext(String context) {
		this.context = context;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public VersionNumberRange getSupportedServerVersions() {
		return supportedServerVersions;
	}
	public void setSupportedServerVersions(VersionNumberRange supportedServerVersions) {
		this.supportedServerVersions = supportedServerVersions;
	}
	public FileResource getXsdFileResource() {
		return xsdFileResource;
	}
	public void setXsdFileResource(FileResource xsdFileResource) {
		this.xsdFileResource = xsdFileResource;
	}
	public FileResource getWsdlFileResource() {
		return wsdlFileResource;
	}
	public void setWsdlFileResource(FileResource wsdlFileResource) {
		this.wsdlFileResource = wsdlFileResource;
	}
	public FileResource getGroovyEndpointImplResource() {
		return groovyEndpointImplResource;
	}
	public void setGroovyEndpointImplResource(FileResource groovyEndpointImplResource) {
		this.groovyEndpointImplResource = groovyEndpointImplResource;
	}
	public EtlJobDefinition getEtlJobDefinition() {
		return etlJobDefinition;
	}
	public void setEtlJobDefinition(EtlJobDefinition etlJobDefinition) {
		this.etlJobDefinition = etlJobDefinition;
	}
	
	/**
	 * Returns false when the range is null; otherwise the answer comes from VersionNumberRange.in,
	 * which the endpoint handler uses to refuse services for other server versions.
	 */
	public boolean supports(VersionNumber version) {
		return supportedServerVersions != null && supportedServerVersions.in(version);
	}
}
