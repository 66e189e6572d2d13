/*
 * Subtype of User that adds no members, only a fixed serialization version.
 */
package de.garrinor.ip1;

import de.garrinor.domain.auth.User;

public class UserIp1 extends User {

    private static final long serialVersionUID = -2666689716373926520L;

}
