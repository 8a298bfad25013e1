// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgActionCode: an action (reason) code).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.configuration.protocol.types.CfgActionCodeType;

public class CfgActionCode extends CfgObject {
    public CfgActionCode(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGActionCode;
    }

    public String getName() {
        return string("name");
    }

    public String getCode() {
        return string("code");
    }

    public CfgActionCodeType getType() {
        return CfgActionCodeType.valueOf(string("type"));
    }

    public KeyValueCollection getUserProperties() {
        return collection("userProperties");
    }
}
