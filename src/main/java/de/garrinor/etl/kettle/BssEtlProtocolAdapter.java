package de.garrinor.etl.kettle;

/**
 * Protocol writing for code that runs inside Kettle jobs (see BssProtocolAdapterHolder). log
 * returns the entry as text; errorLevel 2 is a warning and 4 an error.
 */
public interface BssEtlProtocolAdapter {

    String log(int errorLevel, String groupId, String message, String remark, String userId, String domainId, String parentId,
            String customData, String customDataSource, String info1, String info2, String info3, String info4, int count1,
            int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode,
            String referenceCode0, int indexNumber, boolean isDetail);

    /**
     * Whether the entries are written to the BSS protocol.
     */
    boolean isProtocolPersistent();
}
