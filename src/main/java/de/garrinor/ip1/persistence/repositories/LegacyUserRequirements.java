package de.garrinor.ip1.persistence.repositories;

/**
 * Indicates the used User requirements.
 */
public class LegacyUserRequirements {
    /**
     * whether identification way by name or by id
     */
    private String userKeyName;
    /**
     * Same kind of value as the contextName passed to findUser.
     */
    private String contextName;
    /**
     * Both flags default to false, so requirements left unset ask for neither personal nor ADV
     * data.
     */
    private boolean isPersonalRequired;
    private boolean isADVRequired;

    /**
     * @return the method of how user will be found
     */
    public String getUserKeyName() {
        return userKeyName;
    }

    /**
     * @param method the method of how user will be found
     */
    public void setUserKeyName(String method) {
        // Stored unchecked; any string, including null, is accepted.
        userKeyName = method;
    }

    /**
     * @return the permittedModule of the module
     */
    public String getContextName() {
        return contextName;
    }

    /**
     * @param permittedModule the permittedModule to set
     */
    public void setContextName(String permittedModule) {
        // Stores the value passed in under the name permittedModule.
        contextName = permittedModule;
    }

    /**
     * @return whether personal is relevant for user selection
     */
    public boolean isPersonalRequired() {
        return isPersonalRequired;
    }

    /**
     * @param isPersonalRequired whether personal is relevant for user selection
     */
    public void setPersonalRequired(boolean isPersonalRequired) {
        this.isPersonalRequired = isPersonalRequired;
    }

    /**
     * @return the isADVRequired
     */
    public boolean isADVRequired() {
        return isADVRequired;
    }

    /**
     * @param isADVRequired the isADVRequired to set
     */
    public void setADVRequired(boolean isADVRequired) {
        this.isADVRequired = isADVRequired;
    }
}
