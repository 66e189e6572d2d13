/*
 * Fills itself at construction with the entity ID and the text flag "true", not a Boolean;
 * isValidKeyName tells whether a key is one of those two.
 */
package de.garrinor.core.exporter.generator.rest.deleted;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Row map for a deleted entity that will be supplied to the generator
 */
public class DeletedEntityRowHashMap extends HashMap<String, Object> {
	private static final long serialVersionUID = -3083840469941603308L;

	public static final String MAP_KEY_NAME_ID = "id";
	public static final String MAP_KEY_NAME_DELETED = "deleted";

	public DeletedEntityRowHashMap(String id) {
		put(MAP_KEY_NAME_ID, id);

		put(MAP_KEY_NAME_DELETED, "true");
	}

	/**
	 * The comparison is null-safe, so a null key gives false rather than an exception.
	 */
	public Boolean isValidKeyName(String keyName) {
		return StringUtils.equals(keyName, MAP_KEY_NAME_ID) || StringUtils.equals(keyName, MAP_KEY_NAME_DELETED);
	}

}
