/*
 * Builds the shared letter schema, which CmisSchreibenKontrolle and CmisSchreibenProbe extend with
 * puts after this constructor. These eight fields join the thirteen base entries, so getFields
 * returns twenty-one names here.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;

/**
 * Letter type built on the plain object, without GARRINOR_FB. All added fields are prefixed, and only
 * GARRINOR_DokDatum is typed "Date".
 */
public class CmisSchreibenAllgemein extends CmisObject {
	public CmisSchreibenAllgemein(String prefix) {
		super(prefix);
		cmisObject.put("GARRINOR_DokBez", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_DokArt", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_DokDatum", new SimpleImmutableEntry<String, Boolean>("Date",true));
		cmisObject.put("GARRINOR_DokFB", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_DokID", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_ObjektBez", new SimpleImmutableEntry<String, Boolean>("String",true));
		// These three keys match CmisVorgangAllgemein's, so with the same prefix both types yield
		// the same prefixed names for them.
		cmisObject.put("GARRINOR_DatensatzID", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_Ueberwacher", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
}
