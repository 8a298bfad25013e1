/*
 * Holds the campaigns by name, which registerAllCampaign fills and which the status and campaign
 * event methods read. The T-Server and Configuration Server clients arrive through setters after
 * construction and must be set before open or any request or event method runs. Status requests go
 * out through the T-Server client on a DN. The two event builders turn notifications into
 * ResourceChangeEvents tied to a user whose extension is the DN's place.
 */
package com.evbenex.tcc.phonesystem.genesys.outboundserver;

import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaignGroupInfo;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.tserver.TServerClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent desktop side of Genesys Outbound Contact: its requests and the outbound contact server's notifications
 * travel as T-Server user events (GSW_AGENT_REQ_TYPE / GSW_USER_EVENT keys) on the agents' DNs, so this client
 * works through the T-Server client. It knows the campaigns from the Configuration Server, asks for the status of
 * the campaigns an agent works, and turns campaign and preview record notifications into resource changes.
 */
public class OutboundServerClient {
    private static final Logger logger = LoggerFactory.getLogger(OutboundServerClient.class);

    private final GenesysConfig config;
    private final PSEventListener psEventListener;
    /**
     * Keyed by campaign name, so a later campaign with the same name replaces an earlier one;
     * ConcurrentHashMap lets the loops over its values run while it is refilled without a
     * ConcurrentModificationException.
     */
    private final Map<String, CfgCampaign> campaigns = new ConcurrentHashMap<>();
    /**
     * Null until setTserverClient is called; open rejects a null or closed client, but
     * requestCampaignStatus does not check it.
     */
    private TServerClient tserverClient;
    /**
     * Null until setConfigServerClient is called; every lookup below goes through it.
     */
    private ConfigServerClient configServerClient;

    public OutboundServerClient(GenesysConfig config, PSEventListener psEventListener) {
        this.config = config;
        this.psEventListener = psEventListener;
    }

    public void setTserverClient(TServerClient tserverClient) {
        this.tserverClient = tserverClient;
    }

    public void setConfigServerClient(ConfigServerClient configServerClient) {
        this.configServerClient = configServerClient;
    }

    /** Checks that the T-Server link, which carries the outbound desktop messages, is open. */
    public void open() {
        // The configuration flag is checked first, so a disabled outbound setup fails even when
        // the T-Server link is open.
        if (!config.isIfUseOutboundServer()) {
            throw new IllegalStateException("Outbound is not enabled (genesys.outbound.enabled)");
        }
        if (tserverClient == null || !tserverClient.isOpen()) {
            throw new IllegalStateException("The T-Server link that carries the outbound desktop messages is not open");
        }
        logger.info("Outbound desktop messages go through the T-Server link");
    }

    public void registerAllCampaign(Collection<CfgCampaign> campaignList) {
        // Clearing first makes each call a full replacement: campaigns missing from the new list
        // are dropped, and a null list leaves none.
        campaigns.clear();
        if (campaignList != null) {
            campaignList.forEach(campaign -> campaigns.put(campaign.getName(), campaign));
        }
        logger.info("Registered {} campaigns: {}", campaigns.size(), campaigns.keySet());
    }

    /** Asks the outbound contact server for the status of the campaigns when the agent on the DN works one. */
    public void sendActiveCampaignStatus(String dn, String sipLoginID) {
        // A null agent (unknown login) cannot match an agent group, but a place group can still
        // match through the DN.
        GenesysAgent agent = configServerClient.getAgentInfo(sipLoginID);
        for (CfgCampaign campaign : campaigns.values()) {
            for (CfgCampaignGroupInfo group : campaign.getCampaignGroups()) {
                // The group type picks the membership test: agent groups by the agent's DBID, any
                // other type by the DN's place.
                boolean works = group.getGroupType() == CfgObjectType.CFGAgentGroup
                        ? agent != null && configServerClient.isInAgentGroup(agent.getDBID(), group.getGroupDBID())
                        : configServerClient.isInPlaceGroup(dn, group.getGroupDBID());
                if (works) {
                    logger.info("dn {} works campaign {}; requesting campaign status", dn, campaign.getName());
                    // requestCampaignStatus names only the DN and no campaign, so the first match
                    // is enough and further matches would repeat the same request.
                    requestCampaignStatus(dn);
                    return;
                }
            }
        }
        logger.debug("dn {} (agent {}) works no campaign", dn, sipLoginID);
    }

