/*
 * Static helpers that read the current user and authorities from Spring Security's context for the
 * calling thread. They also keep a separate per-thread user slot that is set and cleared by hand
 * and is not connected to the authentication.
 */
package de.garrinor.core.security;

import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.domain.auth.User;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SecurityContextHelper {

    /**
     * Each thread sees only its own value, and that value stays until clearThreadLocalUser runs,
     * so on pooled threads a later task would otherwise still see the earlier user.
     */
    private static final ThreadLocal<User> userHolder = new ThreadLocal<>();


    public static User getUserFromSecurityContext() {
        User user = null;
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth != null) {
            // Authentication details are checked first, and the principal wrapper is used only
            // when the details are not a User.
            if (auth.getDetails() != null && auth.getDetails() instanceof User) {
                user = (User) auth.getDetails();
            } else if (auth.getPrincipal() != null && auth.getPrincipal() instanceof UserDetailsWrapper) {
                user = (User) ((UserDetailsWrapper)auth.getPrincipal()).getDetails();
            }
        }
        return user;
    }

    public static boolean userHasAuthority(String authority) {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // The match is exact and case-sensitive, and the result is false when no authentication is
        // present.
        return auth != null && auth.getAuthorities().stream().anyMatch(ga -> ga.getAuthority().equals(authority));
    }

    public static void setThreadLocalUser(User user) {
        userHolder.set(user);
    }

    public static void clearThreadLocalUser() {
        userHolder.remove();
    }

    public static User getThreadLocalUser() {
        return userHolder.get();
    }
}
