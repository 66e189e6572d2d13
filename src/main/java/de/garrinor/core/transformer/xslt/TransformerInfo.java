/*
 * Carries everything one transformation needs. The Builder constructor fixes the source, the
 * stylesheet resource and the result, and the Builder adds an optional response stream, data
 * source, properties and string parameters. build derives the response node: when a response
 * stream is set, it creates a new empty DOM document whose single child is a "response" element
 * for the extensions to fill.
 */
package de.garrinor.core.transformer.xslt;

import de.garrinor.domain.FileResource;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <p>
 * One transformation: source, stylesheet, result, and what the extensions use
 * (data source, properties and the response node).
 * </p>
 */
public class TransformerInfo {

    private final Source xmlSource;
    private final FileResource xsl;
    private final Result xmlResult;
    private final OutputStream xmlResponse;
    /**
     * Derived by build, not set on the builder; it is null exactly when xmlResponse is null.
     */
    private final Node xmlResponseNode;
    private final DataSource dataSource;
    /**
     * Reached through getProperty and setProperty, so a value set by one extension is seen by the
     * others holding this info.
     */
    private final Map<String, Object> properties;
    private final Map<String, String> parameterMap;

    private TransformerInfo(final Builder builder, final Node xmlResponseNode) {
        this.xmlSource = builder.xmlSource;
        this.xsl = builder.xsl;
        this.xmlResult = builder.xmlResult;
        this.xmlResponse = builder.xmlResponse;
        this.xmlResponseNode = xmlResponseNode;
        this.dataSource = builder.dataSource;
        // The info keeps the builder's maps, not copies, so property or parameter calls on the
        // builder after build still change it.
        this.properties = builder.properties;
        this.parameterMap = builder.parameterMap;
    }

    public Source getXmlSource() {
        return xmlSource;
    }

    public FileResource getXsl() {
        return xsl;
    }

    public Result getXmlResult() {
        return xmlResult;
    }

    /**
     * @return the stream the response node is written to after the transform, or <code>null</code>.
     */
    public OutputStream getXmlResponse() {
        return xmlResponse;
    }

    /**
     * @return the empty "response" element the extensions fill; <code>null</code> without a response stream.
     */
    public Node getXmlResponseNode() {
        return xmlResponseNode;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public Map<String, String> getParameterMap() {
        // The map itself is returned, so callers can change the parameters.
        return parameterMap;
    }

    public Object getProperty(final String name) {
        // Returns null for a name never set.
        return properties.get(name);
    }

    public void setProperty(final String name, final Object value) {
        properties.put(name, value);
    }

    /**
     * Builds a {@link TransformerInfo}.
     */
    public static class Builder {

        private final Source xmlSource;
        private final FileResource xsl;
        private final Result xmlResult;
        private OutputStream xmlResponse;
        private DataSource dataSource;
        /**
         * Both maps start empty, so an info built without property or parameter calls has empty
         * maps, never null ones.
         */
        private final Map<String, Object> properties = new HashMap<String, Object>();
        private final Map<String, String> parameterMap = new HashMap<String, String>();

        public Builder(final Source xmlSource, final FileResource xsl, final Result xmlResult) {
            this.xmlSource = xmlSource;
            this.xsl = xsl;
            this.xmlResult = xmlResult;
        }

        /**
         * Setting a stream here is what makes build create the response node.
         */
        public Builder xmlResponse(final OutputStream xmlResponse) {
            this.xmlResponse = xmlResponse;
            return this;
        }

        public Builder dataSource(final DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder property(final String name, final Object value) {
            properties.put(name, value);
            return this;
        }

        public Builder parameter(final String name, final String value) {
            parameterMap.put(name, value);
            return this;
        }

        public TransformerInfo build() throws ParserConfigurationException {
            Node responseNode = null;
            if (xmlResponse != null) {
                // A new factory and document per build, so each info gets its own response
                // document; a parser configuration failure surfaces as
                // ParserConfigurationException.
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                // appendChild returns the appended element, so responseNode is the response
                // element itself, not the document.
                responseNode = document.appendChild(document.createElement("response"));
            }
            return new TransformerInfo(this, responseNode);
        }
    }
}