    /** Asks for the status of the campaigns of an agent of the agent group. */
    public void getCampaignStatusAsync(String userID, int campaignId, int agentgroupID, int campaignGroupId) {
        // Membership is checked before the DN lookup; campaignId and campaignGroupId are used only
        // in the logs.
        if (!configServerClient.getUserIDListFromAgentGroupID(agentgroupID).contains(userID)) {
            logger.warn("User {} is not in agent group {} of campaign {} (campaign group {})", userID, agentgroupID,
                    campaignId, campaignGroupId);
            return;
        }
        // A user with no DN gets no request, only a warning.
        String dn = configServerClient.getDnByUserName(userID);
        if (dn == null) {
            logger.warn("User {} has no DN to ask the status of campaign {} on", userID, campaignId);
            return;
        }
        requestCampaignStatus(dn);
    }

    private void requestCampaignStatus(String dn) {
        try {
            tserverClient.requestDistribute(dn);
        } catch (Throwable e) {
            logger.error("Campaign status request on dn {} failed", dn, e);
        }
    }

    /** The DBID of the outbound contact server application, which desktop requests name as GSW_APPLICATION_ID. */
    public String getCampaignApplicationID(String campaignName) {
        // An unknown campaign only warns: the result is the outbound contact server's DBID
        // whatever the campaign name.
        if (!campaigns.containsKey(campaignName)) {
            logger.warn("Campaign {} is not known", campaignName);
        }
        return String.valueOf(configServerClient.getOCSDBID());
    }

    /** A campaign notification (CampaignStarted, CampaignStopped, ...) as a change of the agent's campaign. */
    public ResourceChangeEvent getCampaignEvent(String eventName, String campaignName, String campaignMode,
                                                String campaignGroupName, String thisDN, String userName,
                                                String applicationName) {
        // The campaign name serves as id, name and display name of the record.
        Ccm.UserRecord.Builder record = Ccm.UserRecord.newBuilder().setId(campaignName).setName(campaignName)
                .setDisplayName(campaignName);
        // putString skips null values, so an absent field leaves no key at all.
        putString(record, "GSW_USER_EVENT", eventName);
        putString(record, "GSW_CAMPAIGN_MODE", campaignMode);
        putString(record, "GSW_CAMPAIGN_GROUP_NAME", campaignGroupName);
        putString(record, "GSW_APPLICATION_ID", applicationName);
        // campaignDBID is added only for a campaign that registerAllCampaign has recorded.
        CfgCampaign campaign = campaigns.get(campaignName);
        if (campaign != null) {
            record.putDataMapping("campaignDBID", Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.INT)
                    .setIntValue(campaign.getDBID()).build());
        }
        return new ResourceChangeEvent(ResourceType.OUTBOUND_CAMPAIGN, ResourceAction.UPDATED, record.build(),
                user(userName, thisDN));
    }

    /** A preview record offered to the agent (its GSW_ user data), or the notice that the campaign has none left. */
    public ResourceChangeEvent getPreviewEvent(EventUserEvent eventUserEvent, String userName) {
        KeyValueCollection userData = eventUserEvent.getUserData();
        // A missing campaign name or phone becomes an empty string rather than null.
        Ccm.UserRecord.Builder record = Ccm.UserRecord.newBuilder()
                .setName(Objects.toString(userData.getString("GSW_CAMPAIGN_NAME"), ""))
                .setDisplayName(Objects.toString(userData.getString("GSW_PHONE"), ""));
        // Without GSW_RECORD_HANDLE the record id stays unset.
        if (userData.containsKey("GSW_RECORD_HANDLE")) {
            record.setId(String.valueOf(userData.getPair("GSW_RECORD_HANDLE").getValue()));
        }
        // Every user data pair is copied, including the GSW keys read above; Integer values become
        // INT entries, and anything else goes through putString, which drops a null value.
        for (Object item : userData) {
            KeyValuePair pair = (KeyValuePair) item;
            if (pair.getValue() instanceof Integer) {
                record.putDataMapping(pair.getStringKey(), Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.INT)
                        .setIntValue(pair.getIntValue()).build());
            } else {
                putString(record, pair.getStringKey(), pair.getStringValue());
            }
        }
        // GSW_ERROR marks the campaign as having no record left, so the event removes the preview
        // record; without it the record is added.
        ResourceAction action = userData.containsKey("GSW_ERROR") ? ResourceAction.REMOVED : ResourceAction.ADDED;
        return new ResourceChangeEvent(ResourceType.PREVIEW_RECORD, action, record.build(),
                user(userName, eventUserEvent.getThisDN()));
    }

    /**
     * The user's single extension carries the place id of the DN, not the DN itself.
     */
    private Ccm.User user(String userName, String dn) {
        return Ccm.User.newBuilder().setId(userName).setUsername(userName)
                .addExtensions(Ccm.Extension.newBuilder().setNumber(configServerClient.getPlaceIdByDn(dn))).build();
    }

    private static void putString(Ccm.UserRecord.Builder record, String key, String value) {
        if (value != null) {
            record.putDataMapping(key, Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.STRING).setStringValue(value).build());
        }
    }
}
