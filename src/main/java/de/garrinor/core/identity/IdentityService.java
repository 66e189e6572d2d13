/*
 * Interface that exposes a name and an id, both as strings.
 */
package de.garrinor.core.identity;

public interface IdentityService {

    String getName();
    String getId();
}
