/*
 * Entity describing an XML import definition. It holds identifying text (context, version,
 * identifier, description) and the range of server versions it supports. It also holds the file
 * resources for XSD, XSLT, response transform and post script, plus an ETL job definition and the
 * name of a JDBC data source. The only logic is the version check in supports, which reads the
 * supported-version range; all other members just store and return their values.
 */
package de.garrinor.domain.data.xml;

import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.version.VersionNumberRange;
import de.garrinor.domain.EntityBase;
import de.garrinor.domain.FileResource;
import de.garrinor.etl.domain.EtlJobDefinition;

/**
 * Entity einer XML-Importdefinition
 */
public class XMLImportDefinition extends EntityBase {

    /**
     * Fixed so that serialized instances stay compatible while the class's fields keep the same
     * shape.
     */
    private static final long serialVersionUID = -7203257609286652313L;

    /**
     * Kontext dieser Importdefinition
     */
    private String context;

    /**
     * Version dieser Importdefinition
     */
    private String version;

    /**
     * Name dieser Importdefinition
     */
    private String identifier;

    /**
     * Beschreibung der Importdefinition
     */
    private String description;

    /**
     * Unterstützte Server-Versionen
     */
    private VersionNumberRange supportedServerVersions = VersionNumberRange.create("* - *");

    /**
     * Speichert das PostScriptObject des XmlImport's
     */
    private FileResource postScriptFileResource;

    /**
     * Speichert das XSLT-Objekt des XmlImports
     */
    private FileResource xsltFileResource;

    /**
     * Speichert das XSD-Objekt des XmlImports
     */
    private FileResource xsdFileResource;

    /**
     * Speichert das ResponseTransform Objekt des XmlImports
     */
    private FileResource responseTransformFileResource;

    /**
     * ETL JobDefinition
     */
    private EtlJobDefinition etlJobDefinition;


    /**
     * Name der JDBC-Datasource
     */
    private String jdbcDatasourceName;

    /**
     * The range is built from "* - *" when the object is created, so it is non-null unless it is
     * set to null later. In that case this returns false for every version; otherwise the answer
     * comes from VersionNumberRange.in.
     */
    public boolean supports(VersionNumber currentServerVersion) {
        return (supportedServerVersions != null) && supportedServerVersions.in(currentServerVersion);
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }


    public String getVersion() {
        return version;
    }


    public void setVersion(String version) {
        this.version = version;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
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

    /**
     * Accepts null, which makes supports return false for any server version.
     */
    public void setSupportedServerVersions(VersionNumberRange supportedServerVersions) {
        this.supportedServerVersions = supportedServerVersions;
    }

    public FileResource getXsltFileResource() {
        return xsltFileResource;
    }

    public void setXsltFileResource(FileResource xsltFileResource) {
        this.xsltFileResource = xsltFileResource;
    }

    /**
     * Liefert das XSD-Objekt des XmlImports
     */
    public FileResource getXsdFileResource() {
        return xsdFileResource;
    }

    public void setXsdFileResource(FileResource xsdFileResource) {
        this.xsdFileResource = xsdFileResource;
    }

    public FileResource getResponseTransformFileResource() {
        return responseTransformFileResource;
    }

    public void setResponseTransformFileResource(FileResource responseTransformFileResource) {
        this.responseTransformFileResource = responseTransformFileResource;
    }

    public FileResource getPostScriptFileResource() {
        return postScriptFileResource;
    }

    /**
     * The parameter postScript fills the postScriptFileResource field.
     */
    public void setPostScriptFileResource(FileResource postScript) {
        this.postScriptFileResource = postScript;
    }

    public EtlJobDefinition getEtlJobDefinition() {
        return etlJobDefinition;
    }

    public void setEtlJobDefinition(EtlJobDefinition etlJobDefinition) {
        this.etlJobDefinition = etlJobDefinition;
    }

    public String getJdbcDatasourceName() {
        return jdbcDatasourceName;
    }

    public void setJdbcDatasourceName(String jdbcDatasourceName) {
        this.jdbcDatasourceName = jdbcDatasourceName;
    }
}
