/*
 * Legacy logging entry point that only feeds the base protocol adapter. It writes no legacy table
 * row itself, unlike BssProtocolAdapterIp1, which also implements LegacyLoggingService. Integer
 * levels are turned into BSS levels before delegating.
 */
package de.garrinor.ip1.protocol;

import de.garrinor.bss.adapter.BssProtocolAdapterBase;
import de.garrinor.core.logging.LegacyLoggingService;
import de.garrinor.domain.auth.User;

/**
 * Extends basic protocol adapter to support legacy protocol
 */
public class BasicLegacyLoggingService extends BssProtocolAdapterBase implements LegacyLoggingService {

	/**
	 * Level 2 becomes WARNING, 4 becomes ERROR, and any other number, such as 3, becomes INFO.
	 */
	@Override
	public void custom(final int errorLevel, final String groupId, final String message, final String remark, final User user, final String parentId,
			final String customData, final String customDataSource, final String info1, final String info2, final String info3, final String info4,
			final int count1, final int count2, final int count3, final int count4, final String parentTable, final String parentObject, final String referecenCode,
			final String referecenCode0, final int indexNumber) {
		// isDetailEntry is always false on this path.
		custom(ProtocolLevelConverterIp1.convertToBssProtocolLevel(errorLevel), groupId, message, remark, user, parentId, customData, customDataSource, info1, info2, info3, info4,
				count1, count2, count3, count4, parentTable, parentObject, referecenCode, referecenCode0, indexNumber, false);
	}

}
