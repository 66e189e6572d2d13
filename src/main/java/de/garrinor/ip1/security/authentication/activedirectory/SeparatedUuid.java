package de.garrinor.ip1.security.authentication.activedirectory;

/**
 * The GUID of a user in Active Directory is a 128 Bit value (32 hex digits). GARRINOR iP authenticates by two separate
 * parts of it. This class holds these parts together with the complete GUID.
 * 
 *
 */
public class SeparatedUuid {

	/** the first 16 hex digits of the objectGUID in upper case */
	private String uuidFirstPart;
	
	/** the hex digits 17 to 32 of the objectGUID in upper case */
	private String uuidSecondPart;
	
	/** the complete objectGUID as lower case hex string */
	private String uuidReal;
	
	/**
	 * Stores the values as given without checking them. createSeparatedUuid builds instances only
	 * from at least 32 hex digits.
	 */
	public SeparatedUuid(String uuidFirstPart, String uuidSecondPart, String uuidReal){
		this.uuidFirstPart = uuidFirstPart;
		this.uuidSecondPart = uuidSecondPart;
		this.uuidReal = uuidReal;
	}

	public String getUuidFirstPart() {
		return uuidFirstPart;
	}

	public String getUuidSecondPart() {
		return uuidSecondPart;
	}

	public String getUuidReal() {
		return uuidReal;
	}
}
