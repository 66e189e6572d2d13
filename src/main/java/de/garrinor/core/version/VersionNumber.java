/*
 * Parses a dotted version into an int array and orders versions part by part, reading missing
 * parts as 0, so that compareTo, equals and hashCode all treat "2.3" and "2.3.0" as the same
 * version.
 */
package de.garrinor.core.version;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A dotted version number such as "2.3" or "1.0.4". Missing parts count as 0, so "2.3" equals
 * "2.3.0".
 */
public class VersionNumber implements Comparable<VersionNumber>, Serializable {

	private static final long serialVersionUID = -4457306049651447717L;

	private final int[] parts;

	public VersionNumber(String version) {
		// Each trimmed token must be a decimal integer; a token such as "x" makes parseInt throw
		// NumberFormatException.
		String[] tokens = version.trim().split("\\.");
		parts = new int[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			parts[i] = Integer.parseInt(tokens[i].trim());
		}
	}

	@Override
	public int compareTo(VersionNumber other) {
		// For example, 2.3 against 2.3.1 compares 2 with 2, 3 with 3, then 0 with 1, which gives a
		// negative result.
		for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
			int diff = Integer.compare(part(i), other.part(i));
			if (diff != 0) {
				return diff;
			}
		}
		return 0;
	}

	private int part(int i) {
		return i < parts.length ? parts[i] : 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		// Trailing zeros are dropped before hashing, so 2.3.0 and 2.3 hash alike, as equals
		// requires.
		int end = parts.length;
		while (end > 0 && parts[end - 1] == 0) {
			end--;
		}
		return Arrays.hashCode(Arrays.copyOf(parts, end));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			sb.append(i > 0 ? "." : "").append(parts[i]);
		}
		return sb.toString();
	}
}
