// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.row;

import java.util.Arrays;

public class RowDataUtil {

	/**
	 * Puts the value at the index, growing the row when it is too short.
	 */
	public static Object[] addValueData(Object[] row, int index, Object value) {
		Object[] result = row.length > index ? row : Arrays.copyOf(row, index + 1);
		result[index] = value;
		return result;
	}
}
