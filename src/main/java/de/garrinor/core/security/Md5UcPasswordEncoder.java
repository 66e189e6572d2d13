/*
 * Turns a raw password into an uppercase hex MD5 digest. The input is validated, trimmed and
 * uppercased through GarrinorUtils with an empty protected-character array, converted to
 * ISO-8859-1 bytes and hashed. The result is always 32 uppercase hex characters, or null if the
 * MD5 algorithm is unavailable.
 */
package de.garrinor.core.security;

import de.garrinor.utils.GarrinorUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PasswordEncoder which uses MD5 encoding on the uppercased password.
 */
public class Md5UcPasswordEncoder implements PasswordEncoder {

    private static final Logger log = LoggerFactory.getLogger(Md5UcPasswordEncoder.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String encode(final String rawPassword) {
        // Validate.notEmpty throws IllegalArgumentException for null or empty input, and the
        // second check also rejects input such as "   " that trims to empty.
        Validate.notEmpty(rawPassword, "password must not be empty");
        Validate.notEmpty(rawPassword.trim(), "password must not be whitespaces only");

        String encodedPassword = null;

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();

            String upperStr = GarrinorUtils.toUpperCaseWithProtectedChars(rawPassword.trim(), new char[]{});
            // Characters that ISO-8859-1 cannot represent are replaced during encoding, so
            // distinct inputs outside that charset can hash identically.
            byte[] encodedSring = StringUtils.getBytesIso8859_1(upperStr);

            md5.update(encodedSring);

            // The 16-byte digest becomes 32 hex characters, and encodeHex emits lowercase, hence
            // the extra toUpperCase.
            char[] result = Hex.encodeHex(md5.digest());
            encodedPassword = new String(result).toUpperCase();

        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage());
        }

        return encodedPassword;
    }
}
