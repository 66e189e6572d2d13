import de.garrinor.bss.domain.SoapEndpointConfiguration
import de.garrinor.bss.ws.SoapEndpointImplAdapter
import de.garrinor.domain.auth.User
import javax.xml.namespace.QName
import javax.xml.parsers.DocumentBuilderFactory
import org.springframework.context.ApplicationContext
import org.springframework.ws.context.MessageContext
import org.w3c.dom.Element

/** Answers a pushed export with its item count, the user and the tenant header. */
class PushEndpoint implements SoapEndpointImplAdapter {
	Element handleSoapRequest(MessageContext messageContext, SoapEndpointConfiguration conf, User user, ApplicationContext ctx) {
		def request = messageContext.request
		def tenant = request.soapHeader.examineHeaderElements(new QName('urn:garrinor:push', 'tenant')).next().text
		def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
		Element pushed = doc.appendChild(doc.createElement('pushed'))
		pushed.setAttribute('user', user.name)
		pushed.setAttribute('tenant', tenant)
		pushed.textContent = request.payloadSource.node.getElementsByTagName('item').length
		pushed
	}
}
