/*
 * Checks that the encoder trims the password and upper-cases it before hashing, and upper-cases
 * the hex digest.
 */
package de.garrinor.core.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class Md5UcPasswordEncoderTest {

	@Test
	void encodesTrimmedUpperCasedPasswordAsUpperCaseMd5() {
		// MD5("GEHEIM") = b2016af253087887ccb510d7543ed514
		assertEquals("B21CF48F1040820053B6387F8327460C", new Md5UcPasswordEncoder().encode(" geheim "));
	}
}
