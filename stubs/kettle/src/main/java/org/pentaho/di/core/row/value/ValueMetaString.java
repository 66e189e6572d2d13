// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.row.value;

import org.pentaho.di.core.row.ValueMetaInterface;

/**
 * A named row field.
 */
public class ValueMetaString implements ValueMetaInterface {

	private final String name;
	private int trimType;
	private String origin;

	public ValueMetaString(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setTrimType(int trimType) {
		this.trimType = trimType;
	}

	@Override
	public void setOrigin(String origin) {
		this.origin = origin;
	}
}
