/*
 * Ehcache loader-writer contract extended with clear, which drops every stored entry at once.
 */
package de.garrinor.core.exporter.cache;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

public interface ClearableCacheLoaderWriter<K, V> extends CacheLoaderWriter<K, V> {
	public void clear ();
}
