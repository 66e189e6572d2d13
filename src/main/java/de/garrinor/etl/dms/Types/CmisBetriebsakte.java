/*
 * Builds the property schema for one folder type. Its constructor adds ten fields to the map that
 * CmisFolder and CmisObject fill first, and getValue and getDatatype then answer for them. A key
 * added here would replace an inherited entry, because these puts run after the parent's.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

/**
 * Folder type whose added GARRINOR_ fields all take the prefix.
 */
public class CmisBetriebsakte extends CmisFolder {
	public CmisBetriebsakte(String prefix){
		// super must run first: it creates the map, stores the prefix and adds the inherited
		// entries.
		super(prefix);
		// The two registration dates below are typed "Date"; every other added field is "String".
		cmisObject.put("GARRINOR_Kennzeichen", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Betreiber", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Hauptverantwortlicher", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_HIT_Nr", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Zulassungsnummer_FLHY", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Hauptbetriebsart", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Nebenbetriebsarten", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Hauptnutzungsrichtung", new SimpleImmutableEntry<String, Boolean>("String",true));
		// Example: with prefix "p_", getValue gives "p_GARRINOR_Anmeldedatum_Betrieb" and
		// getDatatype gives "Date".
		cmisObject.put("GARRINOR_Anmeldedatum_Betrieb", new SimpleImmutableEntry<String, Boolean>("Date",true));
		cmisObject.put("GARRINOR_Abmeldedatum_Betrieb", new SimpleImmutableEntry<String, Boolean>("Date",true));
	}
}
