// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgSkill: a skill).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;

public class CfgSkill extends CfgObject {
    public CfgSkill(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGSkill;
    }

    public String getName() {
        return string("name");
    }
}
