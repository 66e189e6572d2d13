package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

public class CmisFolder extends CmisObject {
	public CmisFolder(String prefix){
		super(prefix);
		// Adds GARRINOR_FB, prefixed, to every folder type built on this class.
		cmisObject.put("GARRINOR_FB", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
