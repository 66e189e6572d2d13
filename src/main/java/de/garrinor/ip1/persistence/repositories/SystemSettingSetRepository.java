/*
 * Reads system settings by code or by parameter, and typed configuration values by module and
 * path. Every lookup also takes a User, and each typed getter takes a default of the same type it
 * returns.
 */
package de.garrinor.ip1.persistence.repositories;

import de.garrinor.domain.auth.User;
import de.garrinor.domain.settings.SystemSettingSet;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository for system settings.
 */
public interface SystemSettingSetRepository extends CrudRepository<SystemSettingSet, String> {
	
	/**
	 * Lookup by a single code for the given user.
	 */
	public SystemSettingSet findByCode(String code, User user);

	/**
	 * Returns every setting set that has the given parameter code.
	 */
	public Iterable<SystemSettingSet> findAllWithParameter(String parameterCode, User user);
	
	/**
	 * The string, integer and boolean getters share the same module, path, default and user
	 * arguments.
	 */
	public String getConfigString(String questionModule, String questionPath, String defaultAnswer, User user);

	public Integer getConfigInt(String questionModule, String questionPath, Integer defaultAnswer, User user);

	public Boolean getConfigBool(String questionModule, String questionPath, Boolean defaultAnswer, User user);	

}
