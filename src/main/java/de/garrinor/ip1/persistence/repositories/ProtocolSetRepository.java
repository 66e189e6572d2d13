/*
 * Paged and single reads of protocol sets that take a flag choosing the legacy protocol. The only
 * caller shown, BssProtocolAdapterIp1, passes the inverse of its localProtocolActive setting as
 * that flag.
 */
package de.garrinor.ip1.persistence.repositories;

import de.garrinor.bss.adapter.ProtocolEntryFilter;
import de.garrinor.domain.protocol.ProtocolSet;

import org.joda.time.DateTime;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * Repository for protocol sets.
 */
public interface ProtocolSetRepository extends PagingAndSortingRepository<ProtocolSet, String> {
	
	/**
	 * Filter arguments arrive exactly as BssProtocolAdapterIp1.findAll receives them, with the
	 * legacy flag appended last.
	 */
	public Page<ProtocolSet> findAll(Pageable pageable, String[] codeFilters, int mLevel, DateTime dateFrom,
			DateTime dateTo, String searchText, String groupId, ProtocolEntryFilter protocolEntryFilter,
			Boolean isLegacyProtocol);

	/**
	 * Single lookup by id, scoped by the same legacy flag.
	 */
	public ProtocolSet findOne(String id, Boolean isLegacyProtocol);

}
