package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;

/**
 * Fills the user data of a call sent to a routing point so that the routing strategy finds its target, the way
 * Workspace does (the IW_RoutingBased keys): an agent, agent group or skill.
 */
public class UserDataHelper {
    private final ConfigServerClient configServerClient;
    private final GetAgentIdService agentIdService;

    public UserDataHelper(ConfigServerClient configServerClient, GetAgentIdService agentIdService) {
        this.configServerClient = configServerClient;
        this.agentIdService = agentIdService;
    }

    /**
     * @param dn           the DN transferring the call
     * @param userData     the user data to fill
     * @param transferType what the target is
     * @param target       the user name, agent group or skill to transfer to
     */
    public void setTransferUserData(String dn, KeyValueCollection userData, ConfigServerClient.TransferType transferType,
                                    String target) {
        userData.addString("IW_RoutingBasedTargetId", target);
        userData.addString("IW_RoutingBasedTargetType", targetType(transferType));
        GenesysAgent transferring = configServerClient.getAgentInfo(agentIdService.getAgentID(dn));
        if (transferring != null) {
            userData.addString("IW_RoutingBasedOriginalEmployeeId",
                    transferring.getEmployeeID() != null ? transferring.getEmployeeID() : transferring.getUsername());
        }
    }

    private static String targetType(ConfigServerClient.TransferType transferType) {
        switch (transferType) {
            case AGENT:
                return "TypeAgent";
            case AGENTGROUP:
                return "TypeAgentGroup";
            case SKILL:
                return "TypeSkill";
            default:
                return "TypeDestination";
        }
    }
}
