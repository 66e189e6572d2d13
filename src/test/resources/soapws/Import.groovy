import de.garrinor.bss.domain.SoapEndpointConfiguration
import de.garrinor.bss.ws.SoapEndpointImplAdapter
import de.garrinor.core.importer.XMLImportDefinitionProcessor
import de.garrinor.domain.auth.User
import javax.xml.parsers.DocumentBuilderFactory
import org.springframework.context.ApplicationContext
import org.springframework.ws.context.MessageContext
import org.w3c.dom.Element

class Import implements SoapEndpointImplAdapter {
	Element handleSoapRequest(MessageContext messageContext, SoapEndpointConfiguration conf, User user, ApplicationContext ctx) {
		byte[] response = ctx.getBean(XMLImportDefinitionProcessor).processImportWithDefinition(
				messageContext.request.payloadSource, "SOAPWS", "1", "IMPORT", false, [:], user)
		def factory = DocumentBuilderFactory.newInstance()
		factory.namespaceAware = true
		factory.newDocumentBuilder().parse(new ByteArrayInputStream(response)).documentElement
	}
}
