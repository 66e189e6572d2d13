/*
 * Lists the two kinds of data source an export can read from.
 */
package de.garrinor.domain.data.xml;

public enum DataProviderType {
    DPT_JDBC,
    DPT_REST_JSON;
}
