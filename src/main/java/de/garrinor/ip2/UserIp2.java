/*
 * Declares the ip2 user type, which adds nothing to User.
 */
package de.garrinor.ip2;

import de.garrinor.domain.auth.User;

public class UserIp2 extends User {
}
