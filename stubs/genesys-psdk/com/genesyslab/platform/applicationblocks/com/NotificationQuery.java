// Stand-in for the Genesys Platform SDK (applicationblocks.com.NotificationQuery): which object changes a
// configuration service subscribes to.
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;

public class NotificationQuery {
    private CfgObjectType objectType;

    public CfgObjectType getObjectType() {
        return objectType;
    }

    public void setObjectType(CfgObjectType objectType) {
        this.objectType = objectType;
    }

    @Override
    public String toString() {
        return "NotificationQuery[" + objectType + "]";
    }
}
