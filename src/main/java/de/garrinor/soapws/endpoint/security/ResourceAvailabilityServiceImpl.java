/*
 * Keeps issued tokens in an in-memory map keyed by token id, and all four service methods are
 * synchronized on the instance so one thread touches the map at a time. Creation adds tokens up to
 * a size limit, pruning expired ones when the limit is reached. Lookup renews a token's
 * expiration, and release hands back a still-valid token, cancels its export task and removes it.
 * Pruning also purges cancelled work from the injected executor.
 */
package de.garrinor.soapws.endpoint.security;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.token.ResourceAvailabilityToken;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ResourceAvailabilityServiceImpl implements
		ResourceAvailabilityService {

	private static final Logger log = LoggerFactory
			.getLogger(ResourceAvailabilityServiceImpl.class);

	private static final int DEFAULT_EXPIRATION_TIME = 180;

	private static final int DEFAULT_DISPOSAL_TIME = 60;
	
	private static final Integer DEFAULT_CACHE_SIZE = 1000;
	/**
	 * time is seconds, while an exportWorker should be canceled
	 */
	private int tokenExpirationInSeconds;
	private int tokenDisposalInSeconds;
	private Integer maxCacheSize;

	/**
	 * Set during a compression pass; a compression call that finds it set returns at once without
	 * pruning.
	 */
	private boolean blockCompress;

	private HashMap<String, ResourceAvailabilityToken> tokenCache;

	private ThreadPoolTaskExecutor threadPoolTaskExecutor;

	public ResourceAvailabilityServiceImpl() {
		tokenCache = new HashMap<String, ResourceAvailabilityToken>();
		tokenExpirationInSeconds = DEFAULT_EXPIRATION_TIME;
		tokenDisposalInSeconds = DEFAULT_DISPOSAL_TIME;
		maxCacheSize = DEFAULT_CACHE_SIZE;
		blockCompress = false;
	}

	public int getTokenExpirationInSeconds() {
		return tokenExpirationInSeconds;
	}

	public void setTokenExpirationInSeconds(int tokenExpirationInSeconds) {
		this.tokenExpirationInSeconds = tokenExpirationInSeconds;
	}

	public int getTokenDisposalInSeconds() {
		return tokenDisposalInSeconds;
	}

	public void setTokenDisposalInSeconds(int tokenDisposalInSeconds) {
		this.tokenDisposalInSeconds = tokenDisposalInSeconds;
	}

	public Integer getMaxCacheSize() {
		return maxCacheSize;
	}

	/**
	 * Compression triggers only when the size equals this limit exactly, so lowering it below the
	 * current size makes every creation throw until releases shrink the cache.
	 */
	public void setMaxCacheSize(Integer maxCacheSize) {
		this.maxCacheSize = maxCacheSize;
	}

	public void setThreadPoolTaskExecutor(
			ThreadPoolTaskExecutor threadPoolTaskExecutor) {
		this.threadPoolTaskExecutor = threadPoolTaskExecutor;
	}

	@Override
	public synchronized ResourceAvailabilityToken createResourceAvailabilityToken(
			User user, String definitionIdentifier, String definitionMethod,
			String definitionVersion) {
		// Example: with a limit of 1000 and 1000 cached tokens of which 3 have expired,
		// compression drops those 3, the size becomes 997 and the token is stored; with none
		// expired the exception below is thrown.
		if (tokenCache.size() == maxCacheSize) {
			compressTokenCache();
		}

		if (tokenCache.size() < maxCacheSize) {
			ResourceAvailabilityToken token = new ResourceAvailabilityToken(
					tokenExpirationInSeconds, tokenDisposalInSeconds, user,
					definitionIdentifier, definitionMethod, definitionVersion);
			tokenCache.put(token.getTokenId(), token);
			log.debug(
					"ResourceAvailabilityToken generated for method '{}' the access will expire at '{}'",
					definitionIdentifier, token.getExpiration());
			return token;
		} else {
			throw new ResourceAvailabilityServiceException(MessageFormat.format(
					"ResourceAvailabilityToken Cache reached maximum size of [{0}]", maxCacheSize));
		}
	}

	@Override
	public synchronized ResourceAvailabilityToken findAndReleaseToken(String tokenId) {

		// A missing or expired id gives null; an expired token stays in the map until compression
		// removes it.
		ResourceAvailabilityToken token = tokenCache.get(tokenId);
		if (token != null && token.getExpiration().isAfterNow()) {
			log.debug("ResourceAvailabilityToken is valid, further access will be permitted.");
			if (token.getExportWorkerResult() != null) {
				token.getExportWorkerResult().cancel(true);
			}
			tokenCache.remove(tokenId);
			return token;
		} else {
			return null;
		}
	}

	@Override
	public synchronized  ResourceAvailabilityToken findToken(String tokenId) {
		// There is no expiry check here: expired or disposal-marked tokens are still returned, and
		// only unmarked ones get updateExpiration with the configured expiration seconds.
		ResourceAvailabilityToken token = tokenCache.get(tokenId);
		if (token != null && !token.isMarkedForDisposal()) {
			token.updateExpiration(tokenExpirationInSeconds);
		}
		return token;
	}

	@Override
	public synchronized void compressTokenCache() {
		synchronized (this) {
			if (blockCompress) {
				return;
			} else {
				blockCompress = true;
			}
		}

		// Drops null values and tokens whose expiration has passed, cancelling their export tasks
		// with interruption; removal goes through the iterator so the map can change during the
		// walk.
		Iterator<Map.Entry<String, ResourceAvailabilityToken>> i = tokenCache
				.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry<String, ResourceAvailabilityToken> entry = i.next();
			if (entry.getValue() == null) {
				i.remove();
			} else {
				if (entry.getValue().getExpiration().isBeforeNow()) {
					boolean taskCanceled = false;
					if (entry.getValue().getExportWorkerResult() != null) {
						entry.getValue().getExportWorkerResult().cancel(true);
						taskCanceled = true;
					}
					i.remove();
					if (taskCanceled) {
						log.warn(
								"Export task with token-id [{}] was canceled! Client was inactive for more than '{}' seconds.",
								entry.getValue().getTokenId(),
								tokenExpirationInSeconds);
					} else {
						log.warn(
								"ResourceAvailabilityToken with id [{}] expired '{}' and was removed from the cache.",
								entry.getValue().getTokenId(), entry.getValue().getExpiration());
					}
				}
			}
		}
		try {
			// This sleep runs while the instance lock is held, so other token calls wait for it;
			// any failure in this block, such as no executor being set, is only logged.
			Thread.sleep(1000);
			ThreadPoolExecutor tpe = threadPoolTaskExecutor
					.getThreadPoolExecutor();
			// drop cancelled tasks from the executor's work queue
			tpe.purge();
			log.debug("Active export task executors {}", tpe.getActiveCount());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		blockCompress = false;
	}

}
