/*
 * Answers two authorization questions by delegating to repositories. Whether a user may use a
 * named context is asked of the legacy user repository. Which context ids the user's protocol
 * filter settings permit is read from the system setting repository. Both repositories are
 * injected into fields by Spring, so they stay null when the class is created with new.
 */
package de.garrinor.ip1.security.authorization;

import de.garrinor.bss.adapter.BssAuthorizationAdpater;
import de.garrinor.domain.auth.User;
import de.garrinor.domain.settings.SystemSettingSet;
import de.garrinor.ip1.persistence.repositories.LegacyUserRepository;
import de.garrinor.ip1.persistence.repositories.SystemSettingSetRepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BssAuthorizationAdapterIp1 implements
		BssAuthorizationAdpater {

	private static final String PROTOKOLL_FILTER_CODE = "PROTOKOLL_FILTER_CODE";
	@Autowired
	private LegacyUserRepository legacyUserRepository;
	@Autowired
	SystemSettingSetRepository systemSettingSetRepository;

	public Boolean isUserPermittedForContext(User user,
			String contextName) {
		// Passes both key names as alternatives to the repository, which returns true when its
		// count query matches at least once; the array is built anew on every call.
		return legacyUserRepository.isUserAllowedForContext(user, contextName,
				new String[] { "WS_AUTH_USER", "ALLOW_ACCESS" });
	}

	public List<String> listPermittedContextIdsForProtocolFilter(
			User user) {
		List<String> resultList = new ArrayList<String>();
		Iterable<SystemSettingSet> protocolFilterCodeList = systemSettingSetRepository
				.findAllWithParameter(PROTOKOLL_FILTER_CODE, user);

		if (protocolFilterCodeList != null) {
			for (SystemSettingSet sss : protocolFilterCodeList) {
				// Only the first parameter of each set is used. Sets with no parameters, a null
				// first parameter or an empty value are skipped, so the result may be shorter than
				// the set list. It is empty, not null, when nothing matches or the repository
				// returns null.
				if (sss.getParameters() != null && sss.getParameters().size() > 0 &&
					sss.getParameters().get(0) != null &&	
					StringUtils.isNotEmpty(sss.getParameters().get(0)
						.getValue())) {					
						resultList.add(sss.getParameters().get(0)
								.getValue());
				}					
			}	
			
		}
		return resultList;
	}
}
