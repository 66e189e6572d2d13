package de.garrinor.bss.ws.etl;

import de.garrinor.bss.domain.SoapEndpointConfiguration;
import de.garrinor.bss.ws.SoapEndpointImplAdapter;
import de.garrinor.core.security.ImportParamInjector;
import de.garrinor.domain.auth.User;
import de.garrinor.etl.EtlExecutionException;
import de.garrinor.etl.EtlService;
import de.garrinor.utils.GarrinorUtils;
import de.garrinor.utils.xml.XmlUtils;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang.StringUtils;
import org.pentaho.di.core.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.ws.context.MessageContext;
import org.w3c.dom.Element;

/**
 * Base for ETL-backed SOAP endpoints: runs the configured job, and subclasses turn its Result into
 * the response.
 */
public abstract class AbstractEtlSoapEndpointImpl implements SoapEndpointImplAdapter {

	protected EtlService etlService;

	protected ApplicationContext applicationContext;

	public static final String ETL_PARAM_NAME_SOAP_PAYLOAD = "SOAP_REQUEST_PAYLOAD";
	
	private static final Logger log = LoggerFactory.getLogger(AbstractEtlSoapEndpointImpl.class);

	/**
	 * Handle the SOAP Request by executing the ETL-Job of the job definition
	 * of the given {@link SoapEndpointConfiguration}. This method performs a
	 * shared logic for all ETL based SOAP-Endpoints. (get etl service, inject
	 * useful parameters)
	 * 
	 * <p>Implementations build the response in doHandleResult
	 * 
	 */
	@Override
	public Element handleSoapRequest(MessageContext messageContext,
			SoapEndpointConfiguration endpointConfig, User authenticatedUser,
			ApplicationContext appContext) {
		Element soapResponseResult = null;
		
		if (endpointConfig != null
				&& endpointConfig.getEtlJobDefinition() != null
				&& StringUtils.isNotEmpty(endpointConfig.getEtlJobDefinition()
						.getId())) {
			
			String logMasterId = GarrinorUtils.generateUuid();
			
			
			// Reassigned on every request from the passed context, so subclasses can read them in
			// the doHandle hooks.
			this.applicationContext = appContext;
			this.etlService = appContext.getBean(EtlService.class);

			// Serialize the soap request payload to pass it to the ETL job
			DOMSource domSource = (DOMSource) messageContext.getRequest()
					.getPayloadSource();
			// The cast assumes a DOM-backed request payload; any other Source type fails here with
			// a ClassCastException.
			String soapPayload = XmlUtils.serializeNodeToXml(domSource
					.getNode());
			// inject user parameters
			Map<String, String> parameterMap = new HashMap<String, String>();
			ImportParamInjector.injectUserParams(authenticatedUser,
					parameterMap);
			// These entries are put after injectUserParams, so they replace any user parameter of
			// the same name.
			parameterMap.put(ETL_PARAM_NAME_SOAP_PAYLOAD, soapPayload);
			parameterMap.put("JNDI_DATASOURCE_NAME", doProvideJndiDatasourceName());
			
			// A fresh UUID per request gives each job run its own instance id.
			parameterMap.put("BSS_JOB_INSTANCE_ID", logMasterId);

			// ETL execution - exception handling can be overridden by subclasses.
			try {
				Result res = etlService.executeEtlJob(endpointConfig
						.getEtlJobDefinition().getId(), parameterMap, null);

				soapResponseResult = doHandleResult(messageContext,
						endpointConfig, authenticatedUser, res);
			} catch (EtlExecutionException e) {
				log.error(e.getMessage(), e);
				// The default handler always throws; if an override returns normally, this method
				// returns null.
				doHandleEtlException(messageContext, endpointConfig,
						authenticatedUser, e);

			}

		} else {
			// Reached when the config, its job definition or the definition id is null, or the id
			// is empty.
			throw new IllegalArgumentException("ETL-Job is not provider");
		}

		return soapResponseResult;
	}
	
	/**
	 * The name of the kettle datasource
	 * @return jndi datatsource-name name
	 */
	public String doProvideJndiDatasourceName() {
		// Override to run the job against another JNDI datasource.
		return "KettleIP1DataSource";

	}

	/**
	 * Return the valid return value for the SOAP-Endpoint
	 * 
	 * @param messageContext
	 * @param authenticatedUser
	 * @param endpointConfig
	 * @param res
	 * @return valid endpoint return value that will be serialized automagically
	 *         by spring-ws
	 */
	public abstract Element doHandleResult(MessageContext messageContext,
			SoapEndpointConfiguration endpointConfig,
			User authenticatedUser, Result res);

	/**
	 * Exception handling of the soap endpoint.
	 * 
	 * @param messageContext
	 * @param endpointConfig
	 * @param authenticatedUser
	 * @param e
	 */
	public void doHandleEtlException(MessageContext messageContext,
			SoapEndpointConfiguration endpointConfig,
			User authenticatedUser, EtlExecutionException e) {

		throw new EtlSoapEndpointException("Execution of etl endpoint ["
				+ endpointConfig.getServiceName() + "] failed. Caused by: "
				+ e.getMessage(), e);

	}

}
