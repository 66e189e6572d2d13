package de.garrinor.ip1.security.authentication.activedirectory;

import de.garrinor.core.security.authentication.DomainUsernameToken;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.LdapUtils;

/**
 * Binds to Active Directory with the user's own credentials and reads the account details over
 * that same connection. contextSource and baseDn must be set before authenticate is called.
 */
public class ActiveDirectoryAuthenticatorIP1 {

	private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryAuthenticatorIP1.class);
	
	// AD connection parameters	
	private DefaultSpringSecurityContextSource contextSource;
	/**
	 * Captures the digits after " data " in an error message. matches() needs the whole message,
	 * and "." stops at line breaks, so a multi-line message yields no subcode.
	 */
	private Pattern authenticationSubcodeRegexp = Pattern.compile(".* data\\s(\\d+).*");

	// LDAP search parameters
	private String baseDn;

	
	// a list of constants representing common LDAP attribute names
	private static final String LDAP_EMAIL_ATTR_NAME = "mail";
	private static final String LDAP_GUID_ATTR_NAME = "objectGUID";
	private static final String LDAP_PWDLASTSET_ATTR_NAME = "pwdLastSet";
	private static final String LDAP_USERACCOUNTCONTROL_ATTR_NAME = "userAccountControl";
	private static final String LDAP_MAXPWDAGE_ATTR_NAME = "maxPwdAge";
	// default user search filter
	private static final String LDAP_AD_USER_FILTER="(&(objectClass=user)(sAMAccountName={0}))";
	private static final String ERROR_MESSAGE_PARSE_ATTRIBUTE_USER = "Could not parse LDAP attribute '{}'. Passwordexpiriation notice disabled. baseDN: {}";
	


	
	
	
	/**
	 * Returns the resolved details or throws BadCredentialsException. Every exception, including a
	 * missing or malformed GUID, ends in the same generic message.
	 */
	public LdapUserDetails authenticate(DomainUsernameToken domainUsernameToken) throws AuthenticationException{ 
		LdapUserDetails ldapUserDetails = null;
		// by default no authentication error exist
		Integer activeDiretoryErrorCode = 0;
		InitialLdapContext ldapContext = null;

		try {
			// The bind uses the full principal as typed, while the directory search below uses
			// only the user name part.
			ldapContext = (InitialLdapContext) contextSource.getContext(domainUsernameToken.getPrincipal(),domainUsernameToken.getPassword());
			log.info("The user [name: {}] was successfully authenticated against the Active Directory",domainUsernameToken.getPrincipal());
			
			// Read user details from Active Directory
			ldapUserDetails = resolveLdapUserDetails(domainUsernameToken.getUserName(),ldapContext);
			
		}catch(Exception e){
			log.error(e.getMessage(),e);
			// Any failure sets a nonzero code. The subcode replaces it only when the cause carries
			// a matching message.
			activeDiretoryErrorCode = 1;
			//check for AuthenticationException
			if(e.getCause() instanceof AuthenticationException){
				activeDiretoryErrorCode = getAuthenticationExceptionSubcode(e.getCause());
			}
		}finally{
			// Closes the context on every path, so resolveLdapUserDetails must finish its reads
			// before this point.
			LdapUtils.closeContext(ldapContext);
		}
		if(activeDiretoryErrorCode == 0){
			return ldapUserDetails;
		}else{
			throw new BadCredentialsException("Could not log into Active Directory.");
		}
	}
	
	/**
	 * <p>
	 * Queries the active Directory Service for additional Details of the user via the supplied LdapContext.
	 * 
	 * <p>
	 * The following attributes will be read for the given user:<br>
	 * <ul>
	 * 	<li>userDN
	 * 	<li>mail
	 * 	<li>objectGUID
	 * 	<li>pwdLastSet
	 * 	<li>userAccountControl
	 * </ul>
	 * The maxPwdAge attribute is read from the base DN.
	 * 
	 * If the attributes can be acquired from a user is controlled by the LDAP server. The reading of single attributes will
	 * be ignored if the attribute is not available.
	 * 
	 * @param ldapUserName
	 * the unique sAMAccountName of the user for whom to get the details
	 * @param ldapContext
	 * the reference to the LdapContext established by the authentication with the user credentials
	 * @return
	 * the LdapUserDetails object that contains all resolved details from the Active Directory 
	 */
	public LdapUserDetails resolveLdapUserDetails(String ldapUserName, LdapContext ldapContext) {
		// Stays empty when no entry or no objectGUID is found, which makes createSeparatedUuid
		// reject the login.
		byte[] guid = new byte[0];
		LdapUserDetails userDetails = new LdapUserDetails();
		
		Object[] ldapFilterArgs = new Object[] {ldapUserName};
		String[] attributeNames = new String[] {LDAP_EMAIL_ATTR_NAME, LDAP_GUID_ATTR_NAME, LDAP_PWDLASTSET_ATTR_NAME,LDAP_USERACCOUNTCONTROL_ATTR_NAME};
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningAttributes(attributeNames);
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
		NamingEnumeration<SearchResult> answer = null;
		try {
			// The user name is passed as a filter argument, so JNDI escapes it instead of splicing
			// it into the filter text.
			answer = ldapContext.search(baseDn, LDAP_AD_USER_FILTER, ldapFilterArgs, searchControls);
			// Only the first match is used.
			if (answer.hasMore()) {
				SearchResult searchResult = answer.next();
				userDetails.setUserDn(searchResult.getNameInNamespace());
				
				Attributes queryResults = searchResult.getAttributes();
				if (queryResults != null) {
					// Read GUID of the user
					Attribute attrib = queryResults.get(LDAP_GUID_ATTR_NAME);
					if (attrib != null && attrib.get() != null) {
						// A value that is not a byte[] throws here and lands in the outer catch,
						// which skips all remaining attributes.
						guid = (byte[]) attrib.get();
					}
					
					
					// Read Mail of the user
					attrib = queryResults.get(LDAP_EMAIL_ATTR_NAME);
					if (attrib != null && attrib.get() != null) {
						String mail = (String) attrib.get();
						userDetails.setMail(mail);
					}

					// Read Last Password Set
					attrib = queryResults.get(LDAP_PWDLASTSET_ATTR_NAME);
					if (attrib != null && attrib.get() != null) {
						try {
							Long pwdLastSet = Long.parseLong(attrib.get().toString());
							userDetails.setPasswordLastSet(pwdLastSet);
							log.debug("Attribute '{}' successfully resolved.",LDAP_PWDLASTSET_ATTR_NAME);
						} catch (Exception e) {
							log.error(ERROR_MESSAGE_PARSE_ATTRIBUTE_USER,LDAP_PWDLASTSET_ATTR_NAME, baseDn, e);
						}
					}
					
					// Read UserAccountControl Attr
					attrib = queryResults.get(LDAP_USERACCOUNTCONTROL_ATTR_NAME);
					if (attrib != null && attrib.get() != null) {
						try {
							// userAccountControl flag DONT_EXPIRE_PASSWORD: 65536 = 0x10000 (hex)
							int DONT_EXPIRE_PASSWORD = 65536;
							Integer userAccountControl = Integer.parseInt(attrib.get().toString());
							// Bit 0x10000 set means the password never expires. Example: 66048
							// (0x10200) gives false, and 512 gives true.
							userDetails.setPasswordExpires(((userAccountControl & DONT_EXPIRE_PASSWORD) != DONT_EXPIRE_PASSWORD));
							log.debug("Attribute '{}' successfully resolved.",LDAP_USERACCOUNTCONTROL_ATTR_NAME);
						} catch (Exception e) {
							log.error(ERROR_MESSAGE_PARSE_ATTRIBUTE_USER,LDAP_USERACCOUNTCONTROL_ATTR_NAME, baseDn, e);
						}
					}

				}
				// fetch maxPwdAge from the base DN object
				String[] baseDnAttributeNames = new String[] {LDAP_MAXPWDAGE_ATTR_NAME};
				// maxPwdAge is read only when the user entry was found, and through the user's own
				// context.
				queryResults = ldapContext.getAttributes(baseDn,baseDnAttributeNames);
				if (queryResults != null) {
					Attribute attrib = queryResults.get(LDAP_MAXPWDAGE_ATTR_NAME);
					if (attrib != null && attrib.get() != null) {
						try {
							Long maxPwdAge = Long.parseLong(attrib.get().toString());
							userDetails.setMaxPasswordAge(maxPwdAge);
							log.debug("Attribute 'maxPwdAge' successfully resolved from: {}",baseDn);
						} catch (Exception e) {
							log.error(ERROR_MESSAGE_PARSE_ATTRIBUTE_USER,LDAP_MAXPWDAGE_ATTR_NAME, baseDn, e);
						}
					}
				}
			}
		}catch (Exception e) {
			// Failures are logged and swallowed, and attributes read so far are kept.
			log.error("Error occured while retrieving details from LDAP User",e);
		} finally {
			LdapUtils.closeEnumeration(answer);
		}
	
		// Outside the try, so a missing GUID escapes as BadCredentialsException instead of only
		// being logged.
		userDetails.setUuid(createSeparatedUuid(guid));
		return userDetails;
	}
	
	/**
	 * Creates the {@link SeparatedUuid} object that holds two separate parts of the supplied GUID together with
	 * the complete GUID as hex string.
	 *
	 * @param uuid
	 * the byte representation of the GUID
	 * @return
	 * the {@link SeparatedUuid} object that carries the two separate string parts.
	 * @throws BadCredentialsException
	 * if the uuid does not resemble a valid GUID.
	 */
	private SeparatedUuid createSeparatedUuid(byte[] uuid) throws IllegalArgumentException{
		// A 16-byte GUID gives 32 lower-case hex digits. The first part takes digits 0 to 15 and
		// the second 16 to 31, both upper-cased.
		String guidString = Hex.encodeHexString(uuid);
		String firstPart = null;
		String secondPart = null;
		if(guidString.length() >= 32){
			firstPart = guidString.substring(0, 16).toUpperCase();
			secondPart = guidString.substring(16, 32).toUpperCase();
			return new SeparatedUuid(firstPart, secondPart, guidString);
		} else{
			throw new BadCredentialsException("The GUID of the Active Directory user is malformed.");
		}
	}


	private int getAuthenticationExceptionSubcode(Throwable e) {
		Matcher m = authenticationSubcodeRegexp.matcher(e.getMessage());
        if (m.matches()) {
            String subcode = m.group(1);
            return Integer.parseInt(subcode);
        }
        // -1 marks a message without a subcode.
        return -1;
    }

	public void setContextSource(DefaultSpringSecurityContextSource contextSource) {
		this.contextSource = contextSource;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}
	
}
