/*
 * Implements the ETL protocol adapter by formatting every log argument into one labelled string
 * and returning it. Nothing is stored.
 */
package de.garrinor.etl.kettle;

import java.text.MessageFormat;

/**
 * Simple adapter that implements the log method by means of a formatted string
 * output. Only usable for debugging or if no user defined adapter is available.
 */
public class SimpleEtlProtocolAdapter implements BssEtlProtocolAdapter {
    @Override
    public String log(int errorLevel, String groupId, String message, String remark, String userId, String domainId, String parentId, String customData, String customDataSource, String info1, String info2, String info3, String info4, int count1, int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode, String referenceCode0, int indexNumber, boolean isDetail) {
        // Placeholders are numbered by the order of the arguments passed, not by the parameter
        // order, so domainId is slot 21. MessageFormat formats int values with locale grouping, so
        // a count of 1234 may appear as 1,234.
        return MessageFormat.format("errorLevel=[{0}], groupId=[{1}], message=[{2}], remark=[{3}], userId=[{4}], parentId=[{5}]," +
                "customData=[{6}], customDataSource=[{7}], info1=[{8}], info2=[{9}], info3=[{10}], info4=[{11}], count1=[{12}], " +
                "count2=[{13}], count3=[{14}], count4=[{15}], parentTable=[{16}], parentObject=[{17}], referenceCode=[{18}], " +
                "referenceCode0=[{19}], indexNumber=[{20}], domainId = [{21}], isDetail = [{22}]", errorLevel, groupId, message, remark,
                userId, parentId, customData, customDataSource, info1, info2, info3, info4, count1, count2, count3,
                count4, parentTable, parentObject, referenceCode, referenceCode0, indexNumber, domainId, isDetail);
    }

    @Override
    public boolean isProtocolPersistent() {
        // The returned string is the only output, so callers are told that no protocol is kept.
        return false;
    }
}
