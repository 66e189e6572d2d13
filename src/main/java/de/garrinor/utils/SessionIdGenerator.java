package de.garrinor.utils;

/**
 * Specification for creating a unique session id.
 */
public interface SessionIdGenerator {
    /**
     * Each call is expected to return a new id.
     */
    String generateSessionId();
}
