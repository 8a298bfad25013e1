// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgEnumerator: a business attribute).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;

public class CfgEnumerator extends CfgObject {
    public CfgEnumerator(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGEnumerator;
    }

    public String getName() {
        return string("name");
    }

    public String getDisplayName() {
        return string("displayName");
    }
}
