// Stand-in for the Genesys Interaction Server, running inside TCC's process: it registers proxy clients
// for agent applications and holds, per registered agent, the login (tenant, place) and the state of each
// media (1 ready, 0 not ready) with its not-ready reason and the do-not-disturb flag.
package com.evbenex.tcc.stubs.genesys;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.openmedia.protocol.InteractionServerProtocol;
import com.genesyslab.platform.openmedia.protocol.interactionserver.InteractionClient;
import com.genesyslab.platform.openmedia.protocol.interactionserver.ReasonInfo;
import com.genesyslab.platform.openmedia.protocol.interactionserver.events.EventAck;
import com.genesyslab.platform.openmedia.protocol.interactionserver.events.EventAgentState;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers each request at once by returning the reply Message from request(), with one lock shared
 * by all clients; proxy ids count up from 1 for the life of the process, and a proxy lasts until
 * it is unregistered or its client disconnects.
 */
public final class InteractionServerStandIn {
    private static final Logger logger = LoggerFactory.getLogger(InteractionServerStandIn.class);
    private static final InteractionServerStandIn INSTANCE = new InteractionServerStandIn();

    private final Map<Integer, Proxy> proxies = new HashMap<>();
    private int lastProxyId;

    private static final class Proxy {
        final InteractionServerProtocol owner;
        final String clientName;
        boolean loggedIn;
        Integer tenantId;
        String placeId;
        String agentId;
        boolean doNotDisturb;
        final Map<String, Integer> media = new LinkedHashMap<>();
        final Map<String, ReasonInfo> reasons = new HashMap<>();

        Proxy(InteractionServerProtocol owner, String clientName) {
            this.owner = owner;
            this.clientName = clientName;
        }
    }

    private InteractionServerStandIn() {
    }

    public static InteractionServerStandIn get() {
        return INSTANCE;
    }

    public synchronized void connect(InteractionServerProtocol client, InteractionClient clientType, String mediaType) {
        logger.info("Interaction Server stand-in: client {} connected as {} for media {}", client.getClientName(),
                clientType, mediaType);
    }

    /** A client that goes away takes its proxies with it. */
    public synchronized void disconnect(InteractionServerProtocol client) {
        proxies.values().removeIf(proxy -> proxy.owner == client);
    }

    public synchronized Message request(InteractionServerProtocol client, Message request) {
        Integer proxyId = (Integer) request.getMessageAttribute("ProxyClientId");
        String media = (String) request.getMessageAttribute("MediaTypeName");
        if (request.messageName().equals("RequestRegisterClient")) {
            proxies.put(++lastProxyId, new Proxy(client, (String) request.getMessageAttribute("ClientName")));
            return new EventAck(lastProxyId);
        }
        Proxy proxy = proxies.get(proxyId);
        if (proxy == null) {
            return error("Unknown proxy client " + proxyId);
        }
        switch (request.messageName()) {
            case "RequestUnregisterClient":
                proxies.remove(proxyId);
                return new EventAck(proxyId);
            case "RequestAgentLogin":
                proxy.loggedIn = true;
                proxy.tenantId = (Integer) request.getMessageAttribute("TenantId");
                proxy.placeId = (String) request.getMessageAttribute("PlaceId");
                proxy.agentId = (String) request.getMessageAttribute("AgentId");
                KeyValueCollection mediaList = (KeyValueCollection) request.getMessageAttribute("MediaList");
                if (mediaList != null) {
                    for (Object item : mediaList) {
                        KeyValuePair pair = (KeyValuePair) item;
                        proxy.media.put(pair.getStringKey(), pair.getIntValue());
                    }
                }
                return new EventAck(proxyId);
            case "RequestAgentLogout":
                proxy.loggedIn = false;
                proxy.media.clear();
                proxy.reasons.clear();
                return new EventAck(proxyId);
            case "RequestAgentState":
                if (!proxy.loggedIn) {
                    return error("Agent of proxy " + proxyId + " is not logged in");
                }
                KeyValueCollection states = new KeyValueCollection();
                // While do-not-disturb is on, every media reports 0 here, but the stored states
                // are kept, so turning it off brings them back.
                proxy.media.forEach((name, state) -> states.addInt(name, proxy.doNotDisturb ? 0 : state));
                return new EventAgentState(proxy.agentId, proxy.placeId, states);
            case "RequestCancelNotReadyForMedia":
            case "RequestNotReadyForMedia":
            case "RequestChangeMediaStateReason":
                if (!proxy.loggedIn || !proxy.media.containsKey(media)) {
                    return error("Agent of proxy " + proxyId + " is not logged in on media " + media);
                }
                return mediaState(proxy, request, media);
            case "RequestDoNotDisturbOn":
            case "RequestDoNotDisturbOff":
                proxy.doNotDisturb = request.messageName().equals("RequestDoNotDisturbOn");
                return new EventAck(proxyId);
            default:
                return error("Request not supported: " + request.messageName());
        }
    }

    private Message mediaState(Proxy proxy, Message request, String media) {
        ReasonInfo reason = (ReasonInfo) request.getMessageAttribute("Reason");
        switch (request.messageName()) {
            case "RequestCancelNotReadyForMedia":
                proxy.media.put(media, 1);
                proxy.reasons.remove(media);
                break;
            case "RequestNotReadyForMedia":
                proxy.media.put(media, 0);
                proxy.reasons.put(media, reason);
                break;
            default:
                if (proxy.media.get(media) != 0) {
                    return error("Media " + media + " is ready; it has no not-ready reason");
                }
                proxy.reasons.put(media, reason);
        }
        logger.debug("Interaction Server stand-in: {} ({}) media {} state {} reason {}", proxy.agentId,
                proxy.clientName, media, proxy.media.get(media), proxy.reasons.get(media));
        return new EventAck((Integer) request.getMessageAttribute("ProxyClientId"));
    }

    private static Message error(String description) {
        Message error = new Message("EventError", 126);
        error.setMessageAttribute("ErrorDescription", description);
        return error;
    }
}
