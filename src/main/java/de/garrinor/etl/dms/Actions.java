/*
 * Maps each DMS action to the CMIS object type id it works on, so a type id string can be turned
 * back into an action and the action names can be listed.
 */
package de.garrinor.etl.dms;

import java.util.Arrays;

public enum Actions {
	DELETE_DOKUMENT("cmis:document"),
	CREATE_BETRIEBSAKTE("F:garrinor:Betriebsakte"),
	UPDATE_BETRIEBSAKTE("F:garrinor:Betriebsakte"),
	CREATE_SCHREIBEN_PROBENAHME("garrinor:SchreibenProbenahme"),
	CREATE_SCHREIBEN_KONTROLLE("garrinor:SchreibenKontrolle"),
	CREATE_SCHREIBEN_ALLGEMEIN("garrinor:SchreibenAllgemein"),
	CREATE_VORGANG_ALLGEMEIN("garrinor:VorgangAllgemein"),
	CREATE_VORGANG_PROBE("garrinor:VorgangProbenahme"),
	CREATE_VORGANG_KONTROLLE("garrinor:VorgangKontrolle"),
	CREATE_DOKUMENT("cmis:document"),
	CREATE_FOLDER("cmis:folder");
	
    private final String value;

    private Actions(String v) {
        value = v;
    }

    /**
     * Scans the constants in declaration order and returns the first whose type id equals v, so a
     * shared id resolves to the earlier constant: "cmis:document" gives DELETE_DOKUMENT. If
     * nothing matches, including when v is null, it throws IllegalArgumentException.
     */
    public static Actions fromValue(String v) {
        for (Actions c: Actions.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    private static String[] getNames(Class<? extends Enum<?>> e) {
        return Arrays.stream(e.getEnumConstants()).map(Enum::name).toArray(String[]::new);
    }

    public static String[] getNames() {
        return getNames(Actions.class);
    }
    
    public String value() {
        return value;
    }
}
