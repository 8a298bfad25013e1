// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgDN: a directory number (extension, ACD queue, routing point), owned by a switch).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.configuration.protocol.types.CfgDNType;

public class CfgDN extends CfgObject {
    public CfgDN(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGDN;
    }

    public String getNumber() {
        return string("number");
    }

    public String getName() {
        return string("name");
    }

    public CfgDNType getType() {
        return CfgDNType.valueOf(string("type"));
    }

    /** The DBID of the switch the DN belongs to. */
    public Integer getSwitchDBID() {
        CfgSwitch owner = store().find(CfgSwitch.class, "name", string("switch"));
        return owner == null ? null : owner.getDBID();
    }

    @Override
    protected Integer ownerDBID() {
        return getSwitchDBID();
    }

    public KeyValueCollection getUserProperties() {
        return collection("userProperties");
    }
}
