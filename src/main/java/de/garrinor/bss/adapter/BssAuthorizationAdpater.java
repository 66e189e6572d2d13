package de.garrinor.bss.adapter;

import java.util.List;

import de.garrinor.domain.auth.User;

/**
 * Decides which contexts a user may use.
 */
public interface BssAuthorizationAdpater {

	Boolean isUserPermittedForContext(User user, String contextName);

	/**
	 * @return a mutable list of the protocol filter codes the user may see
	 */
	List<String> listPermittedContextIdsForProtocolFilter(User user);
}
