/*
 * Writes protocol entries through a BssProtocolAdapter. Every entry from one writer carries the
 * same reference code and a running sequence number. The level-specific write methods fix the
 * level, fill the unused info and count slots with empty strings and zeros, and delegate to
 * writeEntry. writeEntry and writeEntryUser then pass everything to the adapter's custom method.
 * startProtocol is the only method that marks its entry as not a detail. resetCounter restarts the
 * numbering but keeps the reference code.
 */
package de.garrinor.protocol;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.bss.adapter.BssProtocolEntryLevel;
import de.garrinor.domain.auth.User;
import de.garrinor.utils.GarrinorUtils;

public class ProtocolWriter {

    /**
     * Post-incremented as an argument on every adapter call, so the first entry after construction
     * or reset gets 0, the next 1, and so on.
     */
    private int entryCounter = 0;
    /**
     * Assigned once by the instance initializer and passed twice per entry, so all entries of one
     * writer share it.
     */
    private String refCode;
    /**
     * Type names used by the three-argument writeInfo, writeWarn and writeError overloads; set
     * only by the constructor.
     */
    private String defaultInfoTypeId;
    private String defaultWarnTypeId;
    private String defaultErrorTypeId;
    private BssProtocolAdapter bssProtocolAdapter;

    /**
     * Held for callers through the accessors; none of the write methods reads it.
     */
    private String tempData;


    public String getTempData() {
        return tempData;
    }

    public void setTempData(String tempData) {
        this.tempData = tempData;
    }

    {
        // Runs before the constructor body, giving each writer its own 32-character uppercase hex
        // code.
        refCode = GarrinorUtils.generateUuid();
    }

    public ProtocolWriter(BssProtocolAdapter bssProtocolAdapter, String defaultInfoProtocolEntryTypeName, String defaultWarnProtocolEntryTypeName,String defaultErrorProtocolEntryTypeName ) {
        this.bssProtocolAdapter = bssProtocolAdapter;
        this.defaultInfoTypeId  = defaultInfoProtocolEntryTypeName;

        this.defaultWarnTypeId = defaultWarnProtocolEntryTypeName;
        this.defaultErrorTypeId = defaultErrorProtocolEntryTypeName;
    }

    public void startProtocol(String message,  String protocolEntryTypeName, String remark, String info1) {
        // Same fixed slots as writeEntry, but isDetail is false, which marks this entry apart from
        // all later ones.
        bssProtocolAdapter.custom(BssProtocolEntryLevel.INFO, protocolEntryTypeName, message,    remark,   null,    "-1",    "",    "",    info1,    "",    "",    "",    0,    0,    0,    0, "", "", refCode, refCode, entryCounter++,false);
    }

    public void writeInfo(String message,  String protocolEntryTypeName, String remark, String info1) {
       writeEntry(BssProtocolEntryLevel.INFO, protocolEntryTypeName,    message,    remark,    info1,    "", "","",    0,    0,    0,    0,true);        
    }

    /**
     * Falls back to the info type name given to the constructor; the warn and error overloads do
     * the same with their own defaults.
     */
    public void writeInfo(String message, String remark, String info1) {
        writeEntry(BssProtocolEntryLevel.INFO, defaultInfoTypeId, message, remark, info1, "", "", "", 0, 0, 0, 0,true);
    }

    public void writeWarn(String message,  String protocolEntryTypeName, String remark, String info1) {
       writeEntry(BssProtocolEntryLevel.WARNING, protocolEntryTypeName,    message,    remark,    info1,    "", "","",    0,    0,    0,    0,true);        
    }

    public void writeWarn(String message, String remark, String info1) {
        writeEntry(BssProtocolEntryLevel.WARNING, defaultWarnTypeId, message, remark, info1, "", "", "", 0, 0, 0, 0,true);
    }

    public void writeError(String message,  String protocolEntryTypeName, String remark, String info1) {
       writeEntry(BssProtocolEntryLevel.ERROR, protocolEntryTypeName,    message,    remark,    info1,    "", "","",    0,    0,    0,    0,true);        
    }

    public void writeError(String message, String remark, String info1) {
        writeEntry(BssProtocolEntryLevel.ERROR, defaultErrorTypeId, message, remark, info1, "", "", "", 0, 0, 0, 0,true);
    }

    public void writeEntry(BssProtocolEntryLevel protocolLevel, String protocolEntryTypeName, String message,    String remark,    String info1,    String info2, String info3,String info4,    int count1,    int count2,    int count3,    int count4, boolean isDetail){
        // The counter is incremented while the arguments are evaluated, before custom runs, so a
        // number is used up even if the adapter throws.
        bssProtocolAdapter.custom(protocolLevel,  protocolEntryTypeName,  message,    remark, null,    "-1",    "",    "",    info1,    info2,    info3,    info4,    count1,    count2,    count3,    count4, "", "", refCode, refCode, entryCounter++,isDetail);        
    }

    public void writeEntryUser(BssProtocolEntryLevel protocolLevel, String protocolEntryTypeName, String message,    String remark,    String info1,    String info2, String info3,String info4,    int count1,    int count2,    int count3,    int count4, boolean isDetail,  User user){
        // Identical to writeEntry except that the given user replaces the null user slot.
        bssProtocolAdapter.custom(protocolLevel,  protocolEntryTypeName,  message,    remark,  user,    "-1",    "",    "",    info1,    info2,    info3,    info4,    count1,    count2,    count3,    count4, "", "", refCode, refCode, entryCounter++,isDetail);
    }

    /**
     * The reference code is kept, so numbers after a reset repeat within the same code.
     */
    public void resetCounter(){
        entryCounter = 0;
    }
}
