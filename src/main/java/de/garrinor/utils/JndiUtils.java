package de.garrinor.utils;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jndi.JndiTemplate;
import org.springframework.security.ldap.LdapUtils;

/**
 * Utilities for org.springframework.jndi.JndiTemplate
 *
 */
public class JndiUtils {

    private static final Logger log = LoggerFactory.getLogger(JndiUtils.class);

    /**
     * Get a jndi value, returning a default value if there is an error (e.g. jndi value not found)
     */
    public static <T> T safeLookup(JndiTemplate jndi, String name, Class<T> requiredType, T defaultValue) {
        // Any exception, including a type mismatch, yields defaultValue, which may itself be null.
        try {
            return jndi.lookup(name, requiredType);
        } catch (Exception e) {
            // Any lookup error falls back to the default value
        }
        return defaultValue;
    }

    /**
     * Retrieves some values from a JNDI  property object.
     * @param jndi JNDI reader
     * @param parentKey Name of the parent property, e.g. "java:comp/env/ip2urls/DCP"
     * @return Map of the children names to their values, or null on error
     */
    public static Map<String, String> getChildren(JndiTemplate jndi, String parentKey) {
        // Each child is looked up as parentKey + "/" + name, for example
        // "java:comp/env/ip2urls/DCP/x". Its value is toString() plus a trailing slash.
        Map<String, String> children = new HashMap<String, String>();
        Context context = null;
        NamingEnumeration<NameClassPair> ne = null;
        try {
            context = jndi.getContext();
            ne = context.list(parentKey);

            while (ne.hasMore()) {
                NameClassPair ncp = ne.next();
                String name = ncp.getName();
                String value = GarrinorStringUtils.appendTrailingSlash(jndi.lookup(parentKey + "/" + name).toString());  // Ensures trailing slash ("/") for value
                children.put(name, value);
                log.debug("Adding child key [{}] value [{}] ", name, value);
            }

            // If there are no children, the map is empty. Null is returned only on error.
            return children;
        } catch (Exception e) {
            // A failure on any single child discards the whole map, so callers get null and never
            // a partial map.
            log.debug("Error resolving key", e);
        } finally {
            LdapUtils.closeEnumeration(ne);
            jndi.releaseContext(context);
        }
        return null;
    }
}
