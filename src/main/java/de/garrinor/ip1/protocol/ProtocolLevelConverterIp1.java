/*
 * Maps between BSS protocol levels and the integer levels of the legacy table. WARNING maps to 2
 * and ERROR to 4 in both directions, and everything else maps to INFO or 1.
 */
package de.garrinor.ip1.protocol;

import de.garrinor.bss.adapter.BssProtocolEntryLevel;

/**
 * Converts protocol levels between BSS levels and IP1 levels.
 */
public class ProtocolLevelConverterIp1 {

	/**
	 * Returns 1 for INFO, for null and for any other level that is neither WARNING nor ERROR.
	 */
	public static int convertToIp1ProtocolLevel(final BssProtocolEntryLevel level) {
		int currentLevel = 1;
		if (level == BssProtocolEntryLevel.WARNING) {
			currentLevel = 2;
		} else if (level == BssProtocolEntryLevel.ERROR) {
			currentLevel = 4;
		}
		return currentLevel;
	}
	
	/**
	 * Returns INFO for 1 and for any number other than 2 or 4, so converting 3 and back yields 1.
	 */
	public static BssProtocolEntryLevel convertToBssProtocolLevel(final int level) {
		BssProtocolEntryLevel currentLevel = BssProtocolEntryLevel.INFO;
		if (level == 2) {
			currentLevel = BssProtocolEntryLevel.WARNING;
		} else if (level == 4) {
			currentLevel = BssProtocolEntryLevel.ERROR;
		}
		return currentLevel;
	}
}
