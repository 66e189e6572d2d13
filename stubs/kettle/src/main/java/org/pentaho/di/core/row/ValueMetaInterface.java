// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.row;

public interface ValueMetaInterface {

	int TRIM_TYPE_BOTH = 3;

	String getName();

	void setTrimType(int trimType);

	void setOrigin(String origin);
}
