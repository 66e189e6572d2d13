package de.garrinor.domain;

import java.io.Serializable;
import java.util.UUID;

/**
 * Base of the stored entities: a string id, which the repositories give a new entity through
 * newId().
 */
public class EntityBase implements Serializable {

	private static final long serialVersionUID = 3195488253389213357L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gives the entity a new random id of 32 hex digits.
	 */
	public void newId() {
		this.id = UUID.randomUUID().toString().replace("-", "");
	}
}
