package de.garrinor.core.importer.script;

import de.garrinor.domain.auth.User;

import java.io.InputStream;
import java.util.Map;

/**
 * <p>
 * A container for the parameters which are passed to a {@link PostXmlImportScript}.
 * </p>
 * 
 */
public class PostScriptParameter {

    /**
     * No setters, but the map and the stream are kept as given and shared with the caller.
     */
    private User user;
    private Map<String, String> parameter;
    /**
     * May be null. This class neither reads nor closes the stream.
     */
    private InputStream xsltResponse;

    /**
     * <p>
     * Creates a new parameter container with the given parameters.
     * </p>
     * 
     * @param user current user or <code>null</code> if anonymous.
     * @param parameter map with parameters passed to the script.
     * @param xsltResponse response of the XSLT for additional information as XML or <code>null</code>.
     */
    public PostScriptParameter(User user, Map<String, String> parameter, InputStream xsltResponse) {

        this.user = user;
        this.parameter = parameter;
        this.xsltResponse = xsltResponse;
    }

    /**
     * @return the user
     */
    public User getUser() {
        return user;
    }

    /**
     * @return map with parameters
     */
    public Map<String, String> getParameter() {
        return parameter;
    }

    /**
     * @return the xsltResponse
     */
    public InputStream getXsltResponse() {
        return xsltResponse;
    }


}
