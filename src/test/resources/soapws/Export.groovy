import de.garrinor.bss.domain.SoapEndpointConfiguration
import de.garrinor.bss.ws.SoapEndpointImplAdapter
import de.garrinor.domain.auth.User
import de.garrinor.persistence.repositories.XMLExportDefinitionRepository
import de.garrinor.soapws.endpoint.security.ResourceAvailabilityService
import de.garrinor.soapws.endpoint.security.ResourceAvailabilityServiceException
import de.garrinor.unifiedexport.async.AsyncExportExecutor
import javax.xml.parsers.DocumentBuilderFactory
import org.springframework.context.ApplicationContext
import org.springframework.ws.context.MessageContext
import org.w3c.dom.Element

/**
 * Without a token: starts the export and answers its token id. With one: answers the output
 * written since the last request, done="true" once the export has ended (the token then runs out
 * after its disposal time).
 */
class Export implements SoapEndpointImplAdapter {
	Element handleSoapRequest(MessageContext messageContext, SoapEndpointConfiguration conf, User user, ApplicationContext ctx) {
		def tokenId = messageContext.request.payloadSource.node.getElementsByTagNameNS("urn:t", "token").item(0)?.textContent
		def service = ctx.getBean(ResourceAvailabilityService)
		def response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS("urn:t", "testResponse")
		if (tokenId == null) {
			def created = service.createResourceAvailabilityToken(user, "USERS", "export", "1")
			def definition = ctx.getBean(XMLExportDefinitionRepository).findByIdentifier("USERS", "SOAPWS", "1", true)
			created.exportWorkerResult = ctx.getBean(AsyncExportExecutor).executeExportAsync(created, [:], definition)
			response.textContent = created.tokenId
			return response
		}
		def token = service.findToken(tokenId)
		if (token == null || token.expiration.isBeforeNow()) {
			throw new ResourceAvailabilityServiceException("Unknown or expired token " + tokenId)
		}
		boolean done = token.exportWorkerResult.isDone()
		if (token.streamPartitioner.exceptionState != null) {
			throw new ResourceAvailabilityServiceException("Export failed", token.streamPartitioner.exceptionState)
		}
		response.textContent = new String(token.streamPartitioner.nextPart(1024), "UTF-8")
		response.setAttribute("done", String.valueOf(done))
		if (done) {
			token.markForDisposal()
		}
		response
	}
}
