// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgApplication: an application with its options and annex).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.configuration.protocol.types.CfgAppType;

public class CfgApplication extends CfgObject {
    public CfgApplication(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGApplication;
    }

    public String getName() {
        return string("name");
    }

    public CfgAppType getType() {
        return CfgAppType.valueOf(string("type"));
    }

    public KeyValueCollection getOptions() {
        return collection("options");
    }

    public KeyValueCollection getUserProperties() {
        return collection("userProperties");
    }
}
