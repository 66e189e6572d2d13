/*
 * Authenticates legacy users in two ways: as a Spring Security provider through retrieveUser, and
 * through direct authticateUser calls from the adapter interface. For each login it picks either
 * an Active Directory check or a database credential check in LegacyAuthenticator. It then wraps
 * the found User with the supplied username and password and turns its stored role names into
 * granted authorities. Web logins (retrieveUser) follow the JNDI flag read in
 * doAfterPropertiesSet. Webservice callers choose Active Directory by putting a backslash in the
 * username.
 */
package de.garrinor.ip1.security.authentication.legacy;

import de.garrinor.bss.adapter.BssAuthenticationAdapter;
import de.garrinor.core.security.authentication.UserDetailsWrapper;
import de.garrinor.domain.auth.User;
import de.garrinor.ip1.persistence.repositories.LegacyUserRepository;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jndi.JndiTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class BssAuthenticationAdapterIp1 extends AbstractUserDetailsAuthenticationProvider implements BssAuthenticationAdapter {
	
	@Autowired
	private LegacyAuthenticator legacyAuthenticator;
	
	@Autowired
	private JndiTemplate jndiTemplate;

	@Autowired
	private LegacyUserRepository legacyUserRepository;

	/**
	 * Stays false unless the JNDI lookup in doAfterPropertiesSet returns a Boolean.
	 */
	private Boolean useActiveDirectoryAuth = false;

	@Override
	public UserDetailsWrapper<User> authticateUser(String username, String password, boolean isWebserviceAuth) {
		User u = null;
		// Only a backslash counts here, so a webservice login as "CORP/jdoe" takes the common
		// database path, while "CORP\jdoe" takes the Active Directory path.
		boolean doActiveDirectoryAuth = username!=null ? username.contains("\\") : false;
		// Webservice logins decide by the username form and ignore the flag; web logins decide by
		// the flag alone, e.g. flag true plus "CORP/jdoe" goes to Active Directory.
		if((doActiveDirectoryAuth && isWebserviceAuth) || (!isWebserviceAuth && useActiveDirectoryAuth)){
			u = legacyAuthenticator.findUserByActiveDirectoryCrentials(username, password, null);
		}else{
			u = legacyAuthenticator.findUserByCommonCrentials(username, password, null);
		}
		// Both finder methods throw instead of returning null, so u is set here and u.getRoles()
		// below can be called.
		UserDetailsWrapper<User> uw = new UserDetailsWrapper<User>(u, username, password);
		// Every authenticated user gets ROLE_USER first; the mapped roles are added after it.
		uw.getAuthorities().add(new SimpleGrantedAuthority("ROLE_USER"));
		assignRoles(uw.getAuthorities(), u.getRoles());
		return uw;
	}

	/**
	 * Compares case-insensitively, so "bss_job_kill" yields ROLE_KILL_JOBS; a role name matching
	 * none of the branches adds nothing.
	 */
	private void assignRoles(Collection<GrantedAuthority> authorities, List<String> roles) {
		for (String role : roles) {
			if(StringUtils.equalsIgnoreCase(role, "BSS_JOB_RUN")){
				authorities.add(new SimpleGrantedAuthority("ROLE_RUN_JOBS"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_JOB_KILL")){
				authorities.add(new SimpleGrantedAuthority("ROLE_KILL_JOBS"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_JOB_EDIT")){
				authorities.add(new SimpleGrantedAuthority("ROLE_EDIT_JOBS"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_ACCESS_LOGVIEW")){
				authorities.add(new SimpleGrantedAuthority("ROLE_ACCESS_LOGVIEWER"));
			}else if (StringUtils.equalsIgnoreCase(role, "BSS_ACCESS_ETL_TASKVIEW")) {
				authorities.add(new SimpleGrantedAuthority("ROLE_ACCESS_ETL_TASKVIEW"));
			}else if (StringUtils.equalsIgnoreCase(role, "BSS_ACCESS_FACH_PROTOKOLL")) {
				authorities.add(new SimpleGrantedAuthority("ROLE_ACCESS_FACH_PROTOKOLL"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_RELOAD_SERVER_DEFINITIONS")){
				authorities.add(new SimpleGrantedAuthority("ROLE_RELOAD_SERVER_DEFINITIONS"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_RESET_XMLGEN_CACHE")){
				authorities.add(new SimpleGrantedAuthority("ROLE_RESET_XMLGEN_CACHE"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_EXECUTE_SQL")){
				authorities.add(new SimpleGrantedAuthority("ROLE_EXECUTE_SQL"));
			}else if(StringUtils.equalsIgnoreCase(role, "BSS_IMPORT_TABLES")){
				authorities.add(new SimpleGrantedAuthority("ROLE_IMPORT_TABLES"));
			}
		}
	}

	@Override
	public boolean supports(Class<? extends Object> authentication) {
		return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
	}



	/**
	 * Left empty because the password is already verified inside retrieveUser by the legacy
	 * lookup.
	 */
	@Override
	protected void additionalAuthenticationChecks(
			UserDetails userDetails,
			UsernamePasswordAuthenticationToken authentication)
			throws AuthenticationException {
	}

	@Override
	protected UserDetails retrieveUser(String username,UsernamePasswordAuthenticationToken authentication)
			throws AuthenticationException {
		// Passes false for isWebserviceAuth, so useActiveDirectoryAuth alone selects the path for
		// this provider.
		return authticateUser(username, authentication.getCredentials().toString(), false);
	}

	@Override
	protected void doAfterPropertiesSet() throws Exception {
		
		try {
			// A failed lookup, or a bound value that is not a Boolean (ClassCastException), falls
			// into the catch and keeps the default.
			this .useActiveDirectoryAuth = (Boolean)jndiTemplate.lookup("java:comp/env/webLoginUseActiveDirectoryAuthentication");
		} catch (Exception e) {
			// lookup failed, the default is kept
		}

		// Runs the base class's own property checks after the flag is resolved.
		super.doAfterPropertiesSet();
	}

	@Override
	public User findById(String id) {
		return legacyUserRepository.findOne(id);
	}
	

}
