// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgCampaignGroupInfo): a group
// (agent group or place group) assigned to a campaign.
package com.genesyslab.platform.applicationblocks.com.objects;

import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;

public class CfgCampaignGroupInfo {
    private final Integer groupDBID;
    private final CfgObjectType groupType;

    public CfgCampaignGroupInfo(Integer groupDBID, CfgObjectType groupType) {
        this.groupDBID = groupDBID;
        this.groupType = groupType;
    }

    public Integer getGroupDBID() {
        return groupDBID;
    }

    public CfgObjectType getGroupType() {
        return groupType;
    }
}
