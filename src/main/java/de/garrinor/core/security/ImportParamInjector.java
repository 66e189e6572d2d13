/*
 * Copies attributes of a user into a caller-supplied string map under fixed key names, then
 * returns that same map instance, which it has changed in place rather than copied.
 */
package de.garrinor.core.security;

import de.garrinor.domain.auth.User;

import java.util.Map;

public class ImportParamInjector {

    private static final String PARAM_NAME_USER_SID = "userSid";
    private static final String PARAM_NAME_USER_ID = "userId";
    private static final String PARAM_NAME_USER_NAME = "userName";
    private static final String PARAM_NAME_DOMAIN_ID = "domainId";
    private static final String PARAM_NAME_DOMAIN_NAME = "domainName";
    private static final String PARAM_NAME_USER_PASSWORD = "userPassword";
    private static final String PARAM_NAME_IS_LDAP_USER = "isLdapUser";

    /**
     * Keys that are already present are overwritten by put, and all other entries are left as they
     * are.
     */
    public static Map<String, String> injectUserParams(User user, Map<String, String> map) {

        // If either argument is null, nothing is written and the map argument is returned as is,
        // which is null when the map was null.
        if (map != null && user != null) {
            // The two keys "userSid" and "userId" both receive the same value from getId().
            map.put(PARAM_NAME_USER_SID, user.getId());
            map.put(PARAM_NAME_USER_ID, user.getId());
            map.put(PARAM_NAME_USER_NAME, user.getName());
            map.put(PARAM_NAME_USER_PASSWORD, user.getPassword());
            // The boolean is stored as "1" or "0" because the map only holds strings.
            map.put(PARAM_NAME_IS_LDAP_USER, user.isLdapUser() ? "1" : "0");
            // Without a domain, the domain keys are neither written nor removed, so any earlier
            // values under them survive.
            if (user.getDomain() != null) {
                map.put(PARAM_NAME_DOMAIN_ID, user.getDomain().getId());
                map.put(PARAM_NAME_DOMAIN_NAME, user.getDomain().getName());
            }
        }
        return map;
    }
}
