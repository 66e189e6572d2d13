/*
 * Describes one configured job with its trigger, server binding, flow file, parameters and
 * rendering hints. supports decides version compatibility through the version range, and getErrors
 * gathers the messages of all parameters. The copy constructor builds a copy whose file resource,
 * parameter list and hint map can be changed without touching the source. Getters and setters hand
 * lists and maps in and out by reference, so callers share them with the definition.
 */
package de.garrinor.xmljobs.job.domain;

import de.garrinor.core.version.VersionNumber;
import de.garrinor.core.version.VersionNumberRange;
import de.garrinor.domain.EntityBase;
import de.garrinor.domain.FileResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class XmlJobDefinition extends EntityBase {
    private static final long serialVersionUID = 7912101365284638622L;

    private String context;
    private String version;
    private String identifier;
    private String description;
    private boolean enabled;
    private String trigger;
    /**
     * Starts from the range parsed from "* - *" rather than null, so supports() consults a range
     * unless a caller sets null.
     */
    private VersionNumberRange supportedServerVersions = VersionNumberRange.create("* - *");
    private String serverId;
    private FileResource flowFileResource;
    private List<JobParameter> jobParameters;
    private Map<String, String> renderingHints;
    private boolean invokeByService;
    private String errorMailAddress;

    /**
     * Starts with an empty, mutable parameter list and hint map, so getErrors and the copy
     * constructor can iterate them without null checks.
     */
    public XmlJobDefinition() {
        super();
        this.jobParameters = new ArrayList<>();
        this.renderingHints = new HashMap<>();
    }

    /**
     * Copies the id and the scalar fields; the version range object is shared by reference.
     */
    public XmlJobDefinition(final XmlJobDefinition jobDefinition) {
        Assert.notNull(jobDefinition, "JobDefinition must not be null.");
        this.setId(jobDefinition.getId());
        this.context = jobDefinition.context;
        this.version = jobDefinition.version;
        this.identifier = jobDefinition.identifier;
        this.description = jobDefinition.description;
        this.enabled = jobDefinition.enabled;
        this.trigger = jobDefinition.trigger;
        this.supportedServerVersions = jobDefinition.supportedServerVersions;
        this.serverId = jobDefinition.serverId;
        this.invokeByService = jobDefinition.invokeByService;
        this.errorMailAddress = jobDefinition.errorMailAddress;
        // The flow file is copied field by field into a new FileResource, and its content array is
        // cloned, so changing the copy's bytes leaves the source untouched. The svn info object is
        // passed over as it is.
        if (jobDefinition.getFlowFileResource() != null) {
            this.flowFileResource = new FileResource();
            this.flowFileResource.setId(jobDefinition.getFlowFileResource().getId());
            this.flowFileResource.setContext(jobDefinition.getFlowFileResource().getContext());
            this.flowFileResource.setTitle(jobDefinition.getFlowFileResource().getTitle());
            this.flowFileResource.setPath(jobDefinition.getFlowFileResource().getPath());
            this.flowFileResource.setFilename(jobDefinition.getFlowFileResource().getFilename());
            this.flowFileResource.setHash(jobDefinition.getFlowFileResource().getHash());
            this.flowFileResource.setLastChange(jobDefinition.getFlowFileResource().getLastChange());
            this.flowFileResource.setMimeType(jobDefinition.getFlowFileResource().getMimeType());
            if (jobDefinition.getFlowFileResource().getContent() != null) {
                this.flowFileResource.setContent(jobDefinition.getFlowFileResource().getContent().clone());
            }
            this.flowFileResource.setSvnInfo(jobDefinition.getFlowFileResource().getSvnInfo());
        }
        // Each parameter is copied through its own copy constructor, so edits to a copied
        // parameter do not reach the source list.
        this.jobParameters = new ArrayList<>(jobDefinition.getJobParameters().size());
        for (final JobParameter jobParameter : jobDefinition.getJobParameters()) {
            this.jobParameters.add(new JobParameter(jobParameter));
        }
        // A new map with the same entries; keys and values are Strings, so the maps share no
        // mutable state.
        this.renderingHints = new HashMap<>(jobDefinition.renderingHints);
    }

    /**
     * Returns false when the range is null; otherwise returns the range's in check for the given
     * version.
     */
    public boolean supports(final VersionNumber version) {
        return supportedServerVersions != null && supportedServerVersions.in(version);
    }

    public String getContext() {
        return context;
    }

    public void setContext(final String context) {
        this.context = context;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public FileResource getFlowFileResource() {
        return flowFileResource;
    }

    public void setFlowFileResource(final FileResource flowFileResource) {
        this.flowFileResource = flowFileResource;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(final String trigger) {
        this.trigger = trigger;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(final String serverID) {
        this.serverId = serverID;
    }

    public VersionNumberRange getSupportedServerVersions() {
        return supportedServerVersions;
    }

    public void setSupportedServerVersions(final VersionNumberRange supportedServerVersions) {
        this.supportedServerVersions = supportedServerVersions;
    }

    /**
     * Returns the live list; adding to it changes this definition.
     */
    public List<JobParameter> getJobParameters() {
        return jobParameters;
    }

    /**
     * Stores the given list itself, not a copy; getErrors and the copy constructor iterate it, so
     * it must not be null.
     */
    public void setJobParameters(final List<JobParameter> jobParameters) {
        this.jobParameters = jobParameters;
    }

    public Map<String, String> getRenderingHints() {
        return renderingHints;
    }

    public void setRenderingHints(final Map<String, String> renderingHints) {
        this.renderingHints = renderingHints;
    }

    /**
     * Concatenates every parameter's error messages in list order; an empty result means no
     * parameter reported an error.
     */
    public List<String> getErrors() {
        List<String> errors = new ArrayList<>();
        for (JobParameter jobParameter : jobParameters) {
            errors.addAll(jobParameter.getErrors());
        }
        return errors;
    }

    @Override
    public String toString() {
        // Joins id, version and description: id 7, version "1.2" and description "Import" give
        // "7_1.2/Import". A null version or description prints as "null".
        return getId() + "_" + getVersion() + "/" + getDescription();
    }

    public boolean isInvokeByService() {
        return invokeByService;
    }

    public void setInvokeByService(final boolean invokeByService) {
        this.invokeByService = invokeByService;
    }

    public String getErrorMailAddress() {
        return errorMailAddress;
    }

    public void setErrorMailAddress(final String errorMailAddress) {
        this.errorMailAddress = errorMailAddress;
    }
}
