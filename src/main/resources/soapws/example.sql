-- Example SOAP endpoint "Echo" for trying /soapws by hand (README): its XSD and Groovy script as
-- FileResources and its configuration, context DEMO (which the legacy stand-in user may use).
-- It answers the request's text and the calling user. Loaded at start; rerunnable.
MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, MIME_TYPE, CONTENT) KEY (ID) VALUES ('EXAMPLE_ECHO_XSD', 'SOAPWS',
	'echo.xsd', 'text/xml', STRINGTOUTF8('<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:garrinor:echo" elementFormDefault="qualified">
	<xs:element name="echoRequest"><xs:complexType><xs:sequence>
		<xs:element name="context" type="xs:string"/><xs:element name="text" type="xs:string"/>
	</xs:sequence></xs:complexType></xs:element>
	<xs:element name="echoResponse"><xs:complexType><xs:sequence>
		<xs:element name="text" type="xs:string"/><xs:element name="user" type="xs:string"/>
	</xs:sequence></xs:complexType></xs:element>
</xs:schema>'));
MERGE INTO FILE_RESOURCE (ID, CONTEXT, FILENAME, MIME_TYPE, CONTENT) KEY (ID) VALUES ('EXAMPLE_ECHO_GROOVY', 'SOAPWS',
	'Echo.groovy', 'text/plain', STRINGTOUTF8('import de.garrinor.bss.domain.SoapEndpointConfiguration
import de.garrinor.bss.ws.SoapEndpointImplAdapter
import de.garrinor.domain.auth.User
import javax.xml.parsers.DocumentBuilderFactory
import org.springframework.context.ApplicationContext
import org.springframework.ws.context.MessageContext
import org.w3c.dom.Element

class Echo implements SoapEndpointImplAdapter {
	static final String NS = "urn:garrinor:echo"

	Element handleSoapRequest(MessageContext messageContext, SoapEndpointConfiguration conf, User user, ApplicationContext ctx) {
		def text = messageContext.request.payloadSource.node.getElementsByTagNameNS(NS, "text").item(0).textContent
		def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
		def response = doc.appendChild(doc.createElementNS(NS, "echoResponse"))
		response.appendChild(doc.createElementNS(NS, "text")).textContent = text
		response.appendChild(doc.createElementNS(NS, "user")).textContent = user.qualifiedName
		response
	}
}'));
MERGE INTO SOAP_ENDPOINT_CONFIGURATION (ID, SERVICE_NAME, CONTEXT, DESCRIPTION, XSD_FILE_ID, GROOVY_IMPL_FILE_ID) KEY (ID)
	VALUES ('EXAMPLE_ECHO', 'Echo', 'DEMO', 'Example: echoes the text and names the user', 'EXAMPLE_ECHO_XSD', 'EXAMPLE_ECHO_GROOVY');
