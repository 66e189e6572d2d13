package de.garrinor.domain.data.xml.importer;

import java.util.ArrayList;
import java.util.List;

/**
 * One encapsulation of the generic import: its rows are written in one transaction.
 */
public class Encapsulation {

	private boolean transactional;
	private final List<Row> rowList = new ArrayList<Row>();

	public void setTransactional(boolean transactional) {
		this.transactional = transactional;
	}

	public List<Row> getRowList() {
		return rowList;
	}

	@Override
	public String toString() {
		return "Encapsulation [transactional=" + transactional + ", rows=" + rowList.size() + "]";
	}

}
