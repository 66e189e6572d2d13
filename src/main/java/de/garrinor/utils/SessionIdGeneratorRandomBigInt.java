/*
 * Session ids are 130 SecureRandom bits in base 32, at most 26 characters, and shorter when the
 * leading digits are zero.
 */
package de.garrinor.utils;

import java.math.BigInteger;
import java.security.SecureRandom;

public class SessionIdGeneratorRandomBigInt implements SessionIdGenerator{

    private SecureRandom random = new SecureRandom();

    @Override
    public String generateSessionId() {
        return new BigInteger(130, random).toString(32);
    }
}
