// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.logging;

public enum LogLevel {

	NOTHING("Nothing"), ERROR("Error"), MINIMAL("Minimal"), BASIC("Basic"), DETAILED("Detailed"), DEBUG("Debug"), ROWLEVEL("Rowlevel");

	private final String code;

	LogLevel(String code) {
		this.code = code;
	}

	/**
	 * The level with the given code, ignoring case; BASIC for an unknown code.
	 */
	public static LogLevel getLogLevelForCode(String code) {
		for (LogLevel level : values()) {
			if (level.code.equalsIgnoreCase(code)) {
				return level;
			}
		}
		return BASIC;
	}

	public static String[] logLogLevelCodes() {
		String[] codes = new String[values().length];
		for (LogLevel level : values()) {
			codes[level.ordinal()] = level.code;
		}
		return codes;
	}
}
