// Stand-in for Pentaho Kettle (no registry serves it): only what this project calls.
package org.pentaho.di.core.row;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class RowMeta implements RowMetaInterface {

	private final List<ValueMetaInterface> valueMetas = new ArrayList<>();

	/**
	 * The copy shares the value metas, which Kettle clones.
	 */
	@Override
	public RowMeta clone() {
		RowMeta copy = new RowMeta();
		copy.valueMetas.addAll(valueMetas);
		return copy;
	}

	@Override
	public int size() {
		return valueMetas.size();
	}

	@Override
	public void addValueMeta(ValueMetaInterface meta) {
		valueMetas.add(meta);
	}

	@Override
	public int indexOfValue(String valueName) {
		for (int i = 0; i < valueMetas.size(); i++) {
			if (valueMetas.get(i).getName().equalsIgnoreCase(valueName)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String getString(Object[] row, String valueName, String defaultValue) {
		int index = indexOfValue(valueName);
		if (index < 0) {
			return defaultValue;
		}
		return row[index] != null ? row[index].toString() : null;
	}

	/**
	 * Converts by the value's class, unlike Kettle, which asks the field's ValueMeta.
	 */
	@Override
	public byte[] getBinary(Object[] row, int index) {
		return row[index] instanceof String ? ((String) row[index]).getBytes(StandardCharsets.UTF_8) : (byte[]) row[index];
	}
}
