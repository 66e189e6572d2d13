package de.garrinor.core.exporter.generator.rest;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One entry of the "params" list of a REST v1 query body.
 */
@Getter
@AllArgsConstructor
public class NameAndValue {

	private String name;
	private Object value;

}
