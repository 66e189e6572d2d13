package de.garrinor.domain.token;

import de.garrinor.domain.auth.User;

import java.util.UUID;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * Grants a user access by id to one export while it runs in the background: the export writes
 * into the stream partitioner and the client fetches the output from it in parts, naming the
 * token. Each fetch moves the expiration on; once marked for disposal it only runs out.
 */
@Getter
public class ResourceAvailabilityToken {

	private final String tokenId = UUID.randomUUID().toString();
	private DateTime expiration;
	private final int disposalInSeconds;
	private boolean markedForDisposal;
	private final User user;
	private final String definitionIdentifier;
	private final String definitionMethod;
	private final String definitionVersion;
	@Setter
	private Future<Boolean> exportWorkerResult;
	private final StreamPartitioner streamPartitioner = new StreamPartitioner();

	public ResourceAvailabilityToken(int expirationInSeconds, int disposalInSeconds, User user,
			String definitionIdentifier, String definitionMethod, String definitionVersion) {
		this.disposalInSeconds = disposalInSeconds;
		this.user = user;
		this.definitionIdentifier = definitionIdentifier;
		this.definitionMethod = definitionMethod;
		this.definitionVersion = definitionVersion;
		updateExpiration(expirationInSeconds);
	}

	public void updateExpiration(int seconds) {
		expiration = DateTime.now().plusSeconds(seconds);
	}

	/**
	 * Called when the output has been fetched completely: the token expires after the disposal
	 * time and is no longer extended.
	 */
	public void markForDisposal() {
		markedForDisposal = true;
		updateExpiration(disposalInSeconds);
	}
}
