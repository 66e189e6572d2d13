/*
 * Consumer side of row delivery: each DataRow is handed over through handleRow.
 */
package de.garrinor.core.exporter.generator;

public interface DataRowProviderCallbackHandler {

	public void handleRow (DataRow dataRow);
}
