package de.garrinor.bss.adapter;

/**
 * Level of a protocol entry.
 */
public enum BssProtocolEntryLevel {
	INFO, WARNING, ERROR
}
