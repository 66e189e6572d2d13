/*
 * Folder type that extends CmisFolder's table with three prefixed String properties;
 * CmisVorgangKontrolle and CmisVorgangProbe build on it, so these appear in their tables too.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

public class CmisVorgangAllgemein extends CmisFolder {
	public CmisVorgangAllgemein(String prefix){
		super(prefix);
		cmisObject.put("GARRINOR_DatensatzID", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_ObjektBez", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Ueberwacher", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
