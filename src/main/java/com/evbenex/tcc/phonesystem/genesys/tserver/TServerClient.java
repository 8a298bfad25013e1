/*
 * Wraps one Genesys T-Server protocol connection and exposes agent-state, call-control, user-data
 * and outbound-campaign requests for the phone system. open() builds the protocol with ADDP
 * settings and makes the GenesysEventListener its message handler. It then opens the protocol
 * through WarmStandby over a primary and an optional backup endpoint, and finally builds the
 * helper services, which all share that one protocol instance. Agent-state methods mostly send
 * synchronously and decode the reply, while call-control methods mostly hand requests to
 * RequestService and return as soon as they are sent. Status reads try the PSCache first and fall
 * back to address queries decoded by parseAgentStatus. Two-step transfer and conference save the
 * consultation connection id under a "connId,dn" key for the completing request, so open() must
 * run before any request method.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.connection.configuration.ClientADDPOptions;
import com.genesyslab.platform.commons.connection.configuration.PropertyConfiguration;
import com.genesyslab.platform.commons.protocol.ChannelClosedEvent;
import com.genesyslab.platform.commons.protocol.ChannelClosedOnSendException;
import com.genesyslab.platform.commons.protocol.ChannelErrorEvent;
import com.genesyslab.platform.commons.protocol.ChannelListener;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.commons.threading.CompletionHandler;
import com.genesyslab.platform.configuration.protocol.types.CfgActionCodeType;
import com.genesyslab.platform.standby.WarmStandby;
import com.genesyslab.platform.voice.protocol.ConnectionId;
import com.genesyslab.platform.voice.protocol.EventMask;
import com.genesyslab.platform.voice.protocol.TServerProtocol;
import com.genesyslab.platform.voice.protocol.tserver.AddressInfoType;
import com.genesyslab.platform.voice.protocol.tserver.AddressType;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;
import com.genesyslab.platform.voice.protocol.tserver.CallInfoType;
import com.genesyslab.platform.voice.protocol.tserver.CallState;
import com.genesyslab.platform.voice.protocol.tserver.CommonProperties;
import com.genesyslab.platform.voice.protocol.tserver.MakeCallType;
import com.genesyslab.platform.voice.protocol.tserver.MergeType;
import com.genesyslab.platform.voice.protocol.tserver.RegModeMask;
import com.genesyslab.platform.voice.protocol.tserver.RouteType;
import com.genesyslab.platform.voice.protocol.tserver.SubscriptionOperationType;
import com.genesyslab.platform.voice.protocol.tserver.TimeStamp;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAddressInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentLogin;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentReady;
import com.genesyslab.platform.voice.protocol.tserver.events.EventDNBackInService;
import com.genesyslab.platform.voice.protocol.tserver.events.EventDialing;
import com.genesyslab.platform.voice.protocol.tserver.events.EventError;
import com.genesyslab.platform.voice.protocol.tserver.events.EventEstablished;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventReleased;
import com.genesyslab.platform.voice.protocol.tserver.events.EventRinging;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.genesyslab.platform.voice.protocol.tserver.requests.agent.RequestAgentLogin;
import com.genesyslab.platform.voice.protocol.tserver.requests.agent.RequestAgentLogout;
import com.genesyslab.platform.voice.protocol.tserver.requests.agent.RequestAgentNotReady;
import com.genesyslab.platform.voice.protocol.tserver.requests.agent.RequestAgentReady;
import com.genesyslab.platform.voice.protocol.tserver.requests.callmonitoring.RequestStartCallMonitoring;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestSetDNDOff;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestSetDNDOn;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestSetMuteOff;
import com.genesyslab.platform.voice.protocol.tserver.requests.dn.RequestSetMuteOn;
import com.genesyslab.platform.voice.protocol.tserver.requests.dtmf.RequestSendDtmf;
import com.genesyslab.platform.voice.protocol.tserver.requests.iscc.RequestTransactionMonitoring;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestAnswerCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestCompleteConference;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestCompleteTransfer;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestHoldCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestInitiateConference;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestInitiateTransfer;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestMakeCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestMergeCalls;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestMuteTransfer;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestReleaseCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestRetrieveCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestRouteCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestSingleStepConference;
import com.genesyslab.platform.voice.protocol.tserver.requests.party.RequestSingleStepTransfer;
import com.genesyslab.platform.voice.protocol.tserver.requests.queries.RequestQueryAddress;
import com.genesyslab.platform.voice.protocol.tserver.requests.queries.RequestQueryCall;
import com.genesyslab.platform.voice.protocol.tserver.requests.queries.RequestQueryServer;
import com.genesyslab.platform.voice.protocol.tserver.requests.special.RequestDistributeUserEvent;
import com.genesyslab.platform.voice.protocol.tserver.requests.special.RequestPrivateService;
import com.genesyslab.platform.voice.protocol.tserver.requests.special.RequestSetInputMask;
import com.genesyslab.platform.voice.protocol.tserver.requests.userdata.RequestUpdateUserData;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.AgentStatus;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.StatusUtil;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.outboundserver.OutboundServerClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds three groups of state: endpoint and timing settings copied from configuration in the
 * constructor, connection objects created in open(), and per-call maps filled while calls are
 * transferred, conferenced or carry user data.
 */
public class TServerClient {
    private static final Logger logger = LoggerFactory.getLogger(TServerClient.class);

    /**
     * Consulted before any status query is sent. getAgentStatusByUserName reads it by agent and
     * getAgentStatus reads it by place id, so a cached entry avoids a T-Server round trip.
     */
    private final PSCache mappingHolder;
    private final String outboundCallRoutingPoint;

    private GetAgentIdService agentIdService;
    private String name;
    private String host;
    private int port;
    private String warmStandyHost;
    private Integer warmStandbyPort;
    private String warmStandyName;
    private WarmStandby ws;
    /**
     * The constructor overwrites these four defaults with the configured values. initializeStandby
     * passes all four to the WarmStandby configuration before the channel opens.
     */
    private Integer tServerBackupDelay = 2000;
    private Integer tServerReconnectionRandomDelayRange = 5000;
    private Integer tServerRetryDelay = 5000;//try to connect to new tserver delay period
    private Integer tServerTimeout = 10000;
    /**
     * Starts as Unknown. It becomes ClientRegistered when the query-server request completes and
     * LoggedIn when loginAsync receives EventAgentLogin, and setStatus lets other code change it
     * as well.
     */
    private Status status;
    /**
     * Created in open(). Every request method dereferences it, so none of them may run before
     * open().
     */
    private TServerProtocol tServer;

    private GenesysEventListener eventListener;
    /**
     * Maps the key "connId,dn" of an original call to the consultation connection id returned by
     * transferCallSync or conference, and completeTransfer reads it back. Example: call 00A1 on DN
     * 5001 is stored under key "00A1,5001".
     */
    private Map<String, String> transferingConnIDMaping = new ConcurrentHashMap<String, String>();
    /**
     * Uses the same key format as the transfer map, but only conference fills it and only
     * completeConference reads it.
     */
    private Map<String, String> conferingConnIDMaping = new ConcurrentHashMap<String, String>();

