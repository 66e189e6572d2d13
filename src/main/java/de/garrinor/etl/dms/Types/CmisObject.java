/*
 * Describes a CMIS object type as a table from property name to a pair of datatype name and a flag
 * that says whether the name takes the instance prefix. The constructor fills in the CMIS base
 * properties without the flag and the address and GARRINOR_ID properties with it. Subclasses add
 * their own entries after calling it.
 */
package de.garrinor.etl.dms.Types;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;

public class CmisObject {
	protected HashMap<String, SimpleImmutableEntry<String, Boolean>> cmisObject;
	private String prefix="";
	
	public CmisObject(String prefix){
		this.prefix = prefix;
		cmisObject = new HashMap<String, SimpleImmutableEntry<String, Boolean>>();
		cmisObject.put("cmis:objectTypeId", new SimpleImmutableEntry<String, Boolean>("String",false));
		cmisObject.put("cmis:objectId", new SimpleImmutableEntry<String, Boolean>("String",false));
		cmisObject.put("cmis:name", new SimpleImmutableEntry<String, Boolean>("String",false));
		cmisObject.put("cmis:description", new SimpleImmutableEntry<String, Boolean>("String",false));
		cmisObject.put("ADR_Name1", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Name2", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Strasse", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Hausnr", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Plz", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Ort", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Bundesland", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("ADR_Land", new SimpleImmutableEntry<String, Boolean>("String",true));
		cmisObject.put("GARRINOR_ID", new SimpleImmutableEntry<String, Boolean>("String",true));
	}
	
	public void setPrefix (String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * With prefix "X_", "ADR_Ort" becomes "X_ADR_Ort" while "cmis:name" stays as it is; setPrefix
	 * changes later results. A name not in the table leaves value null and throws
	 * NullPointerException, and getDatatype does the same.
	 */
	public String getValue(String property) {
		SimpleImmutableEntry<String, Boolean> value = cmisObject.get(property);
		return (value.getValue()?prefix+property:property);
	}
	public String getDatatype(String property) {
		SimpleImmutableEntry<String, Boolean> value = cmisObject.get(property);
		return value.getKey();
	}
	/**
	 * The order follows HashMap iteration and is not fixed.
	 */
	public String[] getFields() {
		return cmisObject.keySet().toArray(new String[cmisObject.size()]);
	}
    /**
     * Static key names, usable without an instance, that match entries put by the constructor.
     */
    public static String getVariablenName_Name(){return "cmis:name";}
    public static String getVariablenName_ObjectId(){return "cmis:objectId";}
    public static String getVariablenName_OBJECT_TYPE_ID(){return "cmis:objectTypeId";}
    public static String getVariablenName_GarrinorId(){return "GARRINOR_ID";}
    public Boolean containsKey(String key){
    	return cmisObject.containsKey(key);
    }
}
