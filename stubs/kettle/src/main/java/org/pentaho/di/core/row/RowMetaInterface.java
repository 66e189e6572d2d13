// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.row;

import org.pentaho.di.core.exception.KettleValueException;

/**
 * The fields of a row, by position.
 */
public interface RowMetaInterface {

	RowMetaInterface clone();

	int size();

	void addValueMeta(ValueMetaInterface meta);

	int indexOfValue(String valueName);

	/**
	 * The named field's value as text (null for null); the default for an unknown name.
	 */
	String getString(Object[] row, String valueName, String defaultValue) throws KettleValueException;

	byte[] getBinary(Object[] row, int index) throws KettleValueException;
}
