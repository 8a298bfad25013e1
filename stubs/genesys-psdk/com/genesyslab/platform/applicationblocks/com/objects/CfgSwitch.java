// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgSwitch: a switch).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;

public class CfgSwitch extends CfgObject {
    public CfgSwitch(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGSwitch;
    }

    public String getName() {
        return string("name");
    }
}
