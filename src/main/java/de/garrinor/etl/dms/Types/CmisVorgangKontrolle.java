/*
 * Adds the same two prefixed control properties as CmisSchreibenKontrolle, one date and one
 * String, on top of CmisVorgangAllgemein's table.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

public class CmisVorgangKontrolle extends CmisVorgangAllgemein {
	public CmisVorgangKontrolle(String prefix){
		super(prefix);
		cmisObject.put("GARRINOR_Kontrolldatum", new SimpleImmutableEntry<String, Boolean>("date",true));
		cmisObject.put("GARRINOR_Kontrollart", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
