/*
 * Static holder for the BssEtlProtocolAdapter shared by all callers; it starts as a
 * SimpleEtlProtocolAdapter until setCurrentAdapter replaces it.
 */
package de.garrinor.etl.kettle;

public class BssProtocolAdapterHolder {

    private static BssEtlProtocolAdapter currentAdapter = new SimpleEtlProtocolAdapter();

    public static BssEtlProtocolAdapter getCurrentAdapter() {
        return currentAdapter;
    }

    public static void setCurrentAdapter(BssEtlProtocolAdapter currentAdapter) {
        BssProtocolAdapterHolder.currentAdapter = currentAdapter;
    }
}
