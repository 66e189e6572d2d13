/*
 * Fixed table from four CMIS base property names to a datatype name; getValue returns the name
 * unchanged, and getDatatype looks it up and gives null for unknown names.
 */
package de.garrinor.etl.dms.Types;

import java.util.HashMap;

public class CmisBaseType {
	protected HashMap<String, String> cmisDokument;
		
	public CmisBaseType(){ 
		cmisDokument = new HashMap<String, String>();
		cmisDokument.put("cmis:objectTypeId", "String");
		cmisDokument.put("cmis:objectId", "String");
		cmisDokument.put("cmis:name", "String");
		cmisDokument.put("cmis:description", "String");
	}
	public String getValue(String property) {
		return property;
	}
	public String getDatatype(String property) {
		return cmisDokument.get(property);
	}
	public String[] getFields() {
		return cmisDokument.keySet().toArray(new String[cmisDokument.size()]);
	}
}
