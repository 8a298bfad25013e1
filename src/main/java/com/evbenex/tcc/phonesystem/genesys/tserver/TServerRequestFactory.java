/*
 * Each make method builds a fresh KeyValueCollection, fills it and attaches it to the request,
 * which it returns unsent for the caller to dispatch. Calls out check only whether an outbound
 * routing point is configured. Transfers and conferences go through routedDestination, which asks
 * ConfigServerClient what kind of target it is, lets UserDataHelper add the target keys, and picks
 * the routing point from the transferring agent's login and the target. The factory keeps no state
 * between calls.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.tserver.MakeCallType;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestInitiateConference;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestMakeCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestSingleStepTransfer;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the T-Server requests that may go through a routing point: calls out go to the outbound call routing
 * point when one is configured (with the number to dial in the user data), and transfers or conferences to an
 * agent, agent group or skill go to the agent's routing point with the target in the user data.
 */
public class TServerRequestFactory {
    private final GenesysConfig genesysConfig;
    private final ConfigServerClient configServerClient;
    private final GetAgentIdService agentIdService;
    private final UserDataHelper userDataHelper;

    public TServerRequestFactory(GenesysConfig genesysConfig, ConfigServerClient configServerClient,
                                 GetAgentIdService agentIdService) {
        this.genesysConfig = genesysConfig;
        this.configServerClient = configServerClient;
        this.agentIdService = agentIdService;
        // The helper shares this factory's Configuration Server client and agent id service, so
        // both look up the same transferring agent.
        this.userDataHelper = new UserDataHelper(configServerClient, agentIdService);
    }

    public RequestMakeCall makeMakeCallRequest(String dn, String otherDn, MakeCallType callType,
                                               Map<String, Ccm.TypedValue> uData) {
        KeyValueCollection userData = new KeyValueCollection();
        if (uData != null) {
            uData.forEach((key, value) -> {
                // INT typed values are added as ints; every other type is added through its string
                // value.
                if (value.getType() == Ccm.TypedValue.Type.INT) {
                    userData.addInt(key, value.getIntValue());
                } else {
                    userData.addString(key, value.getStringValue());
                }
            });
        }
        // With no routing point configured (null or empty) the call dials otherDn directly; with
        // routing point 7000 and otherDn 5551234 the request goes to 7000 carrying target id
        // 5551234 of type TypeDNIS.
        String destination = otherDn;
        String routingPoint = genesysConfig.getOutboundCallRoutingPoint();
        if (StringUtils.isNotEmpty(routingPoint)) {
            userData.addString("IW_RoutingBasedRequestType", "MakeCall");
            userData.addString("IW_RoutingBasedTargetId", otherDn);
            userData.addString("IW_RoutingBasedTargetType", "TypeDNIS");
            destination = routingPoint;
        }
        RequestMakeCall request = RequestMakeCall.create(dn, destination, callType);
        request.setUserData(userData);
        return request;
    }

    public RequestSingleStepTransfer makeBlindTransferRequest(String dn, String connIdString, String otherDn) {
        KeyValueCollection userData = new KeyValueCollection();
        String destination = routedDestination(dn, otherDn, userData, "OneStepTransfer");
        // The connection id string is wrapped in a ConnectionId, so the request names the call
        // being transferred.
        RequestSingleStepTransfer request = RequestSingleStepTransfer.create(dn, new ConnectionId(connIdString), destination);
        request.setUserData(userData);
        return request;
    }

    public RequestInitiateConference makeConferenceRequest(String dn, String connIdString, String otherDn) {
        KeyValueCollection userData = new KeyValueCollection();
        String destination = routedDestination(dn, otherDn, userData, "InitConference");
        RequestInitiateConference request = RequestInitiateConference.create(dn, new ConnectionId(connIdString), destination);
        request.setUserData(userData);
        return request;
    }

    /** The routing point for an agent, agent group or skill target (filling the user data), else the target itself. */
    private String routedDestination(String dn, String target, KeyValueCollection userData, String requestType) {
        // The kind of target decides whether the request goes through a routing point at all.
        ConfigServerClient.TransferType transferType = configServerClient.getTransferType(target);
        switch (transferType) {
            case AGENT:
            case AGENTGROUP:
            case SKILL:
                // The helper adds the target id, target type and original employee id; the request
                // type is added here because it differs between a transfer and a conference.
                userDataHelper.setTransferUserData(dn, userData, transferType, target);
                userData.addString("IW_RoutingBasedRequestType", requestType);
                // The routing point comes from the login of the agent on the transferring DN and
                // the route point GenesysConfig gives for this type and target.
                return configServerClient.getRoutPoint(agentIdService.getAgentID(dn),
                        GenesysConfig.getRoutePoint(transferType, target));
            default:
                // Any other target, such as a plain number, is dialled directly and leaves the
                // user data empty.
                return target;
        }
    }
}
