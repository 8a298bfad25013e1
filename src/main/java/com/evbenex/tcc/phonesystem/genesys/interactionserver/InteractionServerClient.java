/*
 * Registers agents as proxy clients with an Interaction Server over one warm-standby protocol
 * connection, then drives their state for the webcallback media. login registers a proxy client
 * and stores the returned proxy id, tenant and place in an in-memory map keyed by username, then
 * logs the agent in with webcallback in its media list. Later calls look that entry up by
 * username, and logout removes it before logging out and unregistering. Ready and not-ready
 * changes first turn do-not-disturb off when configured, and status is read back by querying the
 * server's agent state. Requests are synchronous, and exceptions from them are caught and logged
 * rather than propagated.
 */
package com.evbenex.tcc.phonesystem.genesys.interactionserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.connection.configuration.ClientADDPOptions;
import com.genesyslab.platform.commons.connection.configuration.PropertyConfiguration;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.InteractionServerProtocol;
import com.genesyslab.platform.openmedia.protocol.interactionserver.InteractionClient;
import com.genesyslab.platform.openmedia.protocol.interactionserver.ReasonInfo;
import com.genesyslab.platform.openmedia.protocol.interactionserver.events.EventAck;
import com.genesyslab.platform.openmedia.protocol.interactionserver.events.EventAgentState;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.RequestRegisterClient;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.RequestUnregisterClient;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentLogin;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentLogout;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestAgentState;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestCancelNotReadyForMedia;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestChangeMediaStateReason;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestDoNotDisturbOff;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestDoNotDisturbOn;
import com.genesyslab.platform.openmedia.protocol.interactionserver.requests.agentmanagement.RequestNotReadyForMedia;
import com.genesyslab.platform.standby.WarmStandby;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InteractionServerClient {
    private static final Logger logger = LoggerFactory.getLogger(InteractionServerClient.class);

    /**
     * The same name serves as the protocol's media type and as the key in login media lists, state
     * queries and not-ready requests, so all of these must agree.
     */
    private final String webCallbackMediaName = "webcallback";
    /**
     * An entry exists from a successful RequestRegisterClient in login until logout, and most
     * public methods treat its absence as an agent that is not logged in.
     */
    private final Map<String, InteractionAgent> agentProxies;
    private final InteractionServerProtocol interactionServerProtocol;
    private final WarmStandby warmStandby;
    private final PSEventListener psEventListener;
    /**
     * When false, enableDoNotDisturb and disableDoNotDisturb return without sending anything.
     */
    private final boolean isDoNotDisturbControlledByInteractionServer;

    public InteractionServerClient(GenesysConfig config, PSEventListener psEventListener) {
        this.agentProxies = new HashMap<>();
        this.isDoNotDisturbControlledByInteractionServer = config.isDoNotDisturbControlledByInteractionServer();
        interactionServerProtocol = new InteractionServerProtocol();
        PropertyConfiguration propertyConfiguration = new PropertyConfiguration();
        // ADDP keep-alive with 60-second client and server timeouts lets a silently lost
        // connection be detected, and the exchanges are traced locally in full.
        propertyConfiguration.setUseAddp(true);
        propertyConfiguration.setAddpClientTimeout(60);
        propertyConfiguration.setAddpServerTimeout(60);
        propertyConfiguration.setAddpTraceMode(ClientADDPOptions.AddpTraceMode.Local);
        propertyConfiguration.setOption("addp-trace", "full");

        // The connection identifies itself as a proxy client for webcallback, and individual
        // agents are later registered through it as AgentApplication clients in login.
        interactionServerProtocol.setClientType(InteractionClient.Proxy);
        interactionServerProtocol.setMediaType(webCallbackMediaName);
        interactionServerProtocol.setClientName("default");

        this.psEventListener = psEventListener;
        warmStandby = new WarmStandby(interactionServerProtocol, new Endpoint(config.getInteractionServerHost(), config.getInteractionServerPort(), propertyConfiguration));
        try {
            // autoRestore(true) has the warm standby reopen the channel after it drops. If open
            // throws, the error is only logged and the object is still constructed, so later
            // requests fail one by one in their own catch blocks.
            warmStandby.autoRestore(true);
            warmStandby.open();
            logger.debug("Connection to Interaction Server opened");

        } catch (Exception e) {
            logger.error("Opening connection to Interaction Server failed", e);
        }
    }


    public void login(String username, String place, Integer tenantId) {
        // A repeat login for an already registered username does nothing, so no second proxy
        // client is created for it.
        if (agentProxies.containsKey(username)) {
            logger.debug("Agent: {} already registered to interaction server", username);
            return;
        } else {
            logger.debug("Register agent: {} to interaction server", username);
        }

        RequestRegisterClient requestRegisterClient =
                RequestRegisterClient.create(InteractionClient.AgentApplication, username);
        Integer proxyId;
        try {
            // request blocks for the server's reply. Only an EventAck yields a proxy id; any other
            // reply ends login without storing anything.
            Message response = interactionServerProtocol.request(requestRegisterClient);
            logger.debug("RequestRegisterClient response: {}", response);
            if (response instanceof EventAck) {
                EventAck eventAck = (EventAck) response;
                proxyId = eventAck.getProxyClientId();
                InteractionAgent interactionAgent = new InteractionAgent(proxyId, tenantId, place);
                // The agent is stored before the login request is sent, so if that request throws,
                // logout below can find the entry and unregister the proxy.
                agentProxies.put(username, interactionAgent);

            } else {
                logger.error("RequestRegisterClient failed");
                return;
            }
        } catch (Exception e) {
            logger.error("Exception during sending RequestRegisterClient", e);
            return;
        }

        RequestAgentLogin requestAgentLogin = RequestAgentLogin.create(tenantId, place, null);
        requestAgentLogin.setAgentId(username);
        requestAgentLogin.setProxyClientId(proxyId);

        KeyValueCollection kvc = new KeyValueCollection();
        // Logs in with webcallback at state "0", the same value that getInteractionAgentStatus
        // reports as "NotReady".
        kvc.add(new KeyValuePair(webCallbackMediaName, "0"));
        requestAgentLogin.setMediaList(kvc);

        // Only an exception triggers the rollback through logout; any reply to the login request,
        // whatever its type, is just logged and the agent stays registered.
        try {
            Message response = interactionServerProtocol.request(requestAgentLogin);
            logger.debug("RequestAgentLogin response: {}", response);

        } catch (Exception e) {
            logger.error("Exception while login", e);
            logout(username);
        }
    }

    public void logout(String username) {
        // The entry is removed first, so it is gone even if the requests below fail. An unknown
        // username returns silently.
        InteractionAgent interactionAgentToRemove = agentProxies.remove(username);
        if (interactionAgentToRemove == null) {
            return;
        }
        Integer proxyId = interactionAgentToRemove.proxyId;
        if (proxyId == null) {
            return;
        }

        RequestAgentLogout requestAgentLogout = RequestAgentLogout.create(null);
        requestAgentLogout.setProxyClientId(proxyId);

        // Logout and unregister are attempted independently: if the logout request throws, it is
        // logged and unregistering still goes ahead with the same proxy id.
        try {
            Message response = interactionServerProtocol.request(requestAgentLogout);
            logger.debug("RequestAgentLogout response: {}", response);

        } catch (Exception e) {
            logger.error("Exception while logout", e);
        }
        logger.debug("Unregister agent: {} from interaction server", username);
        RequestUnregisterClient requestUnregisterClient =
                RequestUnregisterClient.create(proxyId, null);
        try {
            Message response = interactionServerProtocol.request(requestUnregisterClient);
            logger.debug("RequestUnregisterClient response: {}", response);
            if (!(response instanceof EventAck)) {
                logger.error("RequestUnregisterClient failed");
            }
        } catch (Exception e) {
            logger.error("Exception during sending RequestUnregisterClient", e);
        }

    }

    public String getInteractionAgentStatus(String username) {
        // "Offline" means only that no local entry exists; the server is not asked in that case.
        if (!agentProxies.containsKey(username)) {
            return "Offline";
        }
        InteractionAgent interactionAgent = agentProxies.get(username);
        RequestAgentState requestAgentState =
                RequestAgentState.create(interactionAgent.proxyId, null, interactionAgent.tenantId, username, interactionAgent.place);

        try {
            Message response = interactionServerProtocol.request(requestAgentState);
            logger.debug("RequestAgentState response: {}", response);
            if (response instanceof EventAgentState) {
                EventAgentState eventAgentState = (EventAgentState) response;
                KeyValueCollection mediaList = eventAgentState.getMediaList();
                // The media list maps media name to an integer state: 0 gives "NotReady" and any
                // other value gives "Ready". For example, webcallback=1 returns "Ready".
                if (mediaList.containsKey(webCallbackMediaName)) {
                    Integer webCallbackState = mediaList.getInt(webCallbackMediaName);
                    return webCallbackState == 0 ? "NotReady" : "Ready";
                }
            }
        } catch (Exception e) {
            logger.error("Exception while setting web callback status", e);
        }
        // Any other reply type, a missing webcallback entry, or an exception all fall back to
        // "NotReady".
        return "NotReady";
    }

    public void setReadyInWebCallback(String username) {
        logger.debug("Setting ready in web callback for: {}", username);
        if (!agentProxies.containsKey(username)) {
            return;
        }
        // Do-not-disturb is switched off before the not-ready state is cancelled, but only when
        // the server controls it.
        disableDoNotDisturb(username);

        RequestCancelNotReadyForMedia requestCancelNotReadyForMedia =
                RequestCancelNotReadyForMedia.create();

        requestCancelNotReadyForMedia.setMediaTypeName(webCallbackMediaName);
        InteractionAgent interactionAgent = agentProxies.get(username);
        requestCancelNotReadyForMedia.setProxyClientId(interactionAgent.proxyId);
        sendRequest(requestCancelNotReadyForMedia);
    }

    public void setNotReadyInWebCallback(String username, KeyValuePair webCallbackNotReadyReason) {
        // The current status chooses the request. From "Ready", a RequestNotReadyForMedia is sent.
        // From "NotReady", including the fallback cases, only the reason is changed, and a null
        // reason then sends nothing further.
        String interactionAgentStatus = getInteractionAgentStatus(username);
        if (interactionAgentStatus.equals("Offline")) {
            return;
        }
        disableDoNotDisturb(username);
        if(interactionAgentStatus.equals("Ready")) {
            this.setNotReady(username, webCallbackNotReadyReason);
        } else {
            this.setNotReadyReason(username, webCallbackNotReadyReason);
        }
    }

    /**
     * Reached only after the agent was just reported "Ready", so the map lookup finds an entry.
     * The reason pair's key becomes the description and its value the system name, and a null
     * reason sends not-ready without any ReasonInfo.
     */
    private void setNotReady(String username, KeyValuePair webCallbackNotReadyReason) {
        logger.debug("Setting not ready in web callback for: {}", username);
        RequestNotReadyForMedia requestNotReadyForMedia =
                RequestNotReadyForMedia.create();

        requestNotReadyForMedia.setMediaTypeName(webCallbackMediaName);
        if (webCallbackNotReadyReason != null) {
            ReasonInfo reasonInfo = ReasonInfo.create();
            reasonInfo.setReasonDescription(webCallbackNotReadyReason.getStringKey());
            reasonInfo.setReasonSystemName(webCallbackNotReadyReason.getStringValue());
            requestNotReadyForMedia.setReason(reasonInfo);
        }
        InteractionAgent interactionAgent = agentProxies.get(username);
        requestNotReadyForMedia.setProxyClientId(interactionAgent.proxyId);
        sendRequest(requestNotReadyForMedia);
    }

    /**
     * Sends DoNotDisturbOn for the agent's proxy id when the server controls do-not-disturb. The
     * username is looked up directly in the map, with no containsKey check first.
     */
    public void enableDoNotDisturb(String username) {
        if (!isDoNotDisturbControlledByInteractionServer) {
            return;
        }
        InteractionAgent interactionAgent = agentProxies.get(username);
        RequestDoNotDisturbOn requestDoNotDisturbOn =
                RequestDoNotDisturbOn.create();
        requestDoNotDisturbOn.setProxyClientId(interactionAgent.proxyId);
        sendRequest(requestDoNotDisturbOn);
    }

    private void disableDoNotDisturb(String username) {
        if (!isDoNotDisturbControlledByInteractionServer) {
            return;
        }
        InteractionAgent interactionAgent = agentProxies.get(username);
        RequestDoNotDisturbOff requestDoNotDisturbOff =
                RequestDoNotDisturbOff.create();
        requestDoNotDisturbOff.setProxyClientId(interactionAgent.proxyId);
        sendRequest(requestDoNotDisturbOff);
    }


    /**
     * With no reason there is nothing to change, so no request is sent.
     */
    private void setNotReadyReason(String username, KeyValuePair webCallbackNotReadyReason) {
        if(webCallbackNotReadyReason == null) {
            return;
        }
        logger.debug("Setting not ready reason in web callback for: {}", username);
        RequestChangeMediaStateReason requestChangeMediaStateReason =
                RequestChangeMediaStateReason.create();

        requestChangeMediaStateReason.setMediaTypeName(webCallbackMediaName);
        ReasonInfo reasonInfo = ReasonInfo.create();
        reasonInfo.setReasonDescription(webCallbackNotReadyReason.getStringKey());
        reasonInfo.setReasonSystemName(webCallbackNotReadyReason.getStringValue());
        requestChangeMediaStateReason.setReason(reasonInfo);
        InteractionAgent interactionAgent = agentProxies.get(username);
        requestChangeMediaStateReason.setProxyClientId(interactionAgent.proxyId);
        sendRequest(requestChangeMediaStateReason);
    }



    /**
     * Returns true whenever request returns, whatever the reply type, so an error reply from the
     * server still counts as true. It returns false only when an exception is thrown, and no
     * caller in this class reads the result.
     */
    private boolean sendRequest(Message request) {
        try {
            logger.debug("Sending request: {} to interaction server.", request);
            Message response = interactionServerProtocol.request(request);
            logger.debug("{} response: {}", request.getClass(), response);
            return true;
        } catch (Exception e) {
            logger.error("Exception while sending {} request: {}", request.getClass(), e);
            return false;
        }
    }
}
