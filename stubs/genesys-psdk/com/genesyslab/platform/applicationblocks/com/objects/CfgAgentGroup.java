// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgAgentGroup: an agent group, naming its agents by user name).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class CfgAgentGroup extends CfgObject {
    public CfgAgentGroup(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGAgentGroup;
    }

    public CfgGroup getGroupInfo() {
        return new CfgGroup(string("name"), collection("userProperties"));
    }

    public Collection<CfgPerson> getAgents() {
        return strings("agents").stream().map(userName -> store().find(CfgPerson.class, "userName", userName))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Derived from the resolved agents, so an unknown user name gives no DBID, unlike the SDK's
     * stored link DBIDs.
     */
    public Collection<Integer> getAgentDBIDs() {
        return getAgents().stream().map(CfgPerson::getDBID).collect(Collectors.toList());
    }
}
