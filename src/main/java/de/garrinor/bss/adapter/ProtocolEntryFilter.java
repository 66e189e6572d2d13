package de.garrinor.bss.adapter;

/**
 * Which protocol entries a search returns: all, only root entries or only detail entries.
 */
public enum ProtocolEntryFilter {
	NONE, ALL_ROOT_ENTRIES, ALL_DETAIL_ENTRIES
}
