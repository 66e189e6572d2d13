/*
 * Adds the same four prefixed properties as CmisSchreibenProbe, the date GARRINOR_Probedatum and
 * three Strings, on top of CmisVorgangAllgemein's table, so getDatatype reports "date" only for
 * the first.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

public class CmisVorgangProbe extends CmisVorgangAllgemein {
	public CmisVorgangProbe(String prefix){
		super(prefix);
		cmisObject.put("GARRINOR_Probedatum", new SimpleImmutableEntry<String, Boolean>("date",true));
		cmisObject.put("GARRINOR_Probenart", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_ProbenID", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_ProbenBez", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
