/*
 * Finds a SOAP endpoint configuration by service name, optionally with its file resources loaded.
 */
package de.garrinor.bss.persistence.repositories;

import de.garrinor.bss.domain.SoapEndpointConfiguration;

public interface SoapEndpointConfigurationRepository {

	SoapEndpointConfiguration findByServiceName(String serviceName, boolean loadResources);
}
