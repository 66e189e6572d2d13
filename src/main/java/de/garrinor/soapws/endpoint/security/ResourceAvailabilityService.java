/*
 * Contract for issuing per-user tokens tied to a definition's identifier, method and version,
 * looking them up by id, releasing them, and pruning the token cache.
 */
package de.garrinor.soapws.endpoint.security;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.token.ResourceAvailabilityToken;

public interface ResourceAvailabilityService {

	public ResourceAvailabilityToken createResourceAvailabilityToken(
			User user, String definitionIdentifier, String definitionMethod,
			String definitionVersion);

	public ResourceAvailabilityToken findAndReleaseToken(String tokenId);

	public ResourceAvailabilityToken findToken(String tokenId);

	public void compressTokenCache();

}
