package de.garrinor.core.version;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * A range of versions, written "from - to" with both ends included; "*" leaves an end open
 * ("* - *" takes every version, "1.0 - *" every version from 1.0). A single version "2.3" is the
 * range "2.3 - 2.3".
 */
public class VersionNumberRange implements Serializable {

	private static final long serialVersionUID = 6904658018839325006L;

	private static final String OPEN = "*";

	private final VersionNumber from;
	private final VersionNumber to;

	private VersionNumberRange(VersionNumber from, VersionNumber to) {
		this.from = from;
		this.to = to;
	}

	/**
	 * Reads the text that toString writes; null or blank text gives null.
	 */
	public static VersionNumberRange create(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		String[] ends = text.split(" - |-", 2);
		VersionNumber from = parseEnd(ends[0]);
		VersionNumber to = ends.length > 1 ? parseEnd(ends[1]) : from;
		return new VersionNumberRange(from, to);
	}

	private static VersionNumber parseEnd(String end) {
		return OPEN.equals(end.trim()) ? null : new VersionNumber(end);
	}

	public boolean in(VersionNumber version) {
		return (from == null || from.compareTo(version) <= 0) && (to == null || to.compareTo(version) >= 0);
	}

	@Override
	public String toString() {
		return (from == null ? OPEN : from.toString()) + " - " + (to == null ? OPEN : to.toString());
	}
}
