package de.garrinor.ip1.persistence.repositories;

import de.garrinor.domain.auth.User;

import org.springframework.data.repository.PagingAndSortingRepository;

/**
 * User repository, mainly for authorization functionality.
 */
public interface LegacyUserRepository
		extends PagingAndSortingRepository<User, String> {

    /**
     * Result is a boxed Boolean, so unboxing it directly assumes the implementation never returns
     * null.
     */
    public Boolean isUserSuperAdmin(final User user);

    /**
     * Find ABS/PRX User by user name/user id.
     * 
     * @param userKey
     *            Field value that should be compared with.
     * @param contextName
     *            apstateSid naming of context like AB/PR
     * @param mandantSid
     *            user mandantSid
     * @param legacyUserRequirements
     *            object with means of attributes for distinguishing between user requirements.           
     * @return the user found
     */
    public User findUser(String userKey, String contextName,
            String mandantSid, LegacyUserRequirements legacyUserRequirements);

    /**
     * Finds a user by the passed user key.
     * Passed user key name bear the attribute of <code>userKeyName</code> in legacyUserRequiremment.
     * 
     * @param userKey
     *            name that should be compared with
     * @param legacyUserRequirements
     *            object with means of attributes for distinguishing between user requirements.           
     * @return the user found
     */
    public User findUser(String userKey, LegacyUserRequirements legacyUserRequirements);

    /**
     * Checks the user against a context name such as AB or PR, given the module names permitted
     * for it.
     */
    public Boolean isUserAllowedForContext(User user, String contextName,
    		String[] permittedModules);

}
