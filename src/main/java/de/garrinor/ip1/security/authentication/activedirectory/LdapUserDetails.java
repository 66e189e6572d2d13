package de.garrinor.ip1.security.authentication.activedirectory;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * The POJO that contains all attributes resolved by the ActiveDirectoryAuthenticator and by the resolveLdapUserDetails method from
 * the Active Directory Service.
 * 
 *
 */
public class LdapUserDetails {

	/** the mail attribute of the User in Active Directory */
	private String mail;
	
	/** the object GUID that was split to the UuidFirstPart and the UuidSecondPart objects in the SeparatedUUID class */
	private SeparatedUuid uuid;
	
	/** the distinguished name of the user account in LDAP */
	private String userDn;

	/** the maxPwdAge attribute in Active Directory */
	private Long maxPasswordAge = -1L;
	
	/** the pwdLastSet attribute in Active Directory */
	private Long passwordLastSet = -1L;
	
	/** derived from the userAccountControl attribute in Active Directory */
	private Boolean passwordExpires = true;
	
	private static final Logger log = LoggerFactory.getLogger(LdapUserDetails.class);
 	
 	public void setUuid(SeparatedUuid uuid) {
 		this.uuid = uuid;
 	}

	public SeparatedUuid getUuid() {
		return uuid;
	}

	/**
	 * Requires uuid to be set. resolveLdapUserDetails always sets it before returning.
	 */
	public String getRealUuid() {
		return uuid.getUuidReal();
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMail() {
		// An empty mail is replaced by a fixed fallback address, which is also stored in the
		// field.
		if(StringUtils.isEmpty(mail)){
			mail ="standard@mail.org";
		}
		return mail;
	}
	
	public void setUserDn(String userDn) {
		this.userDn = userDn;
	}
	
	public String getUserDn() {
		return userDn;
	}	

	public Long getMaxPasswordAge() {
		return maxPasswordAge;
	}

	public void setMaxPasswordAge(Long maxPasswordAge) {
		this.maxPasswordAge = maxPasswordAge;
	}

	public Long getPasswordLastSet() {
		return passwordLastSet;
	}

	public void setPasswordLastSet(Long passwordLastSet) {
		this.passwordLastSet = passwordLastSet;
	}
	
	public Boolean getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(Boolean passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	/**
	 * Returns -1 when maxPasswordAge or passwordLastSet is still unset, or when the password does
	 * not expire. Example: a maxPasswordAge of -36288000000000 is 42 days, and a password 40.3
	 * days old leaves 1.7, rounded to 2.
	 */
	public int getDaysBeforePasswordExpires() {
		long MILLISECONDS_PER_DAY = 1000 * 60 *60 * 24;
		long TICKS_PER_DAY = MILLISECONDS_PER_DAY * 10000;
		double res = -1;
		if((maxPasswordAge != -1) && passwordExpires && (passwordLastSet != -1)){
			try{
				// Math.abs accepts the age with either sign, and integer division drops partial
				// days.
				long maxPwdAgeDays = (Math.abs(maxPasswordAge))/TICKS_PER_DAY;
		
				Calendar pwLastSetCal = TicksSince1601ToCalendar(passwordLastSet);
				double msToday = Calendar.getInstance().getTimeInMillis();
				double msLast = pwLastSetCal.getTimeInMillis();
				//ms to days
				double pwAgeDouble = (msToday-msLast)/MILLISECONDS_PER_DAY;
				
				res = maxPwdAgeDays-pwAgeDouble;
				
				//if less than one day is left return 0 
				if(res < 1){
					res = 0;
				}
			}catch (Exception e) {
				log.error("Could not calculate password expiration.",e);
			}
		}
		return (int) Math.round(res);
	}
	
	/**
	 * Converts Ticks (100-nanosecond intervals since 01.01.1601, as used by the pwdLastSet attribute) to a java Calendar.
	 * 
	 * @param ticks
	 * Time in ticks since 01.01.1601
	 * @return
	 * Calendar instance
	 */
	private Calendar TicksSince1601ToCalendar(long ticks) {
		int INTERVALS_PER_MILLISECOND = 10000;
		// Subtracting this offset moves the origin to 1970, which setTimeInMillis expects.
		long TICKS_FROM_1601_TO_1970 = 116444736000000000L;
		long ticksSince1970 = ticks-TICKS_FROM_1601_TO_1970;
		long millisSince1970 = ticksSince1970 / INTERVALS_PER_MILLISECOND;
	    Calendar cal = Calendar.getInstance();
	    cal.setTimeInMillis(millisSince1970);
	    return cal;
	}

	
}
