package de.garrinor.domain.auth;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * The mandant (tenant) a user belongs to.
 */
@Getter
@Setter
public class Domain implements Serializable {

	private static final long serialVersionUID = -3371904981740436611L;

	private String id;
	private String name;
}
