/*
 * Contract for the run protocol. custom writes one entry with all of its fields. findById and
 * findAll read entries back, either one by id or a filtered page of them.
 */
package de.garrinor.bss.adapter;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.protocol.ProtocolSet;

/**
 * Writes and reads the protocol of the program's runs.
 */
public interface BssProtocolAdapter {

	void custom(BssProtocolEntryLevel level, String groupId, String message, String remark, User user, String parentId,
			String customData, String customDataSource, String info1, String info2, String info3, String info4,
			int count1, int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode,
			String referenceCode0, int indexNumber, boolean isDetailEntry);

	ProtocolSet findById(String id);

	/**
	 * protocolEntryFilter narrows the search to root entries or to detail entries, and NONE keeps
	 * both; the matches come back as one page of the given pageable.
	 */
	Page<ProtocolSet> findAll(Pageable pageable, String[] codeFilters, int mlevel, DateTime dateFrom, DateTime dateTo,
			String searchText, String groupId, ProtocolEntryFilter protocolEntryFilter);
}
