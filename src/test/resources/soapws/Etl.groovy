import de.garrinor.bss.domain.SoapEndpointConfiguration
import de.garrinor.bss.ws.etl.AbstractEtlSoapEndpointImpl
import de.garrinor.domain.auth.User
import javax.xml.parsers.DocumentBuilderFactory
import org.pentaho.di.core.Result
import org.springframework.ws.context.MessageContext
import org.w3c.dom.Element

class Etl extends AbstractEtlSoapEndpointImpl {
	Element doHandleResult(MessageContext messageContext, SoapEndpointConfiguration conf, User user, Result res) {
		def response = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElementNS("urn:t", "testResponse")
		response.textContent = "ran " + conf.etlJobDefinition.id
		response
	}
}
