// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgCampaign: an outbound campaign with its groups).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class CfgCampaign extends CfgObject {
    public CfgCampaign(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGCampaign;
    }

    public String getName() {
        return string("name");
    }

    /** The agent and place groups that work the campaign, named in the data as {"agentGroup": name} or {"placeGroup": name}. */
    public Collection<CfgCampaignGroupInfo> getCampaignGroups() {
        return objects("groups").stream().map(group -> {
            boolean agentGroup = group.has("agentGroup");
            CfgObject cfgGroup = agentGroup
                    ? store().find(CfgAgentGroup.class, "name", group.get("agentGroup").getAsString())
                    : store().find(CfgPlaceGroup.class, "name", group.get("placeGroup").getAsString());
            return cfgGroup == null ? null : new CfgCampaignGroupInfo(cfgGroup.getDBID(),
                    agentGroup ? CfgObjectType.CFGAgentGroup : CfgObjectType.CFGPlaceGroup);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }
}
