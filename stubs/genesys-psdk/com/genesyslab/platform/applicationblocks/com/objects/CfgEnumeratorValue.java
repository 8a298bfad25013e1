// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgEnumeratorValue: a business attribute value).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import com.genesyslab.platform.commons.collections.KeyValueCollection;

public class CfgEnumeratorValue extends CfgObject {
    public CfgEnumeratorValue(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGEnumeratorValue;
    }

    public String getName() {
        return string("name");
    }

    public String getDisplayName() {
        return string("displayName");
    }

    /** The DBID of the business attribute this value belongs to. */
    public Integer getEnumeratorDBID() {
        return integer("enumeratorDbid");
    }

    public KeyValueCollection getUserProperties() {
        return collection("userProperties");
    }
}
