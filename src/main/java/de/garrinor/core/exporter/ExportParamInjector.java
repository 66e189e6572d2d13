/*
 * Copies a User and its id, name and domain id and name into an export parameter map under fixed
 * keys, so export statements and runners can read them as placeholders.
 */
package de.garrinor.core.exporter;

import de.garrinor.domain.auth.User;

import java.util.Map;

public class ExportParamInjector {
	
	public static final String PARAM_NAME_USER_OBJ = "USER_OBJ";
	public static final String PARAM_NAME_USER_SID = "USER_SID";
	public static final String PARAM_NAME_USER_ID = "USER_ID";
	public static final String PARAM_NAME_USER_NAME = "USER_NAME";
	public static final String PARAM_NAME_DOMAIN_ID = "DOMAIN_ID";
	public static final String PARAM_NAME_DOMAIN_NAME = "DOMAIN_NAME";
	
	/**
	 * Changes the given map in place and returns it, and a null map comes back unchanged. When the
	 * map is non-null the user must be non-null. USER_SID and USER_ID both receive getId(), and
	 * the domain keys are set only when the user has a domain.
	 */
	public static Map<String, Object> injectUserParams(User user, Map<String, Object> exportParams) {
		if( exportParams != null) {
			exportParams.put(PARAM_NAME_USER_OBJ, user);
			exportParams.put(PARAM_NAME_USER_SID, user.getId());
			exportParams.put(PARAM_NAME_USER_ID, user.getId());
			exportParams.put(PARAM_NAME_USER_NAME, user.getName());
			if( user.getDomain() != null) {
				exportParams.put(PARAM_NAME_DOMAIN_ID, user.getDomain().getId() );
				exportParams.put(PARAM_NAME_DOMAIN_NAME, user.getDomain().getName() );
			}
		}
		return exportParams;
	}

}