    private ConfigServerClient configServerClient;
    private PropertyConfiguration propertyConfiguration;
    /**
     * When true, muteCall and unmuteCall fall back to hold and retrieve for calls that are not in
     * the Conferenced state. When false, those calls are left unchanged and the methods return
     * false.
     */
    private boolean ifMuteHold;
    private UserDataHelper userDataHelper;
    private TServerRequestFactory tServerRequestFactory;
    /**
     * Accumulated user data per connection id. addToConnIDUserDataMapping merges into it and
     * removeFromConnIDUserDataMapping drops entries.
     */
    private ConcurrentHashMap<String, KeyValueCollection> connIDUserDataMapping = new ConcurrentHashMap<>();
    private OutboundServerClient outboundClient = null;
    /**
     * Read by parseAgentStatus: when false, an unresolved not-ready reason can fall back to the
     * first reason key.
     */
    private boolean ifIgnoreUnknownReasonCode = true;
    private RegistrationService registrationService;
    private RequestService requestService;
    /**
     * Per-agent flags, each expiring ten seconds after its last write. A flag set by
     * addSwappingExtensionAgent is therefore seen by removeSwappingExtensionAgent only within that
     * window.
     */
    private final Cache<String, Boolean> swappingExtensionAgents = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).build();

    private GenesysConfig genesysConfig;

    /**
     * Callback type for recording which username sits on which extension.
     */
    public interface UsernameExtensionCacheCallback {
        void put(String extension, String username);
    }

    /**
     * Callback type for storing a status with its reason for a username and extension pair.
     */
    public interface CacheStatusCallback {
        void put(String username, String extension, StatusReasonCodePair statusReasonCodePair);
    }

    /**
     * Client progress states. The completion handlers below and setStatus write the transitions.
     */
    public enum Status {Unknown, ClientRegistered, Registered, LoggedIn}

    ;

    /**
     * Instantiates a new T server client.
     *
     * @param config               the config
     * @param mappingHolder        the mapping holder
     * @param psEventListener      the ps event listener
     * @param configServerClient
     */
    public TServerClient(GenesysConfig config, PSCache mappingHolder, PSEventListener psEventListener, ConfigServerClient configServerClient) {
        // Only copies configuration into fields and builds the event listener around this client.
        // No connection is made, and tServer, ws and the helper services stay null until open()
        // runs.
        super();
        this.mappingHolder = mappingHolder;
        this.genesysConfig = config;
        this.name = config.gettServerName();
        this.host = config.gettServerHost();
        this.port = config.gettServerPort();
        this.warmStandyName = config.gettServerWarmName();
        this.warmStandyHost = config.gettServerWarmHost();
        this.warmStandbyPort = config.gettServerWarmPort();

        this.tServerBackupDelay = config.gettServerBackupDelay();
        this.tServerReconnectionRandomDelayRange = config.gettServerReconnectionRandomDelayRange();
        this.tServerRetryDelay = config.gettServerRetryDelay();
        this.tServerTimeout = config.gettServerTimeout();
        this.ifMuteHold = config.isIfMuteHold();
        this.ifIgnoreUnknownReasonCode = config.isIfIgnoreUnknwonReasonCode();
        this.status = Status.Unknown;
        this.configServerClient = configServerClient;
        this.eventListener = new GenesysEventListener(this, mappingHolder, psEventListener, config);
        this.outboundCallRoutingPoint = config.getOutboundCallRoutingPoint();
    }

    /**
     * Initialize standby.
     *
     * @param tServer the t server
     */
    private void initializeStandby(TServerProtocol tServer) {
        logger.trace("tserver start initializeStandby");
        // The backup endpoint is used only when a non-empty warm host and a warm port are both
        // configured; a warm name alone is not enough. Both endpoints take the
        // propertyConfiguration built in open(), so this method must run after it is set.
        if ((warmStandyHost == null) || (warmStandyHost.isEmpty()) || (warmStandbyPort == null)) {
            ws = new WarmStandby(tServer, new Endpoint(name, host, port, propertyConfiguration));
            logger.info("connect with primary only");
        } else {
            ws = new WarmStandby(tServer, new Endpoint(name, host, port, propertyConfiguration), new Endpoint(warmStandyName, warmStandyHost, warmStandbyPort, propertyConfiguration));
            logger.debug("initializeStandby name: {} host: {} port: {} warmStandyName: {} warmStandyHost: {} warmStandbyPort: {}",
                    name, host, port, warmStandyName, warmStandyHost, warmStandbyPort);
            logger.info("connect with primary and standby");
        }
        try {
            logger.debug("initializeStandby tServerBackupDelay: {} tServerReconnectionRandomDelayRange: {} tServerRetryDelay: {} tServerTimeout: {} ",
                    tServerBackupDelay, tServerReconnectionRandomDelayRange, tServerRetryDelay, tServerTimeout);
            // Auto-restore, delays and timeout are applied before open(), so the first connection
            // attempt already follows them. Any exception from opening is logged and swallowed, so
            // callers learn of a failed connect only through isOpen or getWSStatus.
            ws.autoRestore(true);
            ws.getConfig()
                    .setBackupDelay(tServerBackupDelay)
                    .setReconnectionRandomDelayRange(tServerReconnectionRandomDelayRange)
                    .setRetryDelay(tServerRetryDelay)
                    .setTimeout(tServerTimeout);

            ws.open();
        } catch (Exception e) {
            logger.error("error initializeStandby reason", e);
        }
        logger.trace("tserver initializeStandby exit");
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Start call monitoring.
     *
     * @throws ProtocolException the protocol exception
     */
    public void startCallMonitoring() throws ProtocolException {
        // Sends asynchronously with an empty extension collection and the default registration
        // mode. The client itself is the handler context, and both outcomes are only logged.
        RequestStartCallMonitoring req = RequestStartCallMonitoring.create(RegModeMask.Default);
        req.setExtensions(new KeyValueCollection());
        this.tServer.requestAsync(req, TServerClient.this, new CompletionHandler<Message, TServerClient>() {
            public void completed(Message message, TServerClient client) {
                logger.debug("startCallMonitoring Completed: ", message.messageName());
            }

            @Override
            public void failed(Throwable throwable, TServerClient client) {
                logger.error("startCallMonitoring failed: {}", throwable);
            }
        });
    }

    /**
     * Open.
     *
     * @throws InterruptedException the interrupted exception
     * @throws ProtocolException    the protocol exception
     */
    public void open() throws InterruptedException, ProtocolException {
        // These ADDP settings must exist before initializeStandby copies propertyConfiguration
        // into both endpoints. As a result, each endpoint gets ADDP with client and server
        // timeouts of 60 and full local tracing.
        propertyConfiguration = new PropertyConfiguration();
        propertyConfiguration.setUseAddp(true);
        propertyConfiguration.setAddpClientTimeout(60);
        propertyConfiguration.setAddpServerTimeout(60);
        propertyConfiguration.setAddpTraceMode(ClientADDPOptions.AddpTraceMode.Local);
        propertyConfiguration.setOption("addp-trace", "full");
        tServer = new TServerProtocol();

        tServer.addChannelListener(new ChannelListener() {
            @Override
            public void onChannelOpened(EventObject eventObject) {
                logger.debug("Channel opened");
            }

            public void onChannelClosed(ChannelClosedEvent channelClosedEvent) {
            }

            public void onChannelError(ChannelErrorEvent channelErrorEvent) {
            }

        });
        tServer.setCopyResponse(true);
        // The client password is applied only when the tenant-password switch is on. Name,
        // password and message handler are all set before the channel opens, so the first
        // connection uses them and every incoming event reaches eventListener.
        if (GenesysConfig.istServerIsUseTenantPassword()) {
            tServer.setClientPassword(GenesysConfig.gettServerTenantPassword());
        }
        tServer.setClientName(GenesysConfig.gettServerClientName());
        tServer.setMessageHandler(eventListener);
        initializeStandby(tServer);

        // The helper services are built after the standby open and all wrap the same tServer, so
        // they share one channel; RegistrationService also reuses this RequestService instance.
        // They are created even when the connect failed.
        agentIdService = new GetAgentIdService(tServer);

        userDataHelper = new UserDataHelper(configServerClient, agentIdService);
        tServerRequestFactory = new TServerRequestFactory(genesysConfig, configServerClient, agentIdService);
        requestService = new RequestService(tServer);
        registrationService = new RegistrationService(tServer, requestService);
    }

    /**
     * Request query server.
     *
     * @throws ProtocolException the protocol exception
     */
    public void requestQueryServer() throws ProtocolException {
        // The completed handler only logs the reply name and then sets status to ClientRegistered,
        // without inspecting the reply type. A failed send is logged and leaves status unchanged.
        RequestQueryServer req = RequestQueryServer.create();

        this.tServer.requestAsync(req, this, new CompletionHandler<Message, TServerClient>() {
            public void completed(Message message, TServerClient client) {
                logger.info("Completed request to Query: {}", message.messageName());
                client.status = Status.ClientRegistered;
            }

            @Override
            public void failed(Throwable throwable, TServerClient client) {
                logger.error("Failed to request to Query.", throwable);
            }
        });

    }

    /**
     * Builds an EventDNBackInService for the agent and DN, sends it synchronously and returns the
     * server's reply. The timestamp is in whole seconds with a zero second component: for example,
     * 7,250 ms of epoch time becomes 7.
     */
    public Message eventDnBack(String agentId, String dn) throws ProtocolException {
        EventDNBackInService evt = EventDNBackInService.create(
                TimeStamp.create((int) (System.currentTimeMillis() / 1000), 0));
        evt.setAgentID(agentId);

        evt.setThisDN(dn);
        return tServer.request(evt);
    }

    /**
     * Request distribute.
     *
     * @param dn the dn
     * @throws Throwable the throwable
     */
    public void requestDistribute(String dn) throws Throwable {

        // Distributes a user event to the DN itself, carrying
        // GSW_AGENT_REQ_TYPE=CampaignStatusRequest as user data. The reply is compared only with
        // the fixed message id 138, and any other id is logged as an error.
        String communicationDN = dn;

        CommonProperties userProps = CommonProperties.create();
        KeyValueCollection kv = new KeyValueCollection();
        kv.addString("GSW_AGENT_REQ_TYPE", "CampaignStatusRequest");
        userProps.setUserData(kv);
        userProps.setUserEvent(96);
        userProps.setThisDN(dn);


        RequestDistributeUserEvent userevt = RequestDistributeUserEvent.create(communicationDN, userProps);

        this.tServer.requestAsync(userevt, TServerClient.this, new CompletionHandler<Message, Object>() {
            public void completed(Message message, Object context) {
                logger.info("Request Distribute completed: {}", message.messageName());
                if (138 != message.messageId()) {
                    logger.error("Failed to request distribute: {}", message.messageName());
                }
            }

            public void failed(Throwable throwable, Object context) {
                logger.error("Failed to request distribute: {}", throwable);
            }
        });

    }

    /**
     * Request setinput mask.
     *
     * @throws ProtocolException the protocol exception
     */
    public void requestSetinputMask() throws ProtocolException {
        // Requests every event type by setting all bits of the mask. The call returns before the
        // server answers, and both outcomes are only logged.
        RequestSetInputMask req = RequestSetInputMask.create();
        EventMask em = new EventMask();
        em.setAll();
        req.setInputMask(em);

        this.tServer.requestAsync(req, TServerClient.this, new CompletionHandler<Message, TServerClient>() {
            public void completed(Message message, TServerClient client) {
                logger.info("Completed Request to Set input mask: {}", message.messageName());
            }

            @Override
            public void failed(Throwable throwable, TServerClient client) {
                logger.error("Failed to requestSetinputMask {}", throwable);
            }
        });

    }

    /**
     * Start transaction monitoring.
     *
     * @throws ProtocolException     the protocol exception
     * @throws IllegalStateException the illegal state exception
     */
    public void startTransactionMonitoring() throws ProtocolException, IllegalStateException {
        // Unlike most senders here, this one is synchronous and lets ProtocolException reach the
        // caller; the reply itself is discarded.
        RequestTransactionMonitoring req = RequestTransactionMonitoring.create(SubscriptionOperationType.Start);

        KeyValueCollection kvc = new KeyValueCollection();
        kvc.addString("iscc.transaction.state", "always");
        kvc.addString("iscc.is-link-creation.state", "always");
        kvc.addString("iscc.is-link-creation.is-link-id", "always");
        kvc.addString("iscc.call-operation.call-id", "always");

        // The four ISCC keys, each set to "always", are nested as a list under the single key
        // "notify" in the request extensions.
        KeyValueCollection list = new KeyValueCollection();
        list.addList("notify", kvc);
        req.setExtensions(list);
        tServer.request(req);
    }

    /**
     * Login async.
     *
     * @param dn      the dn
     * @param agentId the agent id
     */
    public void loginAsync(final String dn, String agentId) {

        // Logs in with an Unknown work mode and an empty queue and password. Status becomes
        // LoggedIn only for an EventAgentLogin reply. Any other reply, a failed completion or a
        // send exception is only logged, and nothing is thrown to the caller.
        RequestAgentLogin request = RequestAgentLogin.create(dn, AgentWorkMode.Unknown);
        request.setAgentID(agentId);
        request.setThisQueue("");
        request.setPassword("");
        try {

            this.tServer.requestAsync(request, TServerClient.this, new CompletionHandler<Message,
                    TServerClient>() {
                public void completed(Message message, TServerClient client) {
                    logger.info("Completed login request for: {}, Response: {}", dn, message.messageName());
                    if (EventAgentLogin.ID != message.messageId()) {
                        logger.error("Cannot login: " + message.messageId());
                    } else {
                        client.status = Status.LoggedIn;
                    }
                }

                public void failed(Throwable throwable, TServerClient client) {

                    logger.error("Failed to loginAsync {}", throwable);
                }
            });
        } catch (ChannelClosedOnSendException closedEx) {
            logger.error("Failed to loginAsync {}", closedEx);
        } catch (Throwable e) {
            logger.error("Failed to loginAsync {}", e);
        }

    }

    /**
     * Answer call async.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean answerCallAsync(String dn, String connIdString) {
        // As with the other methods that go through requestService, true only means the request
        // was handed off without a ProtocolException. The server's answer arrives later, so true
        // does not mean the call was answered.
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestAnswerCall request = RequestAnswerCall.create(dn, connectionId);
        try {
            requestService.executeAsyncRequest(request, dn, connIdString );
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to hangup call: ", e);
            return false;
        }
    }

    /**
     * Mute call.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean muteCall(String dn, String connIdString) {

        ConnectionId connectionId = new ConnectionId(connIdString);

        // Logs every CallState name with its integer code at debug level; this does not affect the
        // outcome.
        for (final CallState callState : CallState.values()) {
            logger.debug("callState "+callState.toString()+" "+callState.asInteger());
        }
        try {
            // The call state comes from a synchronous query, and requestQueryCall returns null on
            // any failure, which leads to the fallback branch. Only a call whose state equals
            // Conferenced gets a real mute; otherwise ifMuteHold decides between holding the call
            // and returning false.
            EventPartyInfo currentCall = requestQueryCall(dn, connIdString);

            if ((currentCall != null) && (currentCall.getCallState() != null) && (currentCall.getCallState() == CallState.Conferenced.asInteger())) {
                logger.debug("call in confernce mode, support mute/unmute");
                RequestSetMuteOn request = RequestSetMuteOn.create(dn, connectionId);
                requestService.executeAsyncRequest(request, dn, connIdString );
                return true;

            } else {
                if (ifMuteHold) {
                    logger.error("mute not supported, using hold instead");
                    return holdCallAsync(dn, connIdString);

                } else {
                    logger.error("mute/unmute not supported");
                    return false;
                }
            }
        } catch (ProtocolException e) {
            logger.error("Failed to muteCall call: ", e);
            return false;
        }
    }


    /**
     * Unmute call.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     *
     * Retrieve will take call off hold, and put call in talking state.
     *
     * @return true if the call was retrieved off hold, false otherwise
     */
    public boolean unmuteCall(String dn, String connIdString) {
        ConnectionId connectionId = new ConnectionId(connIdString);
        try {
            // Mirrors muteCall. Conferenced calls get SetMuteOff; other calls are retrieved from
            // hold when ifMuteHold is set, which undoes a mute that muteCall performed as a hold.
            EventPartyInfo currentCall = requestQueryCall(dn, connIdString);
            if ((currentCall != null) && (currentCall.getCallState() != null) && (currentCall.getCallState() == CallState.Conferenced.asInteger())) {
                logger.debug("Call is in Conference mode. Unmute is supported.");
                RequestSetMuteOff request = RequestSetMuteOff.create(dn, connectionId);
                requestService.executeAsyncRequest(request, dn, connIdString );
                return true;
            } else if (ifMuteHold) {
                logger.info("Unmute is not supported. Using call retrieve instead.");
                return retrieveCallAsync(dn, connIdString);
            } else {
                logger.error("Failed to unmute call. Reason: Unmute of calls is not supported. Dn: {}, ConnectionId: {}", dn, connIdString);
                return false;
            }
        } catch (ProtocolException e) {
            logger.error("Failed to unmute Call for dn: {}",dn, e);
            return false;
        }
    }

    /**
     * Hangup call complete call async.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean hangupCallCompleteCallAsync(String dn, String connIdString) {

        // Builds and sends the same release request as hangupCallAsync.
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestReleaseCall request = RequestReleaseCall.create(dn, connectionId);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to hangup call: ", e);
            return false;
        }
    }

    /**
     * Hangup call async.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean hangupCallAsync(String dn, String connIdString) {

        // Releases the DN's leg of the call. requestRouteCallAsync also calls this after routing.
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestReleaseCall request = RequestReleaseCall.create(dn, connectionId);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to hangup call: ", e);
            return false;
        }
    }


    /**
     * Initiate call async.
     *
     * @param dn      the dn
     * @param otherDn the other dn
     * @return true, if successful
     */
    public boolean initiateCallAsync(String dn, String otherDn) {

        // Uses the make-call type from configuration and no user data.
        return initiateCallAsync(dn, otherDn, genesysConfig.getMakeCallType(), null);

    }


    /**
     * Initiate call async.
     *
     * @param thisDn      the this dn
     * @param phoneToCall the other dn
     * @param uData the user data to use when initiating the call
     * @return true, if successful
     */
    public boolean initiateCallAsync(String thisDn, String phoneToCall, Map<String, Ccm.TypedValue> uData) {
        // Same as the two-argument form, but forwards the caller's typed user data to the request
        // factory.
        return initiateCallAsync(thisDn, phoneToCall, genesysConfig.getMakeCallType(), uData);
    }

    /**
     * Initiate a call, with an optional Call Type.
     *
     * @param dn      the initiating DN
     * @param otherDn the DN to dial
     * @param callType the type of the call to be made
     * @param uData the userdata for the genesys call
     * @return true if the call was initiated; false if not
     */
    private boolean initiateCallAsync( String dn, String otherDn, final MakeCallType callType, Map<String, Ccm.TypedValue> uData) {
        // The factory builds the request, including call type and any user data. The literal "n/a"
        // goes to requestService as the connection id because no call exists before dialing. A
        // ProtocolException on send yields false.
        final RequestMakeCall request = tServerRequestFactory.makeMakeCallRequest(dn, otherDn, callType, uData);

        try {
            requestService.executeAsyncRequest(request, dn, "n/a");
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to make call: ", e);
            return false;
        }
    }

    /**
     * Hold call async.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean holdCallAsync(String dn, String connIdString) {

        // Puts the DN's side of the call on hold. muteCall also calls this when ifMuteHold is set
        // and the call is not conferenced.
        ConnectionId connectionId = new ConnectionId(connIdString);

        RequestHoldCall request = RequestHoldCall.create(dn, connectionId);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to hold call: ", e);
            return false;
        }
    }

    /**
     * Sends a one-step mute transfer of the connection from dn to otherDn. Unlike
     * transferCallSync, it stores no consultation id.
     */
    public boolean muteTransferAsync(final String dn, final String connIdString, final String otherDn) {

        final ConnectionId connectionId = new ConnectionId(connIdString);
        final RequestMuteTransfer request = RequestMuteTransfer.create(dn, connectionId, otherDn);
        try {
            logger.debug("Mute Transferring call from: {}, to: {}", dn, otherDn);
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to muteTransfer: ", e);
            return false;
        }
    }

    /**
     * The factory builds the single-step transfer. Nothing goes into the transfer map, so
     * completeTransfer does not apply to calls moved this way.
     */
    public boolean blindTransferAsync(final String dn, final String connIdString, final String otherDn) {
        RequestSingleStepTransfer request = tServerRequestFactory.makeBlindTransferRequest(dn, connIdString, otherDn);
        try {
            logger.debug("Blind Transferring call from: {}, to: {}", dn, otherDn);
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to blindTransferAsync {} ", e);
            return false;
        }
    }

    /**
     * Routes the call directly to otherDn, then at once sends a release for the same DN and
     * connection, and returns the release's hand-off result. Neither request waits for a reply, so
     * a route failure reported later does not stop the release.
     */
    public boolean requestRouteCallAsync(final String dn, final String connIdString, final String otherDn) {

        final ConnectionId connectionId = new ConnectionId(connIdString);
        final RequestRouteCall request = RequestRouteCall.create(dn, connectionId, otherDn, RouteType.Direct);

        try {
            logger.debug("Blind Transferring call from: {}, to: {}", dn, otherDn);
            requestService.executeAsyncRequest(request, dn, connIdString);
            return hangupCallAsync(dn, connIdString);
        } catch (ProtocolException e) {
            logger.error("Failed to requestRouteCallAsync {} ", e);
            return false;
        }
    }

    /**
     * Joins the two connections into a conference with MergeType.ForConference. Only the first
     * connection id is passed to requestService.
     */
    public boolean mergeCallsAsync(final String dn, final String connIdString, final String otherConnIdString) {

        final ConnectionId connectionId = new ConnectionId(connIdString);
        final ConnectionId otherConnectionId = new ConnectionId(otherConnIdString);
        final RequestMergeCalls request = RequestMergeCalls.create(dn, connectionId, otherConnectionId, MergeType.ForConference);

        try {
            logger.debug("Merge Calls CallID 1: {}, CallID 2: {}, Requesting DN: {}", connectionId, otherConnectionId, dn);
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to mergeCallsAsync {} ", e);
            return false;
        }
    }

    /**
     * Adds otherDn to the call in one step, with no consultation call. The argument order is dn,
     * otherDn, connIdString, unlike the transfer methods.
     */
    public boolean singleStepConference(String dn, String otherDn, String connIdString) {
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestSingleStepConference request = RequestSingleStepConference.create(dn, connectionId, otherDn);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to conference call: ", e);
            return false;
        }
    }

    /**
     * Starts a two-step conference. It is sent synchronously so the consultation ConnID can be
     * read from the reply and stored under "connId,dn" in both maps, which lets completeConference
     * or completeTransfer finish it. Only ProtocolException returns false.
     */
    public boolean conference(String dn, String otherDn, String connIdString) {

        RequestInitiateConference request = tServerRequestFactory.makeConferenceRequest(dn, connIdString, otherDn);
        try {
            logger.trace("conference sending request");
            logger.info("Conference request: {}", request.toString());
            Message response = tServer.request(request);
            logger.trace("conference response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("conference response: {}", event);
            String tConnID = event.getAttrValue("ConnID").toString();
            conferingConnIDMaping.put(connIdString + "," + dn, tConnID);
            logger.info("conferingConnIDMaping: {}", conferingConnIDMaping);
            logger.info("also adding to transfering map", event);
            transferingConnIDMaping.put(connIdString + "," + dn, tConnID);
            logger.info("transferingConnIDMaping: {}", transferingConnIDMaping);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to conference call: ", e);
        }
        return false;
    }

    public boolean completeConference(String dn, String connIdString, String otherDn) {
        ConnectionId connectionId = new ConnectionId(connIdString);
        // The consultation id is read from conferingConnIDMaping under "connId,dn", so conference
        // must have run earlier for the same call and DN. The entry is kept after use.
        ConnectionId confConnectionId = new ConnectionId(conferingConnIDMaping.get(connIdString + "," + dn));
        RequestCompleteConference request = RequestCompleteConference.create(dn, connectionId, confConnectionId);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to complete conference call: ", e);
            return false;
        }
    }

    /**
     * Retrieve call async.
     *
     * @param dn           the dn
     * @param connIdString the conn id string
     * @return true, if successful
     */
    public boolean retrieveCallAsync(final String dn, String connIdString) {

        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestRetrieveCall request = RequestRetrieveCall.create(dn, connectionId);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to retrieve call for dn: {}, Connection Id: {}", dn, connIdString, e);
            return false;
        }

    }

    /**
     * Dial voice mail number.
     *
     * @param thisDN    the dn
     * @param agentID   the agent id
     * @param voiceMail the voice mail number; looked up from configuration when empty
     */

    public void callVoiceMail(String thisDN, String agentID, String voiceMail) {
        // Picks the number in this order: the given voiceMail; else the agent's
        // voicemail.access-number option, with the configured default; else the same option looked
        // up through the agent on thisDN. Any exception is logged and no call is made, and the
        // dial result is ignored.
        logger.debug("requestVoiceMailInfo enter with thisDN {}  agentID {} voiceMail {}", thisDN, agentID, voiceMail );

        try {
            String otherDN = voiceMail;
            if (!StringUtils.isEmpty(voiceMail) ) {
                otherDN = voiceMail;
            } else if (!StringUtils.isEmpty(agentID)) {
                otherDN = configServerClient.getInteractionWorkspaceOptionForAgentID(agentID, "voicemail.access-number", genesysConfig.getDefaultVoiceMailAccessNumber());
            } else {
                otherDN = configServerClient.getInteractionWorkspaceOptionForAgentID(configServerClient.getAgentInfo(agentIdService.getAgentID(thisDN)).getUsername(), "voicemail.access-number", genesysConfig.getDefaultVoiceMailAccessNumber());
            }

            initiateCallAsync(thisDN, otherDN);
        } catch (Exception e) {
            logger.error("callVoiceMail failed ", e);
        }

        logger.debug("callVoiceMail exit");
    }

    /**
     * Sends dtmf
     *
     * @param dn     The dn that is in an active call
     * @param connIdString The id of the active call to send dtmf to
     * @param dtmf   The character of the dtmf
     * @return true if command was successful
     */
    public boolean sendDTMF(String dn, String connIdString, String dtmf) {
        logger.info("sendDTMF enter with dn {} connIdString {} dtmf{}", dn, connIdString, dtmf);

        // The digits are set on the request before sending. The returned value reflects only the
        // hand-off, not delivery of the tones.
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestSendDtmf request = RequestSendDtmf.create(dn, connectionId);

        try {
            request.setDtmfDigits(dtmf);
            requestService.executeAsyncRequest(request, dn, connIdString);
            logger.debug("sendDTMF exit success");
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to hold call: ", e);
            logger.warn("sendDTMF exit failed");
            return false;
        }
    }

    /**
     * Starts a two-step transfer, with the configuration server's transfer type for otherDn
     * choosing the destination. For SKILL, AGENTGROUP and AGENT, user data is filled and the
     * request targets a route point resolved from the DN's agent id and
     * GenesysConfig.getRoutePoint. Any other type dials otherDn directly with empty user data.
     */
    public boolean transferCallSync(final String dn, String connIdString, String otherDn) {
        logger.trace("transferCallAsync entered");
        ConnectionId connectionId = new ConnectionId(connIdString);
        RequestInitiateTransfer request = null;

        KeyValueCollection userData = new KeyValueCollection();
        ConfigServerClient.TransferType transferType = configServerClient.getTransferType(otherDn);
        if (transferType == ConfigServerClient.TransferType.SKILL) {
            userDataHelper.setTransferUserData(dn, userData, transferType, otherDn);

            request = RequestInitiateTransfer.create(dn, connectionId, configServerClient.getRoutPoint(agentIdService.getAgentID(dn), GenesysConfig.getRoutePoint(transferType, otherDn)));
        } else if (transferType == ConfigServerClient.TransferType.AGENTGROUP) {
            userDataHelper.setTransferUserData(dn, userData, transferType, otherDn);
            request = RequestInitiateTransfer.create(dn, connectionId, configServerClient.getRoutPoint(agentIdService.getAgentID(dn), GenesysConfig.getRoutePoint(transferType, otherDn)));
        } else if (transferType == ConfigServerClient.TransferType.AGENT) {
            userDataHelper.setTransferUserData(dn, userData, transferType, otherDn);
            request = RequestInitiateTransfer.create(dn, connectionId, configServerClient.getRoutPoint(agentIdService.getAgentID(dn), GenesysConfig.getRoutePoint(transferType, otherDn)));
        } else {
            request = RequestInitiateTransfer.create(dn, connectionId, otherDn);
        }

        request.setUserData(userData);

        try {
            logger.trace("transferCallSync sending request");
            // Sent synchronously so the consultation ConnID in the reply can be saved for
            // completeTransfer. For example, call 00A1 on DN 5001 maps key "00A1,5001" to the new
            // connection id.
            Message response = tServer.request(request);
            logger.trace("transferCallSync response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("RequestInitiateTransfer response: {}", event);
            String tConnID = event.getAttrValue("ConnID").toString();
            transferingConnIDMaping.put(connIdString + "," + dn, tConnID);
            logger.info("transferingConnIDMaping: {}", transferingConnIDMaping);

            return true;

        } catch (ProtocolException e) {
            logger.error("Failed to transferCallSync {} ", e);
            return false;
        }
    }

    public boolean completeTransfer(String dn, String connIdString, String otherDn) {
        ConnectionId connectionId = new ConnectionId(connIdString);
        logger.info("getting " + connIdString + "," + otherDn + " from transferingConnIDMaping");
        logger.info("transferingConnIDMaping: {}", transferingConnIDMaping);
        logger.info("transferingConnIDMaping returnning" + transferingConnIDMaping.get(connIdString + "," + dn));
        // The lookup key is built from connIdString and dn, the same form written by
        // transferCallSync and conference. The map entry is not removed after completion.
        ConnectionId transferConnID = new ConnectionId(transferingConnIDMaping.get(connIdString + "," + dn));
        RequestCompleteTransfer request = RequestCompleteTransfer.create(dn, connectionId, transferConnID);

        try {
            requestService.executeAsyncRequest(request, dn, connIdString);
            return true;
        } catch (ProtocolException e) {
            logger.error("Failed to completeTransfer {} ", e);
            return false;
        }
    }

    /**
     * Ready async.
     *
     * @param dn the dn
     */
    public void readyAsync(final String dn) {
        // Requests Ready in AutoIn mode. A reply other than EventAgentReady is written to standard
        // error rather than the logger, and status is never changed here.
        RequestAgentReady request = RequestAgentReady.create(dn, AgentWorkMode.AutoIn);
        try {

            this.tServer.requestAsync(request, TServerClient.this, new CompletionHandler<Message,
                    TServerClient>() {
                public void completed(Message message, TServerClient client) {
                    logger.debug("Completed: " + message.messageName());
                    if (EventAgentReady.ID != message.messageId()) {
                        System.err.println("Cannot login: " + message.messageId());
                    }
                }

                public void failed(Throwable throwable, TServerClient client) {

                    logger.error("Failed to readyAsync {}", throwable);
                }
            });
        } catch (ChannelClosedOnSendException closedEx) {
            logger.error("Failed to readyAsync {}", closedEx);
        } catch (Throwable e) {
            logger.error("Failed to readyAsync {}", e);
        }

    }

    public void setAgentLogout(String extension) throws TccException {
        RequestAgentLogout request = RequestAgentLogout.create(extension);

        try {
            // The registration service first subscribes the extension if it has not done so yet. A
            // ProtocolException there or in the logout itself becomes a TccException with
            // AGENT_LOGOUT_FAILED.
            registrationService.subscribeIfNotDone(extension);
            logger.trace("setAgentLogout sending request");
            Message response = tServer.request(request);
            logger.trace("setAgentLogout response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("setAgentLogout response: {}", event);
            // Success is judged by the reply's message name. Any other reply, including
            // EventError, throws AGENT_LOGOUT_FAILED with the reply in the text.
            if (!response.messageName().equals("EventAgentLogout")) {
                throw new TccException(String.format("Agent logout failed %s ", event), TccException.ErrorCode.AGENT_LOGOUT_FAILED);
            }
        } catch (ProtocolException e) {
            throw new TccException(String.format("Failed to setAgentLogout %s ", e.getMessage()), TccException.ErrorCode.AGENT_LOGOUT_FAILED);
        }
    }

    /**
     * Sets the agent login.
     *
     * @param extension the dn
     * @param password
     * @param agentId
     */
    public void setAgentLogin(String extension, String password, String agentId) throws TccException {
        // Synchronous login. The password is set only when not null, so null and an empty string
        // are sent differently. Any exception during the send becomes AGENT_LOGIN_FAILED.
        RequestAgentLogin request = RequestAgentLogin.create(extension, AgentWorkMode.Unknown);
        request.setAgentID(agentId);
        if (password != null) {
            request.setPassword(password);
        }
        Message response;
        try {
            logger.trace("RequestAgentLogin sending request {}", request);
            response = tServer.request(request);
            logger.trace("RequestAgentLogin response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("RequestAgentLogin response: {}", event);
        } catch (Exception e) {
            throw new TccException(String.format("Failed to RequestAgentLogin %s ", e.getMessage()), TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
        // A reply with a null name counts as success. For EventError, two exact server texts map
        // to more specific codes: active at another console gives AGENT_ID_IN_USE and already
        // logged in gives EXTENSION_IN_USE. Any other non-login reply ends in AGENT_LOGIN_FAILED.
        if (response.messageName() != null && !response.messageName().equals("EventAgentLogin")) {
            if (response.messageName().equals("EventError")) {
                EventError eventError = (EventError) response;
                if (eventError.getErrorMessage().equals("Sign-in number is already active at another console")) {
                    throw new TccException(String.format("Agent login failed %s ", response), TccException.ErrorCode.AGENT_ID_IN_USE);
                } else if (eventError.getErrorMessage().equals("Agent is already logged in")) {
                    throw new TccException(String.format("Agent login failed %s ", response), TccException.ErrorCode.EXTENSION_IN_USE);
                }
            }
            throw new TccException(String.format("Agent login failed %s ", response), TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }

    public void setAgentAfterCallWorkStatus(String username) {
        RequestAgentNotReady request = null;
        // Clears DND first, then sets NotReady in AfterCallWork mode, passing the username
        // argument as the DN of both requests. Failures are only logged.
        request = RequestAgentNotReady.create(username, AgentWorkMode.AfterCallWork);
        try {
            setAgentStatusDoNotDisturbOff(username, null);
            logger.trace("setAgentAfterCallWorkStatus sending request");
            Message response = tServer.request(request);
            logger.trace("setAgentAfterCallWorkStatus response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("setAgentAfterCallWorkStatus response: {}", event);
        } catch (ProtocolException e) {
            logger.error("Failed to setAgentAfterCallWorkStatus {} ", e);
        }
    }

    public void setAgentStatusDoNotDisturbON(String username, KeyValuePair reason) {
        RequestSetDNDOn request = null;
        // A non-null reason is sent as a one-pair reason collection; with null, no reasons are
        // attached. The send is synchronous and the reply is only logged.
        request = RequestSetDNDOn.create(username);

        if (reason != null) {
            KeyValueCollection reasons = new KeyValueCollection();
            reasons.add(reason);
            request.setReasons(reasons);
        }

        try {
            logger.trace("setAgentStatusDoNotDisturbON sending request");
            Message response = tServer.request(request);
            logger.trace("setAgentStatusDoNotDisturbON response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("setAgentStatusDoNotDisturbON response: {}", event);
        } catch (ProtocolException e) {
            logger.error("Failed to setAgentStatusDoNotDisturbON {} ", e);
        }
    }

    public void setAgentStatusDoNotDisturbOff(String dn, KeyValuePair reason) {
        RequestSetDNDOff request = null;
        // setAgentStatus and setAgentAfterCallWorkStatus call this with a null reason before each
        // status change.
        request = RequestSetDNDOff.create(dn);
        if (reason != null) {
            KeyValueCollection reasons = new KeyValueCollection();
            reasons.add(reason);
            request.setReasons(reasons);
        }
        try {
            logger.trace("setAgentStatusDoNotDisturbOff sending request");
            Message response = tServer.request(request);
            logger.trace("setAgentStatusDoNotDisturbOff response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("setAgentStatusDoNotDisturbOff response: {}", event);
        } catch (ProtocolException e) {
            logger.error("Failed to setAgentStatusDoNotDisturbOff {} ", e);
        }
    }

    public boolean isAgentInDND(String username) {
        // True only when the status from getAgentStatus equals, ignoring case, the "Do Not
        // Disturb" label that parseAgentStatus produces. A null status counts as not in DND, and
        // the username is passed on as the DN argument.
        boolean inDND = false;
        StatusReasonCodePair agentStatus = getAgentStatus(username);
        if (agentStatus != null && "Do Not Disturb".equalsIgnoreCase(agentStatus.getStatus())) {
            inDND = true;
        }

        logger.debug("isAgentInDND username {}, isInDND {}", username, inDND);
        return inDND;
    }


    public void setAgentStatusNotReady(String username, KeyValuePair reason) {
        RequestAgentNotReady request = null;
        // Reasons are attached only for a non-null reason; unlike setAgentStatusReady, a null
        // reason leaves the reasons field unset.
        request = RequestAgentNotReady.create(username, AgentWorkMode.Unknown);
        if (reason != null) {
            KeyValueCollection reasons = new KeyValueCollection();
            reasons.add(reason);
            request.setReasons(reasons);
        }
        setAgentStatus(username, reason, request);
    }

    /**
     * Set Agent Status
     *
     * @param dn     the dn to set the agent status
     * @param reason the reason for the status change, may be null
     */
    public void setAgentStatusReady(String dn, KeyValuePair reason) {
        // The reasons collection is always set, and is empty when reason is null. The DN is set
        // after creation rather than passed to create.
        RequestAgentReady request = RequestAgentReady.create();
        request.setThisDN(dn);
        KeyValueCollection reasons = new KeyValueCollection();
        if (reason != null) {
            reasons.add(reason);
        }
        request.setReasons(reasons);
        setAgentStatus(dn, reason, request);
    }

    private void setAgentStatus(String dn, KeyValuePair reason, Message request) {
        String requestClassName = "";
        try {
            // DND is switched off and awaited before the main request, even if that request then
            // fails. While the dnd flag stays 1, parseAgentStatus reports "Do Not Disturb" in
            // place of Ready, AfterCallWork or NotReady.
            setAgentStatusDoNotDisturbOff(dn, null);
            String reasonKey = "";
            String reasonValue = "";
            if (reason != null) {
                reasonKey = reason.getStringKey();
                reasonValue = reason.getStringValue();
            }
            // The class name is used only in logs. A ProtocolException is logged and not rethrown,
            // so callers cannot tell success from failure.
            requestClassName = request.getClass().toString();
            logger.debug("{}} sending request with reason: key: {}, value: {}", requestClassName, reasonKey, reasonValue);
            Message response = tServer.request(request);
            logger.debug("{} response received", requestClassName);
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("{} response: {}", requestClassName, event);
        } catch (ProtocolException e) {
            String errorMessage = MessageFormat.format("Failed to {0}, exception: {1} ", requestClassName, e);
            logger.error(errorMessage);
        }
    }

    /**
     * Request agent status.
     *
     * @param dn the dn
     */
    public void requestAgentStatusAsync(String dn) {
        logger.trace("requestAgentStatusAsync entered with {} ", dn);
        // Queries the DN status without waiting; this method returns nothing from the reply.
        RequestQueryAddress request = RequestQueryAddress.create(dn, AddressType.AgentID,
                AddressInfoType.DNStatus);

        try {
            requestService.executeAsyncRequest(request, dn, "n/a");
        } catch (ProtocolException e) {
            logger.error("requestAgentStatusAync failed ", e);
        }

    }

    public StatusReasonCodePair getAgentStatusByUserName(String username) throws TccException {
        // Lookups run in this order: cached status by agent, then the DN from the configuration
        // server, then getAgentStatus for that DN, which may still return null. Only a missing DN
        // throws, with AGENT_DOES_NOT_EXIST.
        StatusReasonCodePair psStatus = mappingHolder.getStatusByAgent(username);
        if (psStatus != null) {
            return psStatus;
        }

        String dn = configServerClient.getDnByUserName(username);
        if (dn == null) {
            String message = String.format("User %s does not have a DN", username );
            logger.error(message);
            throw new TccException(message, TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
        }

        return getAgentStatus(dn);
    }

    /**
     * Gets the agent status.
     *
     * @param dn the dn
     * @return the agent status
     */
    public StatusReasonCodePair getAgentStatus(String dn) {

        // The cache is keyed by the DN's place id, not by the DN itself. On a miss, a synchronous
        // DN-status query is sent and its reply parsed. Null is returned when the reply is not
        // EventAddressInfo or the send fails.
        StatusReasonCodePair psStatus = mappingHolder.getStatusByExtension(configServerClient.getPlaceIdByDn(dn));
        if (psStatus != null) {
            return psStatus;
        }

        RequestQueryAddress request = RequestQueryAddress.create(dn, AddressType.AgentID,
                AddressInfoType.DNStatus);
        try {
            logger.trace("getAgentStatus sending request {}", dn);
            Message response = tServer.request(request);
            logger.trace("getAgentStatus response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("getAgentStatus response: {}", event);
            if (event.getMessage() instanceof EventAddressInfo) {
                EventAddressInfo adressInfo = (EventAddressInfo) event.getMessage();
                return parseAgentStatus(adressInfo).getStatusReasonCodePair();

            } else {
                String.format("User %s error gettint status {}", event);
            }
        } catch (ProtocolException e) {
            logger.error("Failed to getAgentStatus {} ", e);
        }

        return null;
    }

    public AgentStatus getAgentIdAndStatus(String dn) {


        // Always queries the server and skips the cache. Returns the full AgentStatus including
        // the agent id, or null for any other reply or a ProtocolException.
        RequestQueryAddress request = RequestQueryAddress.create(dn, AddressType.AgentID,
                AddressInfoType.DNStatus);
        try {
            logger.trace("getAgentStatus sending request {}", dn);
            Message response = tServer.request(request);
            logger.trace("getAgentStatus response received");
            GenesysEvent event = new GenesysEvent(response);
            logger.debug("getAgentStatus response: {}", event);
            if (event.getMessage() instanceof EventAddressInfo) {
                EventAddressInfo adressInfo = (EventAddressInfo) event.getMessage();
                return parseAgentStatus(adressInfo);

            } else {
                logger.warn("Status for extension {} not received", dn);
            }
        } catch (ProtocolException e) {
            logger.error("Failed to getAgentStatus", e);
        }

        return null;
    }


    /**
     * Parses the agent status.
     *
     * @param adressInfo the adress info
     */
    public AgentStatus parseAgentStatus(EventAddressInfo adressInfo) {
        // Maps the AgentStatus extension: 0 gives Logout, 2 Ready, 4 AfterCallWork, any other
        // value NotReady. For every case except 0, a dnd extension of 1 replaces the label with
        // "Do Not Disturb". Without the AgentStatus extension, the result stays NotReady with an
        // empty reason.
        String reason = "";
        // default is not ready
        String agentStatus = "NotReady";
        if (adressInfo.getExtensions() != null && adressInfo.getExtensions().getPair("AgentStatus") != null) {
            logger.trace("parseAgentStatus status: {}", adressInfo.getExtensions().getPair("AgentStatus").getIntValue());
            // Example: AgentStatus 4 with dnd 1 yields ("Do Not Disturb", ""). AgentStatus 3 with
            // dnd 0 falls into the default branch and may gain a reason.
            switch (adressInfo.getExtensions().getPair("AgentStatus").getIntValue()) {
                case 0:
                    agentStatus = "Logout";
                    break;
                case 2:
                    agentStatus = "Ready";
                    if ((adressInfo.getExtensions().getPair("dnd") != null) && adressInfo.getExtensions().getPair("dnd").getIntValue() == 1) {
                        agentStatus = "Do Not Disturb";
                    }
                    break;
                case 4:
                    agentStatus = "AfterCallWork";
                    if ((adressInfo.getExtensions().getPair("dnd") != null) && adressInfo.getExtensions().getPair("dnd").getIntValue() == 1) {
                        agentStatus = "Do Not Disturb";
                    }
                    break;
                default:
                    agentStatus = "NotReady";
                    if ((adressInfo.getExtensions().getPair("dnd") != null) && adressInfo.getExtensions().getPair("dnd").getIntValue() == 1) {
                        agentStatus = "Do Not Disturb";
                    }

                    //add in reason
                    try {
                        // Only the default branch resolves a reason. Each reason pair's value is
                        // looked up as a NotReady action code name, and the loop stops at the
                        // first non-empty name. For example, values resolving to "" and then
                        // "Break" give the reason "Break".
                        if (adressInfo.getReasons() != null && adressInfo.getReasons().size() > 0) {
                            Iterator it = adressInfo.getReasons().iterator();
                            while (it.hasNext()) {
                                KeyValuePair pair = (KeyValuePair) it.next();

                                String reasonCode = pair.getStringValue();
                                reason = configServerClient.getActionCodeNameFromCode(reasonCode, CfgActionCodeType.CFGNotReady);
                                logger.info("retrieve reasoncode from KeyValuePair {}",pair);
                                if (!StringUtils.isEmpty(reason)){
                                    break;
                                } else {
                                    logger.warn("failed to find reasoncode from KeyValuePair {}",pair);
                                }
                            }

                            //if no reason code was resolved and ifIgnoreUnknownReasonCode is not set then return the first key
                            if (reason==null && !ifIgnoreUnknownReasonCode) {
                                // Reached only when the last lookup returned null and
                                // ifIgnoreUnknownReasonCode is false. The first pair's key, not
                                // its value, becomes the reason.
                                reason = ((KeyValuePair) adressInfo.getReasons().iterator().next()).getStringKey();
                                logger.warn("using unknown reason {}"+reason);
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while resolving reasons is logged, and the status label
                        // already computed is still returned.
                        logger.error("failed to retrieve status reason");
                    }
                    break;
            }
        } else {
            logger.error("Failed to Parse Agent Status. Reason: AddressInfo is not valid. {}", adressInfo);
        }

        logger.info("parseAgentStatus status: returning {}", agentStatus);
        // The agent id is taken from the event even when the AgentStatus extension was missing.
        return new AgentStatus(adressInfo.getAgentID(), new StatusReasonCodePair(agentStatus, reason));
    }

    public EventPartyInfo requestQueryCall(String dn, String connID) {
        logger.debug("requestQueryCall dn " + dn + "\t connID " + connID);
        // Synchronous status query for one connection. It returns the EventPartyInfo reply, or
        // null for a null reply, any other reply type or any exception, so callers must handle
        // null.
        ConnectionId connectionId = new ConnectionId(connID);

        RequestQueryCall request = RequestQueryCall.create(dn, connectionId, CallInfoType.StatusQuery);

        logger.info("RequestQueryCall sending request");

        try {

            Message response = tServer.request(request);

            logger.debug("RequestQueryCall response received");
            logger.info("requestQueryCall response: {}", response);

            if (response != null) {
                if (response instanceof EventPartyInfo) {
                    EventPartyInfo callInfo = ((EventPartyInfo) response);
                    logger.info("requestQueryCall EventPartyInfo: {}", callInfo);
                    return callInfo;

                }
            }
        } catch (Exception e) {
            logger.error("Failed to retrieve call ", e);
        }

        return null;
    }

    public ConfigServerClient getConfigServerClient() {
        return configServerClient;
    }

    public boolean isIfMuteHold() {
        return ifMuteHold;
    }

    public void setIfMuteHold(boolean ifMuteHold) {
        this.ifMuteHold = ifMuteHold;
    }

    public boolean isOpen() {
        // Reads the WarmStandby state. ws is created in open(), so this must not be called before
        // open().
        return this.ws.isOpened();
    }

    public String getTServerStatus() {
        // Both status strings are produced by StatusUtil from the protocol channel and the standby
        // object respectively.
        return StatusUtil.getChannelStatus(tServer);
    }

    public String getWSStatus() {
        return StatusUtil.getWSStatus(ws);
    }

    public boolean closeChannel() {
        // Closes through WarmStandby rather than the protocol directly, and returns false only
        // when close throws.
        logger.info("TServer Channel request to close");
        try {
            ws.close();
        } catch (Exception e) {
            logger.error("TServer Channel failed to close, reason: ", e);
            return false;
        }
        logger.info("TServer Channel closed");
        return true;
    }

    public boolean isHuntGroupCall(GenesysEvent gEvent) {
        // Checks the ThisQueue of ringing, dialing, established and released events by asking the
        // configuration server whether that queue is a hunt call. Any other event type, or an
        // empty queue, gives false.
        logger.debug("isHuntGroupCall enter with {}", gEvent);
        boolean isHuntGroupCall = false;
        if (gEvent.getMessage() instanceof EventRinging) {
            EventRinging evnt = (EventRinging) gEvent.getMessage();
            if (!StringUtils.isEmpty(evnt.getThisQueue())) {
                isHuntGroupCall = configServerClient.isHuntCall(evnt.getThisQueue());
            }
        } else if (gEvent.getMessage() instanceof EventDialing) {
            EventDialing evnt = (EventDialing) gEvent.getMessage();
            if (!StringUtils.isEmpty(evnt.getThisQueue())) {
                isHuntGroupCall = configServerClient.isHuntCall(evnt.getThisQueue());
            }
        } else if (gEvent.getMessage() instanceof EventEstablished) {
            EventEstablished evnt = (EventEstablished) gEvent.getMessage();
            if (!StringUtils.isEmpty(evnt.getThisQueue())) {
                isHuntGroupCall = configServerClient.isHuntCall(evnt.getThisQueue());
            }
        } else if (gEvent.getMessage() instanceof EventReleased) {
            EventReleased evnt = (EventReleased) gEvent.getMessage();
            if (!StringUtils.isEmpty(evnt.getThisQueue())) {
                isHuntGroupCall = configServerClient.isHuntCall(evnt.getThisQueue());
            }
        }

        logger.debug("isHuntGroupCall exit with{}", isHuntGroupCall);
        return isHuntGroupCall;
    }

    public void distributeUserEvent(String thisDN, String connectionId, KeyValueCollection kv) {
        logger.debug("distributeUserEvent enter with thisDN {} connectionID {} data{}", thisDN, connectionId, kv);
        // Unlike the campaign requests, the user data here is the caller's collection and the
        // connection id is set; the communication DN is also set to thisDN. Failures are only
        // logged.
        CommonProperties userProps = CommonProperties.create();
        userProps.setUserData(kv);
        userProps.setThisDN(thisDN);
        userProps.setUserEvent(96);
        userProps.setConnID(new ConnectionId(connectionId));
        RequestDistributeUserEvent userevt = RequestDistributeUserEvent.create(thisDN, userProps);
        userevt.setCommunicationDN(thisDN);
        try {
            requestService.executeAsyncRequest(userevt, thisDN, connectionId);
        } catch (ProtocolException e) {
            logger.error("RequestDistributeUserEvent failed ", e);
        }

        logger.debug("distributeUserEvent exit");
    }

    public void setUserData(String thisDN, String connectionId, Map<Object, Object> data) {
        logger.debug("setUserData enter with thisDN {} connectionID {} data{}", thisDN, connectionId, data);

        // Keys are converted with toString and values added as objects, so a null key throws
        // NullPointerException. An empty map still sends an update with an empty collection.
        ConnectionId connID = new ConnectionId(connectionId);
        KeyValueCollection userData = new KeyValueCollection();
        for (Map.Entry<Object, Object> i : data.entrySet()) {
            userData.addObject(i.getKey().toString(), i.getValue());
        }
        RequestUpdateUserData request = RequestUpdateUserData.create(thisDN, connID, userData);

        try {
            requestService.executeAsyncRequest(request, thisDN, connectionId);
        } catch (ProtocolException e) {
            logger.error("setUserData failed ", e);
        }

        logger.debug("setUserData exit");

    }

    public void setRecordingStatus(String thisDN, String connectionId, String action) {
        logger.debug("setRecordingStatus enter with thisDN {} connectionID {} action{}", thisDN, connectionId, action);
        ConnectionId connID = new ConnectionId(connectionId);

        // The action is lowercased so matching ignores case, and a null action throws
        // NullPointerException here. An unknown action is logged and nothing is sent.
        action = action.toLowerCase();
        RequestPrivateService request = null;
        // private service ids for start, stop, pause and resume recording
        switch (action) {
            case "start":
                request = RequestPrivateService.create(Integer.valueOf(3013), thisDN);
                break;
            case "stop":
                request = RequestPrivateService.create(Integer.valueOf(3014), thisDN);
                break;
            case "pause":
                request = RequestPrivateService.create(Integer.valueOf(3015), thisDN);
                break;
            case "resume":
                request = RequestPrivateService.create(Integer.valueOf(3016), thisDN);
                break;
            default:
                logger.error("setRecordingStatus unknown action{}", action);
                return;
        }

        request.setConnID(connID);
        try {
            requestService.executeAsyncRequest(request, thisDN, connectionId);
        } catch (ProtocolException e) {
            logger.error("setRecordingStatus failed ", e);
        }
        logger.debug("setRecordingStatus exit");
    }

    public String getActionCodeNameFromCode(String code, CfgActionCodeType type) {
        return configServerClient.getActionCodeNameFromCode(code, type);
    }

    public String getUserNameFromSipLogin(String loginID) {
        // Chooses the returned field by GenesysConfig.getAgentIDType: "1" gives username, "2"
        // employee id, "3" external id, and anything else gives username with an error log. When
        // the configuration server has no agent for loginID, loginID is returned unchanged.
        GenesysAgent agentinfo = configServerClient.getAgentInfo(loginID);
        String agentID = loginID;
        if (agentinfo != null) {
            if (GenesysConfig.getAgentIDType().equals("1")) {
                agentID = agentinfo.getUsername();
            } else if (GenesysConfig.getAgentIDType().equals("2")) {
                agentID = agentinfo.getEmployeeID();
            } else if (GenesysConfig.getAgentIDType().equals("3")) {
                agentID = agentinfo.getExternalID();
            } else {
                logger.error("unknown agentIDType setting {} default to username", GenesysConfig.getAgentIDType());
                agentID = agentinfo.getUsername();
            }
        }
        logger.debug("getAgentID {} returning {}", loginID, agentID);
        return agentID;
    }

    public GenesysAgent getAgentInfo(String agentID) {
        return configServerClient.getAgentInfo(agentID);
    }


    public void checkAndRaiseCampaignStatus(String dn, String sipLoginID) {
        // Acts only when outbound use is enabled in configuration and an outbound client has been
        // set.
        if (genesysConfig.isIfUseOutboundServer() &&  outboundClient != null) {
            outboundClient.sendActiveCampaignStatus(dn, sipLoginID);
        }
    }

    public void setOutboundClient(OutboundServerClient outboundClient) {
        this.outboundClient = outboundClient;
    }

    public ResourceChangeEvent getCampaignEvent(String eventName, String campaignName, String campaignMode, String campaignGroupName, String thisDN, String applicationName) {
        ResourceChangeEvent event = null;
        // Returns null when no outbound client is set. Otherwise the DN is resolved to an agent
        // id, then to the configured agent name, before delegating.
        if (outboundClient != null) {
            event = outboundClient.getCampaignEvent(eventName, campaignName, campaignMode, campaignGroupName, thisDN, getUserNameFromSipLogin(agentIdService.getAgentID(thisDN)), applicationName);
        } else {
            logger.warn("outboundClient is null, ignore event {}, campaignName {}", eventName, campaignName);
        }
        return event;
    }

    public ResourceChangeEvent getPreviewEvent(EventUserEvent eventUserEvent) {
        // Precondition: setOutboundClient must have been called, since outboundClient is used
        // directly.
        return outboundClient.getPreviewEvent(eventUserEvent, getUserNameFromSipLogin(agentIdService.getAgentID(eventUserEvent.getThisDN())));
    }

    public void requestPreviewRecord(String campaignName, String dn) {
        logger.debug("requestPreviewRecord enter with campaignName {} dn {} ", campaignName, dn);
        // The application id is looked up per campaign from the outbound client. It is sent with
        // the campaign name as user data of a user event distributed to the DN, asynchronously,
        // and failures are only logged.
        String applicationID = outboundClient.getCampaignApplicationID(campaignName);
        logger.debug("requestPreviewRecord applicationID {}", applicationID);

        CommonProperties userProps = CommonProperties.create();
        KeyValueCollection kv = new KeyValueCollection();
        kv.addString("GSW_AGENT_REQ_TYPE", "PreviewRecordRequest");
        kv.addString("GSW_CAMPAIGN_NAME", campaignName);
        kv.addString("GSW_APPLICATION_ID", applicationID);
        userProps.setUserData(kv);
        userProps.setUserEvent(96);
        userProps.setThisDN(dn);

        RequestDistributeUserEvent userevt = RequestDistributeUserEvent.create(dn, userProps);
        try {
            requestService.executeAsyncRequest(userevt, dn, "n/a");
        } catch (ProtocolException e) {
            logger.error("Failed to requestPreviewRecord: ", e);
        }
    }

    public void requestRejectRecord(String dn, String control, Map<String, Ccm.TypedValue> map) {

        logger.debug("requestRejectRecord enter with dn {} record {} ", dn, map);

        CommonProperties userProps = CommonProperties.create();

        KeyValueCollection kv = new KeyValueCollection();
        // The control string becomes the request type. Only RequestRecordCancel, matched ignoring
        // case, also adds GSW_CHAIN_ATTR=AllChain.
        kv.addPair(new KeyValuePair("GSW_AGENT_REQ_TYPE", control));
        if (control.equalsIgnoreCase("RequestRecordCancel")) {
            kv.addPair(new KeyValuePair("GSW_CHAIN_ATTR", "AllChain"));
        }

        // Only four keys are copied from the record map; they are compared ignoring case but added
        // with the caller's spelling. INT values stay numeric and all other types are sent as
        // strings. Example: {GSW_RECORD_HANDLE: INT 17, phone: "555"} adds only
        // GSW_RECORD_HANDLE=17.
        for (Map.Entry<String, Ccm.TypedValue> entry : map.entrySet()) {
            if (entry.getKey().equalsIgnoreCase("GSW_CAMPAIGN_NAME") ||
                    entry.getKey().equalsIgnoreCase("GSW_APPLICATION_ID") ||
                    entry.getKey().equalsIgnoreCase("GSW_RECORD_HANDLE") ||
                    entry.getKey().equalsIgnoreCase("GSW_CALLING_LIST")) {
                if (entry.getValue().getType() == Ccm.TypedValue.Type.INT) {
                    kv.addPair(new KeyValuePair(entry.getKey(), entry.getValue().getIntValue()));
                } else {
                    kv.addPair(new KeyValuePair(entry.getKey(), entry.getValue().getStringValue()));

                }
            }
        }

        userProps.setUserData(kv);
        userProps.setUserEvent(96);
        userProps.setThisDN(dn);

        RequestDistributeUserEvent userevt = RequestDistributeUserEvent.create(dn, userProps);
        try {
            requestService.executeAsyncRequest(userevt, dn, "n/a");
        } catch (ProtocolException e) {
            logger.error("Failed to RecordReject: ", e);
        }
    }

    public void requestProcessedRecord(String campaignName, String dn) {

        // Same shape as requestPreviewRecord, but the request type is CampaignStatusRequest.
        logger.debug("requestPreviewRecord enter with campaignName {} dn {} ", campaignName, dn);
        String applicationID = outboundClient.getCampaignApplicationID(campaignName);
        logger.debug("requestPreviewRecord applicationID {}", applicationID);

        CommonProperties userProps = CommonProperties.create();
        KeyValueCollection kv = new KeyValueCollection();
        kv.addString("GSW_AGENT_REQ_TYPE", "CampaignStatusRequest");
        kv.addString("GSW_CAMPAIGN_NAME", campaignName);
        kv.addString("GSW_APPLICATION_ID", applicationID);
        userProps.setUserData(kv);
        userProps.setUserEvent(96);
        userProps.setThisDN(dn);

        RequestDistributeUserEvent userevt = RequestDistributeUserEvent.create(dn, userProps);
        try {
            requestService.executeAsyncRequest(userevt, dn, "n/a");
        } catch (ProtocolException e) {
            logger.error("Failed to requestPreviewRecord: ", e);
        }
    }


    public void requestCancelRecord(String thisDn, Map<String, Ccm.TypedValue> resourceDetailsMap) {

    }

    public KeyValueCollection getConnIDUserDataMapping(String connID) {
        logger.debug("getConnIDUserDataMapping enter with connID {}", connID);
        // Returns the stored collection itself, or null when none exists. This method is not
        // synchronized, so it can run while addToConnIDUserDataMapping merges into the same
        // object.
        KeyValueCollection userData = connIDUserDataMapping.get(connID);
        logger.debug("getConnIDUserDataMapping returnning userData {} ", userData);
        return userData;
    }

    /**
     * All userData collection will be added to the master userDataCollection for the connID;
     * keys that already exist are replaced.
     *
     * @param connID
     * @param userData
     */
    public synchronized void addToConnIDUserDataMapping(String connID, KeyValueCollection userData) {
        logger.debug("addToConnIDUserDataMapping enter with connID {}, userData {}", connID, userData);
        // The first collection for a connID is stored as given, so later merges modify that same
        // object. userData must not be null on that first call, since ConcurrentHashMap rejects
        // null values.
        KeyValueCollection t_userData = connIDUserDataMapping.get(connID);
        if (t_userData == null) {
            connIDUserDataMapping.put(connID, userData);
        } else {
            if (userData != null) {
                Iterator it = userData.iterator();
                while (it.hasNext()) {
                    KeyValuePair next = (KeyValuePair) it.next();
                    // Each incoming key removes the old pair before adding the new one, so each
                    // key keeps a single value. Example: merging {A=2} into {A=1, B=1} leaves A=2
                    // and B=1.
                    t_userData.remove(next.getStringKey()); //remove it if it already exist
                    t_userData.addPair(next);
                }
            }
        }
        logger.debug("addToConnIDUserDataMapping result userData {}", t_userData);

    }

    public synchronized void removeFromConnIDUserDataMapping(String connID) {
        logger.debug("removeFromConnIDUserDataMapping enter with connID {}", connID);
        KeyValueCollection removed = connIDUserDataMapping.remove(connID);
        logger.debug("removeFromConnIDUserDataMapping removed userData {}", removed);
    }

    public boolean isIfIgnoreUnknownReasonCode() {
        return ifIgnoreUnknownReasonCode;
    }

    public String getAgentID(final String thisDn) {
        return agentIdService.getAgentID(thisDn);
    }

    public void restoreStates() throws ProtocolException {
        // Delegates to the registration service built in open().
        registrationService.restoreStates();
    }

    public RegistrationService getRegistrationService() {
        return registrationService;
    }

    public GenesysEventListener getEventListener() {
        return eventListener;
    }

    public void addSwappingExtensionAgent(final String agentId) {
        // Marks the agent for ten seconds from this write.
        swappingExtensionAgents.put(agentId, true);
    }

    public boolean removeSwappingExtensionAgent(final String agentId) {
        // Returns true once for a marked agent and then writes false instead of removing the
        // entry, so a second call within the window returns false. The false entry itself expires
        // ten seconds after this write.
        Boolean isAgentSwappingExtension = swappingExtensionAgents.getIfPresent(agentId);
        if (BooleanUtils.isTrue(isAgentSwappingExtension)) {
            swappingExtensionAgents.put(agentId, false);
            return true;
        }
        return false;
    }
}
