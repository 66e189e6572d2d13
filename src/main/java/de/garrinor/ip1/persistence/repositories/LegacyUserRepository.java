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
     * Find ABS/PRX User by mandant, login name and password hash.
     * 
     * @param domain
     *            name of the user's mandant
     * @param loginName
     *            login name of the user
     * @param hashedPassword
     *            the encoded password that should be compared with
     * @param legacyUserRequirements
     *            object with means of attributes for distinguishing between user requirements.           
     * @return the user found
     */
    public User findUser(String domain, String loginName,
            String hashedPassword, LegacyUserRequirements legacyUserRequirements);

    /**
     * Finds a user by the GUID of its Active Directory account.
     * 
     * @param adGuid
     *            the objectGUID as lower-case hex string that should be compared with
     * @param legacyUserRequirements
     *            object with means of attributes for distinguishing between user requirements.           
     * @return the user found
     */
    public User findUser(String adGuid, LegacyUserRequirements legacyUserRequirements);

    /**
     * Checks the user against a context name such as AB or PR, given the user key names that
     * grant access to it.
     */
    public Boolean isUserAllowedForContext(User user, String contextName,
    		String[] userKeyNames);

}
