/*
 * Adapts any user object to Spring Security. Username and password are fixed at construction,
 * getDetails returns the user object unchanged, and the authority list starts empty.
 */
package de.garrinor.core.security.authentication;

import java.util.ArrayList;
import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Spring Security user details that carry the program's own user object; the authorities are
 * added after creation.
 */
public class UserDetailsWrapper<T> implements UserDetails {

    private static final long serialVersionUID = -8839105315452386236L;

    private final T details;
    private final String username;
    private final String password;
    /**
     * getAuthorities returns this list itself, so authorities are granted by adding to the
     * returned collection.
     */
    private final Collection<GrantedAuthority> authorities = new ArrayList<>();

    public UserDetailsWrapper(T details, String username, String password) {
        this.details = details;
        this.username = username;
        this.password = password;
    }

    public T getDetails() {
        return details;
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAccountNonExpired() {
        // All four status checks answer true, so no account is ever reported expired, locked or
        // disabled here.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
