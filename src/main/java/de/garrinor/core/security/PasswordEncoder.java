package de.garrinor.core.security;

/**
 * Encoder for passwords.
 */

public interface PasswordEncoder {

    /**
     * Encodes the raw password.
     * @param rawPassword the password to encode.
     * @return the encoded password.
     */
    String encode(String rawPassword);
}
