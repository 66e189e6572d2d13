/*
 * Small null-tolerant string helpers for slashes and length limits; null input comes back as null.
 */
package de.garrinor.utils;

/**
 * Common methods on Strings used in the system
 */
public class GarrinorStringUtils {

    public static String removePrependedSlash(String in){
        // Strips only one leading character, so "//a" becomes "/a".
        if(in != null && (in.startsWith("/") || in.startsWith("\\"))){
            return in.substring(1, in.length());
        }
        return in;
    }

    public static String assureMaximumLength(String value, int maximumLength)
    {
        // Example: "abcdef" with maximum 3 gives "abc".
        return (null == value || value.length() <= maximumLength) ? value : value.substring(0, maximumLength);
    }

    public static String appendTrailingSlash(String value) {
        if (null != value && !value.endsWith("/")) {
            value = value + "/";
        }
        return value;
    }
}
