/*
 * Fixed namespace and schema URIs; the unified export namespace extends the schema URI by one path
 * segment.
 */
package de.garrinor.utils;

public class GarrinorConstants {
    public static final String GARRINOR_EXTENSIONS_NAMESPACE_PREFIX = "http://www.vendor.example/extensions/";
    public static final String GARRINOR_SCHEMA = "http://www.vendor.example/schemas";
    public static final String GARRINOR_UNIFIED_EXPORT_NAMESPACE = "http://www.vendor.example/schemas/unified-export";
}
