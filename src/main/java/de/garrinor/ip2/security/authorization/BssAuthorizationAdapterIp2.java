/*
 * Answers authorization queries by permitting every user for every context and returning a new
 * empty list of permitted context ids for the protocol filter.
 */
package de.garrinor.ip2.security.authorization;

import de.garrinor.bss.adapter.BssAuthorizationAdpater;
import de.garrinor.domain.auth.User;

import java.util.ArrayList;
import java.util.List;

public class BssAuthorizationAdapterIp2 implements BssAuthorizationAdpater {

    @Override
    public Boolean isUserPermittedForContext(User user, String contextName) {
        return Boolean.TRUE;
    }

    @Override
    public List<String> listPermittedContextIdsForProtocolFilter(User user) {
        return new ArrayList<>();
    }
  
}
