/*
 * Protocol adapter that forwards each log entry to a BssProtocolAdapter and then hands it to the
 * inherited SimpleEtlProtocolAdapter log, reporting its protocol as persistent. log turns the
 * plain string ids into a User and the numeric level into a BssProtocolEntryLevel for the
 * forwarded call.
 */
package de.garrinor.etl.kettle;

import de.garrinor.bss.adapter.BssProtocolAdapter;
import de.garrinor.bss.adapter.BssProtocolEntryLevel;
import de.garrinor.domain.auth.Domain;
import de.garrinor.domain.auth.User;

import org.apache.commons.lang.StringUtils;

public class DefaultBssEtlProtocolAdapter extends SimpleEtlProtocolAdapter {

    private final BssProtocolAdapter realAdapter;

    public DefaultBssEtlProtocolAdapter(BssProtocolAdapter realAdapter) {
        this.realAdapter = realAdapter;
    }

    @Override
    public String log(int errorLevel, String groupId, String message, String remark, String userId, String domainId, String parentId, String customData, String customDataSource, String info1, String info2, String info3, String info4, int count1, int count2, int count3, int count4, String parentTable, String parentObject, String referenceCode, String referenceCode0, int indexNumber, boolean isDetail) {

        //Build the user from the given ids
        User u = null;
        // A User is built only for a non-empty user id, and gets a Domain only if the domain id is
        // non-empty too; otherwise null is passed on.
        if(StringUtils.isNotEmpty(userId)) {
            u = new User();
            u.setId(userId);
            if(StringUtils.isNotEmpty(domainId)) {
                u.setDomain(new Domain());
                u.getDomain().setId(domainId);
            }
        }

        BssProtocolEntryLevel currentLevel = BssProtocolEntryLevel.INFO;
        // Only 2 and 4 map to WARNING and ERROR; any other value, e.g. 1 or 3, stays INFO.
        if(errorLevel == 2) {
            currentLevel = BssProtocolEntryLevel.WARNING;
        } else if(errorLevel == 4) {
            currentLevel = BssProtocolEntryLevel.ERROR;
        }

        // Forwarded first, so if this call throws, the inherited log is not reached; the method
        // returns what the inherited log returns.
        realAdapter.custom(currentLevel,groupId, message,remark,u,parentId,customData,customDataSource,info1,info2,info3,info4,count1,count2,count3,count4,parentTable,parentObject,referenceCode,referenceCode0,indexNumber,isDetail);

        return super.log(errorLevel, groupId, message, remark, userId, domainId, parentId, customData, customDataSource, info1, info2, info3, info4, count1, count2, count3, count4, parentTable, parentObject, referenceCode, referenceCode0, indexNumber, isDetail);
    }

    @Override
    public boolean isProtocolPersistent() {
        return true;
    }

}
