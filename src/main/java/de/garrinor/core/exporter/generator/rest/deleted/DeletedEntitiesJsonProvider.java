/*
 * Supplies the raw JSON bytes that list the deleted entities of one type, given a token and a
 * lower date bound.
 */
package de.garrinor.core.exporter.generator.rest.deleted;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public interface DeletedEntitiesJsonProvider {
	public byte[] requestJsonData(final String oauthToken, final String entityName, final String afterDate) throws InterruptedException, TimeoutException, ExecutionException;
}
