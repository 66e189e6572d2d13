/*
 * Adds a prefixed date property GARRINOR_Kontrolldatum and a prefixed String property
 * GARRINOR_Kontrollart to the table built by CmisSchreibenAllgemein.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

public class CmisSchreibenKontrolle extends CmisSchreibenAllgemein {
	public CmisSchreibenKontrolle(String prefix) {
		super(prefix);
		cmisObject.put("GARRINOR_Kontrolldatum", new SimpleImmutableEntry<String, Boolean>("date",true));
		cmisObject.put("GARRINOR_Kontrollart", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
