package de.garrinor.domain.data.xml.exporter;

import lombok.Getter;
import lombok.Setter;

/**
 * A query parameter of a cuba-datasource: its name and the MVEL expression giving its value.
 */
@Setter
@Getter
public class CubaDatasourceQueryParameter {

	private String name;
	private String valueExpression;

}
