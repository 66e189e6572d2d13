/*
 * Posts an XML stream as the body of a SOAP request to a configured URI and returns the response
 * body as text. execute hands the stream to WebServiceTemplate with addHeaders as the message
 * callback. That callback runs before sending and adds each configured header element and, when
 * credentials are set, a wsse:Security element holding a UsernameToken. Failures do not propagate:
 * they are logged to slf4j and the legacy logging service, passed to an optional Groovy action,
 * and turned into a null result. The setters must be called before execute.
 */
package de.garrinor.xmljobs.flow.action;

import de.garrinor.core.logging.LegacyLoggingService;
import de.garrinor.xmljobs.flow.FlowContext;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.StringResult;
import org.springframework.xml.transform.StringSource;
import org.springframework.xml.transform.TransformerHelper;

/**
 * Sends an XML stream as SOAP body to a URI, with the configured SOAP headers and a WS-Security
 * UsernameToken (plain text password).
 */
public class SoapPushAction {

    private static final Logger log = LoggerFactory.getLogger(SoapPushAction.class);

    private static final String WSSE_NAMESPACE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    /**
     * The UsernameToken profile's type URI that marks the password as plain text.
     */
    private static final String PASSWORD_TEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";

    private static final String PARAMETER_EXCEPTION = "exception";

    private static final String PARAMETER_FLOW_CONTEXT = "flowContext";

    private WebServiceTemplate webServiceTemplate;

    private LegacyLoggingService legacyLoggingService;

    private String uri;

    private List<Header> headers = new ArrayList<Header>();

    private Wss4jHeader wss4Header;

    private GroovyAction onException;

    /**
     * On failure the error is logged, the onException action (if any) runs with the parameters
     * plus exception and flowContext, and null is returned.
     */
    public StringResult execute(InputStream inputStream, FlowContext flowContext, Map<String, Object> parameter) {
        // Collects the response payload; it is returned only when the send completes without an
        // exception.
        StringResult result = new StringResult();
        try {
            webServiceTemplate.sendSourceAndReceiveToResult(uri, new StreamSource(inputStream), this::addHeaders, result);
            return result;
        } catch (Exception e) {
            log.error(String.format("SOAP-Push an %s fehlgeschlagen.", uri), e);
            // The job name is read from the flow context, so flowContext must not be null when a
            // send fails. The exception message is passed along with it.
            legacyLoggingService.error("XmlJobs", String.format("SOAP-Push an %s fehlgeschlagen.", uri),
                    flowContext.getJobExecution().getJobName(), null, e.getMessage());
            if (onException != null) {
                // Copies the parameters so the caller's map is not changed; any entries named
                // exception or flowContext in it are overwritten.
                Map<String, Object> exceptionParameter = new HashMap<String, Object>(parameter);
                exceptionParameter.put(PARAMETER_EXCEPTION, e);
                exceptionParameter.put(PARAMETER_FLOW_CONTEXT, flowContext);
                onException.execute(exceptionParameter);
            }
            return null;
        }
    }

    /**
     * Runs as the message callback before the request is sent; the cast assumes the template
     * produces SOAP messages.
     */
    private void addHeaders(WebServiceMessage message) throws TransformerException {
        SoapHeader soapHeader = ((SoapMessage) message).getSoapHeader();
        for (Header header : headers) {
            // Headers are added in list order, each as one element whose text is the header value.
            soapHeader.addHeaderElement(header.name).setText(header.value);
        }
        if (wss4Header != null) {
            SoapHeaderElement security = soapHeader.addHeaderElement(new QName(WSSE_NAMESPACE, "Security", "wsse"));
            // Username and password are XML-escaped so that characters such as & or < do not break
            // the token fragment; for example, a&b becomes a&amp;b.
            String token = String.format("<wsse:UsernameToken xmlns:wsse=\"%s\"><wsse:Username>%s</wsse:Username>"
                    + "<wsse:Password Type=\"%s\">%s</wsse:Password></wsse:UsernameToken>", WSSE_NAMESPACE,
                    StringEscapeUtils.escapeXml(wss4Header.username), PASSWORD_TEXT,
                    StringEscapeUtils.escapeXml(wss4Header.password));
            // Parses the fragment and writes it as the content of the Security element through the
            // element's Result.
            new TransformerHelper().transform(new StringSource(token), security.getResult());
        }
    }

    public void setWebServiceTemplate(WebServiceTemplate webServiceTemplate) {
        this.webServiceTemplate = webServiceTemplate;
    }

    public void setLegacyLoggingService(LegacyLoggingService legacyLoggingService) {
        this.legacyLoggingService = legacyLoggingService;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHeaders(List<Header> headers) {
        this.headers = headers;
    }

    public void setWss4Header(Wss4jHeader wss4Header) {
        this.wss4Header = wss4Header;
    }

    public void setOnException(GroovyAction onException) {
        this.onException = onException;
    }

    /**
     * A SOAP header element with text content.
     */
    public static class Header {

        private final QName name;

        private final String value;

        public Header(QName name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Credentials for the WS-Security UsernameToken.
     */
    public static class Wss4jHeader {

        private final String username;

        private final String password;

        public Wss4jHeader(String username, String password) {
            this.username = username;
            this.password = password;
        }
    }
}
