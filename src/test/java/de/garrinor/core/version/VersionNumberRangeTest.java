/*
 * Checks how VersionNumberRange parses range text, decides membership and prints itself. A range
 * is "lower - upper" with "*" for an open end, or a single version; the tests expect version parts
 * to be compared as numbers and the printed text to parse back to the same text.
 */
package de.garrinor.core.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionNumberRangeTest {

	private static boolean in(String range, String version) {
		return VersionNumberRange.create(range).in(new VersionNumber(version));
	}

	@Test
	void openRangeTakesEveryVersion() {
		assertTrue(in("* - *", "0.1"));
		assertTrue(in("* - *", "99.9.9"));
	}

	@Test
	void closedRangeIncludesBothEndsAndComparesNumerically() {
		assertTrue(in("1.0 - 2.3", "1.0"));
		assertTrue(in("1.0 - 2.3", "2.3.0"));
		// 1.10 lies inside because 10 > 0 as numbers and 1 < 2, while 2.10 on the next line is
		// above 2.3 because 10 > 3.
		assertTrue(in("1.0 - 2.3", "1.10"));
		assertFalse(in("1.0 - 2.3", "2.10"));
		assertFalse(in("1.0 - 2.3", "0.9"));
		assertTrue(in("2.0 - *", "10.0"));
		assertFalse(in("* - 2.0", "2.0.1"));
		assertTrue(in("2.3", "2.3"));
		assertFalse(in("2.3", "2.4"));
	}

	@Test
	void textRoundTripsAndNullStaysNull() {
		for (String text : new String[] {"* - *", "1.0 - 2.3", "2.0 - *", "* - 1.4.2"}) {
			assertEquals(text, VersionNumberRange.create(text).toString());
			assertEquals(text, VersionNumberRange.create(VersionNumberRange.create(text).toString()).toString());
		}
		// Spaces around the dash are optional on input, and the printed form puts one on each
		// side.
		assertEquals("1.0 - 2.3", VersionNumberRange.create("1.0-2.3").toString());
		assertNull(VersionNumberRange.create(null));
	}
}
