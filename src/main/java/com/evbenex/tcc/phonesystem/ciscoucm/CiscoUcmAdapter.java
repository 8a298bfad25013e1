/*
 * Adapts Cisco Unified Communications Manager to the generic PhoneSystem contract. It uses JTAPI
 * for call control, AXL for users, extensions and devices, RIS for device data, and an optional
 * presence client for agent login and status. Setup builds these clients from a CiscoUcmConfig in
 * a fixed order and wires provider, terminal and per-extension call observers that report to the
 * shared psEventListener; it can also log users in automatically. Call-control requests find the
 * user's JTAPI TerminalConnection or consult call and act on it, and most failures are logged
 * rather than thrown. Reconnect and failover stop the resource listener, shut the clients down and
 * run setup again.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.cisco.jtapi.extensions.CiscoConsultCall;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.failover.FailoverListener;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.CallHangupHelper;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.VoicemailProperties;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.rest.TfWebServer;
import com.evbenex.tcc.rest.TfWebServerFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.CallObserver;
import javax.telephony.Connection;
import javax.telephony.InvalidArgumentException;
import javax.telephony.InvalidPartyException;
import javax.telephony.InvalidStateException;
import javax.telephony.MethodNotSupportedException;
import javax.telephony.PrivilegeViolationException;
import javax.telephony.ResourceUnavailableException;
import javax.telephony.Terminal;
import javax.telephony.TerminalConnection;
import javax.telephony.callcontrol.CallControlCall;
import javax.telephony.callcontrol.CallControlTerminalConnection;
import javax.xml.soap.SOAPException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Besides serving phone-system requests, the adapter handles failover through onFailover: it
 * points its in-memory config at the secondary host and rebuilds every client.
 */
public class CiscoUcmAdapter extends PhoneSystem<Call> implements FailoverListener {

    private static final Logger logger = LoggerFactory.getLogger(CiscoUcmAdapter.class);

    private JtapiClient tapiClient;
    private AxlClient axlClient;
    private RISServiceClient risServiceClient;
    private PresenceClient presenceClient;
    /**
     * Call observers keyed by username. loginUser fills it through registerUserCallObserver, and
     * logoutUser removes the entry so the observer can be detached from JTAPI.
     */
    private HashMap<String, CallObserver> callObserverMap = new HashMap<>();
    private CiscoUcmConfig config;
    private ResourceChangeListener resourceChangeListener;
    /**
     * Static, so every adapter instance shares it. autoLoginUsers replaces it with the users it
     * fetched on each setup run.
     */
    private static Collection<Ccm.User> users = new ArrayList<>();
    /**
     * Stays null when the configured internal-phone identifier cannot be compiled as a regex.
     */
    private Pattern internalPhoneNumberPattern;
    /**
     * Built in _initialize from the JTAPI client and a voicemail handler. hangupCall delegates to
     * it, so it must exist before any hangup.
     */
    private CallHangupHelper callHangupHelper;

    public CiscoUcmAdapter() {
        super(PHONE_SYSTEM.CISCO_UCM);
    }

    /**
     * Wraps setup so that any exception, such as a bad config or an unreachable host, is logged
     * and reported as false instead of propagating. Clients assigned before the failure stay
     * assigned, which is why reconnect and failover call shutdown before setting up again.
     */
    @Override
    protected boolean initialize(Properties config) {
        logger.info("Initializing Connection to Cisco UCM ....");
        try {
            this.config = new CiscoUcmConfig(config);
            this._initialize();
            return true;
        } catch (Exception e) {
            logger.error("Failed to initialize Cisco UCM Adapter.", e);
        }
        return false;
    }

    /**
     * Reloads resource data by running the resource change listener once on the calling thread;
     * the properties argument is not read. If setup never created the listener, the resulting
     * NullPointerException is caught and the method returns false.
     */
    @Override
    protected boolean reinitialize(Properties config) {
        logger.info("Start reload data in Cisco UCM");
        try {
            resourceChangeListener.run();
            return true;
        } catch (Exception e) {
            logger.error("Failed reload data in Cisco UCM", e);
        }
        return false;
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * Order matters here. The JTAPI, RIS and AXL clients come first. The primary device map must
     * exist before JTAPI is initialized with it. The presence client must exist before auto-login
     * because loginAgent needs it. The resource change listener must exist before the observers
     * that wrap it are registered. An exception from any unguarded step aborts the rest and
     * reaches initialize, which returns false.
     */
    private boolean _initialize() throws Exception {


        // JTAPI gets only the host part of the primary host URL, while RIS and AXL get the full
        // URL string. A primary host without a scheme makes the URL constructor throw and aborts
        // setup.
        URL url = new URL(this.config.getPrimaryHost());
        tapiClient = new JtapiClient(url.getHost(), this.config.getUsername(), this.config.getPassword());
        risServiceClient = new RISServiceClient(this.config.getPrimaryHost(), this.config.getUsername(),
            this.config.getPassword());

        // get the required configurations to create various service clients
        CiscoDeviceLabelExtractor ciscoDeviceLabeling =
            new CiscoDeviceLabelExtractor(this.config.getJabberMobileLabel(),
                this.config.getJabberDesktopLabel(),
                this.config.getRemotePhoneLabel(),
                this.config.getDeskPhoneLabel(),
                this.config.getRemoteDeviceIpPattern()
            );

        axlClient =
            new AxlClient(this.config.getPrimaryHost(), this.config.getUsername(),
                this.config.getPassword(), this.config.getAxlVersion(),
                this.config.getAxlRowsPerPage(),
                this.config.getExcludeDeviceNames(),
                this.config.getExcludeDeviceTypes()
            );

        // The voicemail handler works through the AXL client with the configured connection
        // timeout and port. The hangup helper then combines it with JTAPI.
        VoicemailProperties voicemailProperties =
            new VoicemailProperties(this.config.getVoicemailServerConnectionTimeOut(),
                this.config.getVoicemailServerPort());
        VoicemailHandler voicemailHandler =
            new VoicemailHandler(axlClient, voicemailProperties);
        callHangupHelper =
            new CallHangupHelper(tapiClient, voicemailHandler
            );

        String internalPhoneIdentifier = this.config.getInternalPhoneIdentifier();
        // A null or malformed identifier makes Pattern.compile throw. The catch keeps setup going,
        // leaves the pattern null and logs only at debug level.
        try {
            internalPhoneNumberPattern = Pattern.compile(internalPhoneIdentifier);
        } catch (Exception e) {
            logger.debug("Invalid Regex. Not a Regex: {}. Ignore", internalPhoneIdentifier);
        }

        // Get RisService Client Instance
        risServiceClient.initialize();
        logger.info("Initialized RISService Client: {}", risServiceClient);

        // When disabled, the map stays empty rather than null, and the empty map is what JTAPI
        // receives below.
        boolean isCreatePrimaryDeviceMap = this.config.isCreatePrimaryDeviceMap();
        Map<String, Ccm.Device> primaryDeviceMap = new HashMap<>();
        if (isCreatePrimaryDeviceMap) {
            logger.info("Create primary device map is enabled - start creating primary device map");
            primaryDeviceMap = axlClient.getPrimaryDeviceMap(this.config.getPrimaryDevicePrefix());
            logger.info("End creating primary device map");
        } else {
            logger.info("Create primary device map is disabled");
        }
        tapiClient.initialize(primaryDeviceMap);
        logger.info("Initialized Tapi Client: {}", tapiClient);

        // Must run before autoLoginUsers: without a presence client, loginAgent throws and every
        // auto-login attempt fails.
        this._initializeCiscoPresenceClient();

        resourceChangeListener =
            new ResourceChangeListener(axlClient, psEventListener, ciscoDeviceLabeling,
                risServiceClient, this.config);

        // Add Provider Observer to listen for User Device status.
        try {
            // A registration failure here, or for the terminal observer below, is logged and setup
            // continues, so the adapter can run without device status updates.
            tapiClient.registerProviderObserver(new TfProviderObserver(resourceChangeListener));
        } catch (Exception e) {
            logger.error("Device status update will be not available. Reason: failed add observer to " +
                    "provider", e);
        }

        // Add Terminal Observer for updating User Device status and MRA status, label
        try {
            tapiClient.registerTerminalsObserver(new TfTerminalObserver(resourceChangeListener));
        } catch (Exception e) {
            logger.error("Device status and MRA label updates will be not available. Reason: failed add " +
                "observer to provider's terminals", e);
        }
        // Runs after the observers are in place, so events for freshly logged-in users reach the
        // listener. An exception while fetching users propagates and fails setup; per-user login
        // failures do not.
        boolean isAutoLoginUsers = this.config.isAutoLoginUsers();
        if (isAutoLoginUsers) {
            logger.info("Auto login users is enabled - starting login users");
            this.autoLoginUsers();
        } else {
            logger.info("Auto login users is disabled");
        }


        // Periodic sync is optional. reinitialize still runs the listener once on demand even when
        // sync is off.
        if (this.config.isSyncDeviceEnable()) {
            resourceChangeListener.start();
        }


        if (this.config.isLogAddressesFromJTapi()) {
            tapiClient.logAllAddresses();
        }

        // Reports true whenever no unguarded step threw; guarded failures such as observer
        // registration do not change the result.
        return true;
    }

    /**
     * Chooses the users to log in from the auto-login setting. Empty means none, a single "*"
     * means every user with extensions from AXL, and anything else is a comma-separated list of
     * user ids. For example " u1, u2" becomes ["u1", "u2"] after trimming. An empty segment, as in
     * "u1,,u2", stays as an empty id and is passed to AXL unchanged.
     */
    private Collection<Ccm.User> getUsersToLogin() throws Exception {
        String autoLoginUsers = this.config.getAutoLogin();
        logger.info("Autologin user {}", autoLoginUsers);
        if (StringUtils.isEmpty(autoLoginUsers)) {
            logger.warn("Missing autologin config. Skip autologin process");
            return Collections.emptyList();
        } else if (autoLoginUsers.equals("*")) {
            logger.info("Getting all users");
            return this.getUsers();
        } else {
            List<String> userIds =
                Arrays.stream(autoLoginUsers.split(","))
                    .map(String::trim)
                    .collect(Collectors.toList());
            logger.info("Getting users with user ids: {}", userIds);
            return axlClient.getUsersWithExtensionsByUserId(userIds);
        }
    }
    /**
     * Logs each user in without forcing. A TccException for one user is logged and the loop moves
     * on, so one bad user does not stop the rest.
     */
    private void autoLoginUsers() throws Exception {
        users = getUsersToLogin();
        logger.info("Retrieved {} users from CUCM", users.size());
        for (Ccm.User user : users) {
            try {
                this.loginUser(user, false);
            } catch (TccException e) {
                logger.error("Failed to auto login user {}", user.getUsername(), e);
            }
        }
    }

    /**
     * In the event config parameter presenceHost is not null or empty this will instantiate the presenceClient.
     */
    private void _initializeCiscoPresenceClient() {
        // The presence client is created only when a presence host is configured. Otherwise it
        // stays null, and presence login, status and logout are skipped or fail later.
        if (!StringUtils.isEmpty(this.config.getPresenceHost())) {
            logger.info("Initialized Presence Client CISCO UCM");
            presenceClient = new PresenceClient(this.config.getPresenceHost(),
                this.config.getPresenceUser(),
                this.config.getPresencePassword(), this.config.getCustomPresenceDomain());
        } else {
            logger.warn("Presence Client CISCO UCM do not initialize. Reason: missing required config");
        }
        // An init failure is logged, but the client stays assigned, so later logins and status
        // calls still use it.
        if (presenceClient != null) {
            try {
                presenceClient.init();
            } catch (NoSuchAlgorithmException | SOAPException | KeyManagementException e) {
                logger.error("Failed init presence client", e);
            }
        }
    }

    /**
     * Any AXL failure is logged and turned into an empty list, so callers cannot tell an error
     * from having no users. getExtensions and getDevices below follow the same pattern.
     */
    @Override
    protected Collection<Ccm.User> getUsers() {
        try {
            return axlClient.getUsersWithExtensions();
        } catch (Exception e) {
            logger.error("Failed to get extensions from Cisco UCM: ", e);
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        try {
            return axlClient.getExtensions();
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        try {
            return axlClient.getDevices();
        } catch (Exception e) {
            logger.error("Failed to get devices: ", e);
        }

        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        return null;
    }

    @Override
    protected HashMap<Object, Object> getIvrData() {
        return null;
    }

    /**
     * Snapshot sync returns an empty byte array, and setSnapshot ignores its data; both log an
     * error.
     */
    @Override
    protected byte[] getSnapshot() {
        logger.error("Need to be implemented. Not ready for sync");
        return new byte[0];
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        logger.error("Need to be implemented. Not ready for sync");
    }

    /**
     * Uses the extensions already on the user and asks AXL only when that list is empty; with none
     * at all the login fails. Observers are registered before the presence login, so call events
     * are watched even if loginAgent then throws.
     */
    @Override
    protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
        try {

            logger.info("Logging user: {}", user.getUsername());

            List<Ccm.Extension> extensionsList = user.getExtensionsList();

            // The AXL lookup is a fallback for users that arrive without their extension list
            // filled in.
            if (extensionsList.isEmpty()) {
                Collection<Ccm.Extension> extensions = axlClient.getExtensions(user);
                extensionsList = new ArrayList<>(extensions);
            }

            if (extensionsList.isEmpty()) {
                logger.warn("Failed to find any extensions for user: {}", user.getUsername());
                logger.error("Failed login user. Reason: The user's extension list is empty");
                throw new TccException("The user's extension list is empty", TccException.ErrorCode.AGENT_LOGIN_FAILED);
            } else {
                logger.info("Found {} extensions for user {}", extensionsList.size(), user.getUsername());
            }
            this.registerUserCallObserver(user, extensionsList);
            this.loginAgent(user, forceLogin);

        } catch (MethodNotSupportedException e) {
            // MethodNotSupported and ResourceUnavailable from observer registration are only
            // logged. The caller gets a normal return, and loginAgent is not reached.
            logger.error("Failed to login user. Reason: Method not supported. {}", user.getUsername(), e);
        } catch (ResourceUnavailableException e) {
            logger.error("Failed to login user. Reason: Reason Unavailable. {}", user.getUsername(), e);
        } catch (Exception e) {
            // Every other exception lands here and is rethrown as a new TccException with the same
            // message and the AGENT_LOGIN_FAILED code. That includes the TccException thrown above
            // for an empty extension list and any thrown by loginAgent.
            logger.error("Failed to login user. Reason: Unable to retrieve extensions for user: {}", user.getUsername(), e);
            throw new TccException(e.getMessage(), TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }

    /**
     * Gives each of the user's extensions its own TfCiscoCallObserver on JTAPI. The number is
     * first cleaned of configured characters so that it can match JTAPI address names.
     */
    private void registerUserCallObserver(Ccm.User user,
        Collection<Ccm.Extension> extensions) throws MethodNotSupportedException, ResourceUnavailableException {
        for (Ccm.Extension extension : extensions) {
            String extNumber = extension.getNumber();
            if (StringUtils.isNotEmpty(extNumber)) {
                // Removes the characters listed in the extension black-char setting. The Extension
                // is rebuilt through its builder with the cleaned number and replaces the loop
                // variable; the user's own list keeps the original numbers.
                String number = Utilities.cleanExtension(extNumber, config.getExtensionBlackChars());
                logger.info("Clear extension from {} to {}", extNumber, number);
                Ccm.Extension.Builder builder = extension.toBuilder();
                extension = builder.setNumber(number).build();
            }
            logger.info("Adding listener for extension: {}, ID: {}",
                extension.getNumber(), extension.getId());

            String queueNumberRegex = config.getQueueNumberRegex();
            CallObserver observer =
                new TfCiscoCallObserver(extension, psEventListener, queueNumberRegex);
            tapiClient.onCallListener(user, extension, observer);
            callObserverMap.put(user.getUsername(), observer);
        }
    }

    /**
     * Agent login goes through the presence server only. The username gets the domain suffix if
     * needed, a successful login raises an agentlogin event, and the status subscription is
     * attempted afterwards. A failed subscription is only logged, so the user stays logged in
     * without status updates. A rejected login or a null presence client throws
     * AGENT_LOGIN_FAILED.
     */
    private void loginAgent(Ccm.User user, boolean forceLogin) throws TccException {
        if (presenceClient != null) {
            logger.debug("Login agent: username before suffix: {}", user.getUsername());
            String username = this.suffixUsernameIfNeeded(user);
            logger.debug("Login agent: username after suffix: {}", username);
            // forceLogin goes straight to the presence server; autoLoginUsers passes false.
            boolean isLogged = this.presenceClient.loginEndUser(username, forceLogin);
            if (isLogged) {
                psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
                boolean isSubscribed = this.subscribePresenceStatus(user);
                if (isSubscribed) {
                    logger.info("Agent status for user {} will available.", user.getUsername());
                } else {
                    logger.error("Agent status for user {} will be not available. Failed to subscribe " +
                        "agent status", user.getUsername());
                }
            } else {
                throw new TccException("Failed to login user - API error", TccException.ErrorCode.AGENT_LOGIN_FAILED);
            }
        } else {
            logger.warn("Failed to login agent {}. Reason: Presence client is null. Presence client is not" +
                " configured", user.getUsername());
            throw new TccException("Presence client is not configured", TccException.ErrorCode.AGENT_LOGIN_FAILED);
        }
    }


    /**
     * Makes sure the local web server on the configured presence port is running and registers the
     * agent status handler on the configured path. It then registers the presence endpoint and
     * subscribes the user against the returned endpoint id. The subscription is attempted even if
     * the server did not start, and a new endpoint registration is requested for every subscribed
     * user. An interruption or a failed start returns false.
     */
    private boolean subscribePresenceStatus(Ccm.User user) {
        try {
            logger.info("Create agent (presence) status subscription for user {}", user.getUsername());
            Integer presenceServerPort = this.config.getPresenceServerPort();
            TfWebServer tfWebServer =
                TfWebServerFactory.INSTANCE.createSever(presenceServerPort);
            // If the server for the port is not running yet, the call blocks until its startup
            // future completes and uses the result as the running flag.
            boolean tfWebServerRunning = tfWebServer.isRunning();
            if (!tfWebServerRunning) {
                tfWebServerRunning = tfWebServer.run().get();
            }
            // The handler is registered on every successful subscription, not only the first.
            if (tfWebServerRunning) {
                tfWebServer.registerHandler(this.config.getPresenceServerPath(),
                    new AgentStatusHandler(this.presenceClient, psEventListener));
            }
            Integer endpointId = presenceClient.registerEndpoint(this.config.getPresenceEndpoint());
            return this.presenceClient.subscribeUserPresence(user.getUsername(), endpointId);
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Failed to start webserver for agent status", e);
        }
        return false;
    }

    /**
     * Detaches the user's call observer if one was registered, then logs the user out of presence
     * when a presence client exists. Finally it raises an agentlogout event marked success,
     * whether or not the presence logout succeeded.
     */
    @Override
    protected void logoutUser(Ccm.User user) {
        logger.info("Logout user: {}", user.getUsername());

        // Because the entry is removed before detaching, a second logout for the same user finds
        // nothing and skips the JTAPI call.
        CallObserver observer = callObserverMap.remove(user.getUsername());
        if (observer != null) {
            tapiClient.removeCallListener(observer);
        }
        if (presenceClient != null){
            logger.info("Presence client is not null - try logout user");
            String username = this.suffixUsernameIfNeeded(user);
            boolean isLogout = this.presenceClient.logoutEndUser(username);
            if (isLogout) {
                logger.info("Successful logout user {}", user.getUsername());
            } else {
                logger.warn("Failed to logout user {}", user.getUsername());
            }
        }
        psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    /**
     * JTAPI errors are logged and swallowed, so the caller gets no signal that the call was not
     * placed. The device overload below behaves the same way but pins the call to the given
     * device.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) {

        logger.info("Making a call using Cisco UCM PBX from {} to {}", extension.getNumber(), phoneToCall);
        try {
            tapiClient.originateCall(extension, phoneToCall);
        } catch (Exception e) {
            logger.error("Failed to initiate call from {} to {}.",
                extension.getNumber(), phoneToCall, e);
        }
    }

    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        logger.info("Making a call using Cisco UCM PBX from {} to {}, using device {}",
            extension.getNumber(), phoneToCall, device);
        try {
            tapiClient.originateCall(extension, device, phoneToCall);
        } catch (Exception e) {
            logger.error("Failed to initiate call from {} to {} using device {}.",
                extension.getNumber(), phoneToCall, device, e);
        }
    }

    /**
     * Looks up the user's terminal connection that is ringing on this call and answers it. If none
     * is found, only an error is logged.
     */
    @Override
    protected void answerCall(Call callHandle, Ccm.User user) {
        try {
            logger.info("Answering call for Cisco UCM for call: {}. Call Answered by: {}", callHandle, user.getUsername());
            TerminalConnection terminalConnection = this.getTerminalConnectionFromCall(callHandle, user,
                state -> (state == TerminalConnection.RINGING));
            if (terminalConnection != null) {
                terminalConnection.answer();
                logger.info("Success: Answer Call Request: {}, For User: {}", callHandle, user.getUsername());
            } else {
                logger.error("Failed to Answer Call Request: {}. Reason: Terminal Connection not found for " +
                    "device and Ringing state", callHandle);
            }
        } catch (InvalidStateException | ResourceUnavailableException | MethodNotSupportedException |
            PrivilegeViolationException e) {
            logger.error("Failed to answer call: {}, For user: {}", callHandle, user.getUsername(), e);
        }
    }

    /**
     * Hold needs a terminal connection in the core ACTIVE state that is also a
     * CallControlTerminalConnection, because hold is defined only on the call-control interface.
     */
    @Override
    protected void holdCall(Call callHandle, Ccm.User user) {
        try {
            logger.info("Holding call for Cisco UCM for call: {}. Call Held by: {}", callHandle, user.getUsername());
            TerminalConnection terminalConnection = this.getTerminalConnectionFromCall(callHandle, user,
                state -> (state == TerminalConnection.ACTIVE));
            if (terminalConnection != null) {
                if (terminalConnection instanceof CallControlTerminalConnection) {
                    CallControlTerminalConnection callControlTerminalConnection =
                        (CallControlTerminalConnection) terminalConnection;
                    callControlTerminalConnection.hold();
                    logger.info("Success: Hold Call Request: {}, For User: {}", callHandle, user.getUsername());
                } else {
                    logger.error("Failed to Hold Call Request: {}, For user: {}. Reason: " +
                        "TerminalConnection not an instance of CallControlTerminalConnection", callHandle, user.getUsername());
                }
            } else {
                logger.error("Failed to Hold Call Request: {}, For User: {}. Reason: No Device found for the call", callHandle, user.getUsername());
            }
        } catch (InvalidStateException | ResourceUnavailableException |
            MethodNotSupportedException | PrivilegeViolationException e) {
            logger.error("Failed to Hold call: {}, For User: {}", callHandle, user.getUsername(), e);
        }
    }

    /**
     * Retrieve uses the same ACTIVE filter as hold. In JTAPI's call-control model a held terminal
     * connection is still ACTIVE at the core level, so the held leg is found and unhold is applied
     * to it.
     */
    @Override
    protected void retrieveCall(Call callHandle, Ccm.User user) {
        try {
            logger.info("Retrieving call for Cisco UCM for call: {}. Call Answered by: {}", callHandle,
                user.getUsername());
            TerminalConnection terminalConnection = this.getTerminalConnectionFromCall(callHandle, user,
                state -> (state == TerminalConnection.ACTIVE));
            if (terminalConnection != null) {
                if (terminalConnection instanceof CallControlTerminalConnection) {
                    CallControlTerminalConnection callControlTerminalConnection =
                        (CallControlTerminalConnection) terminalConnection;
                    callControlTerminalConnection.unhold();
                    logger.info("Success: Retrieve Call Request: {}, For User: {}", callHandle, user.getUsername());
                } else {
                    logger.error("Failed to Retrieve Call Request: {}, For User: {}. Reason: " +
                        "TerminalConnection not an instance of CallControlTerminalConnection", callHandle, user.getUsername());
                }
            } else {
                logger.error("Failed to Retrieve Call Request: {}, For User: {}. Reason: No Device found for the call", callHandle, user.getUsername());
            }
        } catch (InvalidStateException | ResourceUnavailableException | MethodNotSupportedException | PrivilegeViolationException e) {
            logger.error("Failed to Retrieve call: {}, For user: {}", callHandle, user.getUsername(), e);
        }
    }

    /**
     * Hands the hangup to the helper built in _initialize with the JTAPI client and the voicemail
     * handler; only the call and the user are passed on.
     */
    @Override
    protected void hangupCall(Call callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
        callHangupHelper.hangup(callHandle, user);
    }

    @Override
    protected void muteCall(Call callHandle, Ccm.Extension extension) {
        logger.warn("mute call not implemented yet");
    }

    @Override
    protected void unmuteCall(Call callHandle, Ccm.Extension extension) {
        logger.warn("unmute call not implemented yet");
    }

    @Override
    public void sendDTMF(Call call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    /**
     * Blind transfer. The call to move is found from the extension's JTAPI address, not from
     * callHandle, by taking the first call-control terminal connection in the TALKING state. That
     * connection becomes the transfer controller, and the call is transferred to the endpoint's
     * name. An unknown address or no talking leg ends with an error log.
     */
    @Override
    protected void transferCall(Call callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        try {
            logger.info("Transferring call for Cisco UCM for call: {}. Call Transfer initiated by: {}", callHandle, extension.getNumber());
            Address address = tapiClient.getAddressByExtension(extension.getNumber());

            // Nulls are filtered at each level because an address or connection may have no
            // entries. For example, an address with one ringing and one talking connection yields
            // the talking one.
            CallControlTerminalConnection terminalConnection =
                Optional.ofNullable(address)
                    .map(Address::getConnections)
                    .map(Arrays::asList)
                    .orElse(Collections.emptyList())
                    .stream()
                    .filter(Objects::nonNull)
                    .map(Connection::getTerminalConnections)
                    .filter(Objects::nonNull)
                    .flatMap(Arrays::stream)
                    .filter(Objects::nonNull)
                    .filter(tc -> tc instanceof CallControlTerminalConnection)
                    .map(tc -> (CallControlTerminalConnection) tc)
                    .filter(tc -> tc.getCallControlState() == CallControlTerminalConnection.TALKING)
                    .findFirst()
                    .orElse(null);
            // With no talking leg there is nothing to act as transfer controller, so the method
            // stops here.
            if (terminalConnection == null) {
                logger.error("Failed to Transfer Call: {}, For Extension: {}. Reason: Unable to find terminal connection in correct state", callHandle, extension.getNumber());
                return;
            }
            Optional<CallControlCall> callOptional =
                Optional.ofNullable(terminalConnection.getConnection())
                    .map(Connection::getCall)
                    .filter(call -> call instanceof CallControlCall)
                    .map(call -> (CallControlCall) call);
            if (callOptional.isPresent()) {
                CallControlCall call = callOptional.get();
                // The controller must be set before transfer so JTAPI knows which leg is handing
                // the call over.
                call.setTransferController(terminalConnection);
                call.transfer(endpointToTransfer.getName());
            } else {
                logger.error("Failed to Transfer Call: {}, For Extension: {}. Reason: Unable to find terminal call", callHandle, extension.getNumber());
            }
        } catch (PrivilegeViolationException | ResourceUnavailableException | MethodNotSupportedException | InvalidStateException | InvalidPartyException | InvalidArgumentException e) {
            logger.error("Failed to Transfer call: {}, For Extension: {}", callHandle, extension.getNumber(), e);
        }
    }

    /**
     * Starts a consult call from the extension to the target. Only endpoints of type Extension
     * yield a target; every other type leaves it null, and the method returns after logging.
     * completeConferenceCall or completeTransferCall later finish the operation by looking the
     * consult call up again.
     */
    @Override
    protected void conferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToAdd) {

        logger.info("Create consult call for Cisco UCM for call: {} and extension {} to {}", callHandle, extension, endpointToAdd);
        String target = null;
        switch (endpointToAdd.getType()){
            case Extension :
                logger.info("Create consult call for Cisco UCM - EndpointToAdd.Type.Extension detected" );
                target = endpointToAdd.getName();
                break;
            case AgentName:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentName type not supported");
                break;
            case AgentGroup:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentGroup type not supported");
                break;
            case AgentQueue:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentQueue type not supported");
                break;
            case AgentSkill:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.AgentSkill type not supported");
                break;
            case UNRECOGNIZED:
                logger.warn("Create consult call for Cisco UCM - EndpointToAdd.Type.UNRECOGNIZED type not supported");
                break;
            default:
                logger.warn("Create consult call for Cisco UCM - unknown type in EndpointToAdd");
        }
        // Catches both a non-extension endpoint type and an Extension endpoint with an empty name.
        if (StringUtils.isEmpty(target)) {
            logger.error("Failed to create consult call for extension {} and target: {} with callHandle: {}. " +
                    "Reason: target is null or empty", extension, target, callHandle);
            return;
        }
        try {
            // JTAPI failures while creating the consult call are only logged; both catch branches
            // handle them the same way.
            tapiClient.creatConsultCall(callHandle, extension, target);
        } catch (ResourceUnavailableException | MethodNotSupportedException | InvalidStateException |
            PrivilegeViolationException tfException) {
            logger.error("Failed to create consult call for extension {} and target: {} with callHandle: {}",
                extension, target, callHandle, tfException);
        } catch (InvalidArgumentException | InvalidPartyException e) {
            logger.error("Failed to create consult call for " +
                "extension {} and target: {} with callHandle: {}", extension, target, callHandle, e);
        }

    }

    /**
     * Finds the consult call placed from extension to extensionToTransfer and the original call
     * behind it, then merges the two with conference. callHandle is used only for logging; the
     * calls come from the extension's address.
     */
    @Override
    protected void completeConferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        logger.info("Complete Conference call for Cisco UCM for call: {}. Call Conference initiated by: {} to: {}", callHandle, extension, extensionToTransfer);
        if (extension == null) {
            logger.error("Failed to complete Conference call. Reason: extension is null");
            return;
        }
        if (extensionToTransfer == null) {
            logger.error("Failed to complete Conference call: {}. Reason: extensionToTransfer is null", callHandle);
            return;
        }
        try {
            Pair<CiscoConsultCall, CallControlCall> calls =
                this.findCallsToComplete(extension, extensionToTransfer);
            CiscoConsultCall ciscoConsultCall = calls.getLeft();
            CallControlCall callControlCall = calls.getRight();
            if (ciscoConsultCall == null) {
                logger.error("Failed to complete conference call: {}. Call Transfer initiated by: {} to: {}. " +
                    "Reason: Not found consult call", callHandle, extension.getNumber(),
                    extensionToTransfer.getNumber());
                return;
            }
            if (callControlCall == null) {
                logger.error("Failed to complete conference call: {}. Call Transfer initiated by: {} to: {}. " +
                    "Reason: Not found call", callHandle, extension.getNumber(),
                    extensionToTransfer.getNumber());
                return;
            }

            logger.info("Trying to make a conference call. " +
                    "CallControlCall - calling: {}, called: {}," +
                    "ciscoConsultCall  current calling: {}, current called: {}",
                callControlCall.getCallingAddress(), callControlCall.getCalledAddress(),
                ciscoConsultCall.getCurrentCallingAddress(), ciscoConsultCall.getCurrentCalledAddress());

            logger.debug("CallManager calls before the conference: ");
            // Dumps, at debug level, the calls known to the call manager before the conference, so
            // their participants can be compared afterwards.
            for (TenfoldCall tenfoldCall : CallManager.getInstance().findAllCalls()){
                logger.debug("Tenfold call participants: {}",  tenfoldCall.getParticipants());
            }

            // conference is invoked on the original call with the consult call as its argument,
            // which brings the consult target into the original call.
            callControlCall.conference(ciscoConsultCall);
            logger.info("Making a conference call successful.");

        } catch (InvalidStateException | InvalidArgumentException | ResourceUnavailableException |
            MethodNotSupportedException | PrivilegeViolationException e) {
            logger.error("Failed to complete Conference call: {}. Call Conference initiated by: {} to: {}", callHandle, extension, extensionToTransfer, e);
        }
    }

    @Override
    protected void cancelConferenceCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        throw new NotImplementedException();
    }

    @Override
    protected void cancelTransferCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        throw new NotImplementedException();
    }

    /**
     * Uses the same lookup and null checks as completeConferenceCall, but completes with transfer
     * between the original call and the consult call instead of conference.
     */
    @Override
    protected void completeTransferCall(Call callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
        logger.info("Complete Transfer call for Cisco UCM for call: {}. Call Transfer initiated by: {} to: {}", callHandle, extension, extensionToTransfer);
        if (extension == null) {
            logger.error("Failed to complete transfer call. Reason: extension is null");
            return;
        }
        if (extensionToTransfer == null) {
            logger.error("Failed to complete transfer call: {}. Reason: extensionToTransfer is null", callHandle);
            return;
        }
        try {
            Pair<CiscoConsultCall, CallControlCall> calls =
                this.findCallsToComplete(extension, extensionToTransfer);

            CiscoConsultCall ciscoConsultCall = calls.getLeft();
            CallControlCall callControlCall = calls.getRight();

            if (ciscoConsultCall == null) {
                logger.error("Failed to complete transfer call: {}. Call Transfer initiated by: {} to: {}. " +
                    "Reason: Not found consult call", callHandle, extension.getNumber(),
                    extensionToTransfer.getNumber());
                return;
            }
            if (callControlCall == null) {
                logger.error("Failed to complete transfer call: {}. Call Transfer initiated by: {} to: {}. " +
                    "Reason: Not found call", callHandle, extension.getNumber(),
                    extensionToTransfer.getNumber());
                return;
            }


            callControlCall.transfer(ciscoConsultCall);
        }catch (InvalidPartyException | InvalidStateException | InvalidArgumentException | ResourceUnavailableException |
                MethodNotSupportedException | PrivilegeViolationException e) {
            logger.error("Failed to complete transfer call: {}. Call Transfer initiated by: {} to: {}", callHandle, extension, extensionToTransfer, e);
        }
    }

    @Override
    protected TfCallUserData getUserToUserInfo(Call callHandle) {
        return null;
    }


    /**
     * Polls presence for the user's status string. If there is no presence client, the
     * NullPointerException is caught with every other error and null is returned.
     */
    @Override
    protected String getUserStatus(Ccm.User user) {
        logger.info("Start get status for user {}", user);
        try {
            return this.presenceClient.pollPresenceStatus(user.getUsername());
        } catch (Exception e) {
            logger.error("Failed get status for user {}", user, e);
        }
        return null;
    }
    /**
     * Maps the generic status to a Cisco presence status and sends its value in upper case.
     * Failures, including a null presence client, are only logged.
     */
    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {
        logger.debug("CISCO UCM set user {}  status={}", user, status);
        try {
            this.presenceClient.setUserStatus(user.getUsername(),
                CiscoAgentStatusMapper.toCisco(status).value().toUpperCase());
        } catch (Exception e) {
            logger.error("Failed set user {} status {}", user, status,e);
        }


    }

    /**
     * These four getters split Cisco presence states into generic groups, each converted through
     * CiscoAgentStatusMapper. BUSY and DND mean not ready, AVAILABLE means ready, UNAVAILABLE and
     * VACATION mean logged out, and AWAY means wrap-up.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.BUSY));
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.DND));
        return userStatuses;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AVAILABLE));
        return userStatuses;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.UNAVAILABLE));
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.VACATION));
        return userStatuses;
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        List<Ccm.UserStatus> userStatuses = new ArrayList<>();
        userStatuses.add(CiscoAgentStatusMapper.fromCisco(GetPresenceStatusType.AWAY));
        return userStatuses;
    }

    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
        // There are no agent directory for CISCO UCM
        return Ccm.CcmResponse.newBuilder();
    }

    @Override
    protected boolean validateConfigProperty(Properties config, String value) {
        return false;
    }

    @Override
    protected String getPhoneSystemDetails() {
        throw new NotImplementedException();
    }

    /**
     * Shuts JTAPI down and clears the field, then cancels presence subscriptions and unregisters
     * the endpoint; the presence client itself stays assigned. It returns true even when a step
     * throws. The resource change listener is not stopped here, which is why reconnect and
     * onFailover stop it first.
     */
    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Start shutdown Cisco UCM");
        try {
            // Clearing the field after shutdown makes a repeated shutdown skip JTAPI.
            if (tapiClient != null) {
                this.tapiClient.shutdown();
                this.tapiClient = null;
            }

            if (presenceClient != null) {
                this.presenceClient.unsubscribeAllSubscriptions();
                this.presenceClient.unregisterEndpoint();
            }
        } catch (Exception e) {
            logger.error("Something went wrong during shutdown {}", PHONE_SYSTEM.CISCO_UCM, e);
        }

        logger.info("End shutdown Cisco UCM");
        return true;
    }

    /**
     * shutdown returns true, so initialize runs after it. initialize builds a fresh CiscoUcmConfig
     * from the current application properties instead of reusing this.config.
     */
    @Override
    public boolean reconnect() {
        if (resourceChangeListener != null) {
            resourceChangeListener.stop();
        }
        return shutdown(false) && initialize(MainVerticle.appConfig.toProperties());
    }

    /**
     * A new executor is created for each command from the current AXL and JTAPI clients, so it
     * uses whatever clients the last setup created.
     */
    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        CiscoUcmDebugCommandExecutor commandExecutor = new CiscoUcmDebugCommandExecutor(axlClient, tapiClient);
        return commandExecutor.executeDebugCommand(debugCommand);
    }

    /**
     * Builds a nested capability document. The call-control flags are grouped under CALL_CONTROLS,
     * the agent leg is reported as unsupported with allowDisconnect set to false, and the agent
     * features are listed one by one.
     */
    @Override
    protected JsonObject getCapabilities() {
        CapabilitiesBuilder callControls = new CapabilitiesBuilder();
        callControls.addSupported(CallSupportedCapability.ANSWER);
        callControls.addSupported(CallSupportedCapability.DIAL);
        callControls.addSupported(CallSupportedCapability.HOLD);
        callControls.addSupported(CallSupportedCapability.BLIND_TRANSFER);
        callControls.addSupported(CallSupportedCapability.WARM_TRANSFER);
        callControls.addSupported(CallSupportedCapability.HANGUP);
        callControls.addNotSupported(CallSupportedCapability.SWITCH);
        callControls.addNotSupported(CallSupportedCapability.SEND_DTMF);
        callControls.addNotSupported(CallSupportedCapability.MUTE);
        callControls.addNotSupported(CallSupportedCapability.CONFERENCE);
        callControls.addNotSupported(CallSupportedCapability.CALL_RECORDING);
        CapabilitiesBuilder builder = new CapabilitiesBuilder();

        builder.add(CallSupportedCapability.CALL_CONTROLS, true, callControls.getCapabilities());
        builder.add(AgentSupportedCapability.AGENT_LEG, false, Collections.singletonMap(
            "allowDisconnect", false));
        builder.addNotSupported(AgentSupportedCapability.AGENT_SESSION);
        builder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
        builder.addSupported(AgentSupportedCapability.AGENT_STATUS);
        builder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
        builder.addNotSupported(AgentSupportedCapability.TEST_CALL);
        return builder.toJson();
    }

    /**
     * Swaps the primary host for the secondary in the current config and rebuilds through
     * _initialize rather than initialize, so the swapped host is kept. If the two hosts already
     * match, ignoring case, the adapter is already on the secondary and only an error is logged.
     * Errors during the rebuild are logged, which can leave the adapter partly or fully shut down.
     */
    @Override
    public void onFailover() {
        // If primary is not already set to secondary, reconfigure adapter and point to secondary
        if (!config.getPrimaryHost().equalsIgnoreCase(config.getSecondaryHost())) {

            // Update config
            config.setPrimaryHost(config.getSecondaryHost());

            try {
                if (resourceChangeListener != null) {
                    resourceChangeListener.stop();
                }
                // shutdown is called directly and its result is ignored before _initialize builds
                // new clients against the swapped host.
                this.shutdown(false);
                // Reinitialize adapter
                this._initialize();
            } catch (Exception e) {
                logger.error("Failed to reinitialize after Failover. This is potentially fatal.", e);
            }
        } else {
            logger.error("TCC Pointing to secondary and secondary is also failing over");
        }
    }

    /**
     * Finds the user's terminal connection on the call whose state passes checkState. It tries the
     * primary device, then the primary extension, then every device and finally every extension,
     * and stops at the first hit. Device searches also receive the primary extension for their
     * address fallback. For example, a ringing call on a non-primary device is found in the third
     * step.
     */
    private TerminalConnection getTerminalConnectionFromCall(Call callHandle, Ccm.User user, Predicate<Integer> checkState){
        TerminalConnection terminalConnection = null;
        Ccm.Device primaryDevice = UserInformationRetriever.getPrimaryDevice(user);
        Ccm.Extension primaryExtension = UserInformationRetriever.getPrimaryExtension(user);
        List<Ccm.Device> devicesList = user.getDevicesList();
        List<Ccm.Extension> extensionsList = user.getExtensionsList();
        if (primaryDevice != null && primaryDevice.getName() != null) {
            logger.debug("Searching Terminal Connection for Device: {}", primaryDevice);
            terminalConnection = this.getTerminalConnectionFromCall(
                callHandle, primaryDevice, primaryExtension, checkState);
        }
        if (terminalConnection == null && primaryExtension != null && primaryExtension.getNumber() != null){
            logger.debug("Searching Terminal Connection for Extension: {}", primaryExtension.getNumber());
            terminalConnection = this.getTerminalConnectionFromCall(
                callHandle, primaryExtension, checkState);
        }
        // The device list includes the primary device again, so that device can be searched twice
        // before a match on another device.
        if (terminalConnection == null && devicesList != null && devicesList.size() > 0){
            logger.debug("Searching Terminal Connection for Device list");
            terminalConnection = devicesList
                .stream()
                .filter(Objects::nonNull)
                .map(device -> this.getTerminalConnectionFromCall(callHandle, device, primaryExtension, checkState))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }

        if (terminalConnection == null && extensionsList != null && extensionsList.size() > 0){
            logger.debug("Searching Terminal Connection for Extension list");
            terminalConnection = extensionsList
                .stream()
                .filter(Objects::nonNull)
                .map(extension -> this.getTerminalConnectionFromCall(callHandle, extension, checkState))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
        }

        return terminalConnection;
    }

    /**
     * Matches the call's connections by address name against the extension number, ignoring case.
     * It returns the first terminal connection on a matching address whose state passes
     * checkState. Null addresses are skipped, and a call with no connections or no match gives
     * null.
     */
    private TerminalConnection getTerminalConnectionFromCall(Call callHandle, Ccm.Extension extension, Predicate<Integer> checkState){
        if (callHandle == null) {
            logger.error("Failed to handle Call Control Request for Extension: {}. Reason: Call is null", extension);
            return null;
        }

        if (extension == null) {
            logger.error("Failed to handle Call Control Request: {}. Reason: Extension is null", callHandle);
            return null;
        }

        Connection[] connections = callHandle.getConnections();

        if (connections == null) {
            logger.error("Failed to handle Call Control Request: {}, For Extension: {}. Failed to find call connections", callHandle, extension);
            return null;
        }

        for (Connection connection : connections) {
            Address address = connection.getAddress();
            if (address == null) {
                logger.error("Failed to handle Call Control Request: {}, For Extension: {} Reason: Connection Address is null", callHandle, extension);
                continue;
            }
            logger.info(
                "Checking the terminal name: {}, to match with the provided extension: {}",
                connection.getAddress().getName(),
                extension.getNumber()
            );
            // A null address name is skipped rather than compared.
            if (address.getName() != null && address.getName()
                .equalsIgnoreCase(extension.getNumber())) {
                logger.info("Retrieve Terminal connection for Call");
                TerminalConnection[] tConnections = connection.getTerminalConnections();
                if (tConnections == null){
                    logger.error("Failed to handle Call Control Request: {}, For Extension: {} Reason: No Terminal Connections found. Call possibly already ended.", callHandle, extension.getNumber());
                } else {
                    for (TerminalConnection tConnection : tConnections) {
                        if (checkState.test(tConnection.getState())){
                            return tConnection;
                        } else {
                            logger.error("Failed to handle Call Control Request: {}, For Extension: {} Reason: Terminal Connection state is not Ringing. Terminal Connection State: {}", callHandle, extension.getNumber(), tConnection.getState());
                        }
                    }
                }
            }
        }
        logger.error("Failed to handle Call Control Request: {}, For Extension: {} Reason: Failed to find the call in correct state.", callHandle, extension.getNumber());
        return null;

    }

    /**
     * Finds connections in three stages: from the call itself; if the call has none, from the
     * primary extension's JTAPI address; and finally from the device's terminal. The fallback
     * stages are not limited to callHandle and can yield connections of other calls on that
     * address or terminal. A terminal connection is returned only when its state passes checkState
     * and its terminal name equals the device name, ignoring case.
     */
    private TerminalConnection getTerminalConnectionFromCall(Call callHandle, Ccm.Device device,
        Ccm.Extension extension,
        Predicate<Integer> checkState) {
        if (callHandle == null) {
            logger.error("Failed to handle Call Control Request for Device: {}. Reason: Call is null", device);
            return null;
        }

        if (device == null) {
            logger.error("Failed to handle Call Control Request: {}. Reason: Device is null", callHandle);
            return null;
        }

        Connection[] connections = callHandle.getConnections();

        if (connections == null){
            logger.debug("Didn't find terminal connection from call. Searching terminal connection for address");
            try {
                // An unknown extension number logs the error, leaves connections null and falls
                // through to the terminal lookup.
                Address address = tapiClient.getAddressByExtension(extension.getNumber());
                connections = Optional.ofNullable(address)
                    .map(Address::getConnections)
                    .orElse(null);
            } catch (InvalidArgumentException e) {
                logger.error("Unable to get address for extension {}", extension);
            }
        }

        if (connections == null){
            logger.debug("Didn't find terminal connection from call and address. Searching terminal connection from device");
            String name = device.getName();
            if (StringUtils.isNotEmpty(name)){
                try {
                    Terminal terminal = tapiClient.getTerminal(name);
                    List<TerminalConnection> terminalConnections =
                        Optional.ofNullable(terminal)
                        .map(Terminal::getTerminalConnections)
                        .map(Arrays::asList)
                        .orElse(Collections.EMPTY_LIST);
                    // Each terminal connection is mapped back to its Connection so that the loop
                    // below treats all three sources alike.
                    connections =
                        terminalConnections.stream()
                        .map(TerminalConnection::getConnection)
                        .toArray(Connection[]::new);
                } catch (InvalidArgumentException e) {
                    logger.error("Failed get terminal by name {}", name, e);
                }
            }
        }

        if (connections != null){
            for (Connection connection : connections) {
                TerminalConnection[] terminalConnections = connection.getTerminalConnections();
                // Null or empty terminal connection arrays are skipped, and the search moves on to
                // the next connection.
                if (terminalConnections == null || terminalConnections.length == 0){
                    logger.error("Failed to handle Call Control Request: {}, For Device: {} Reason: No Terminal Connections found. Call possibly already ended.", callHandle, device);
                    continue;
                }
                for (TerminalConnection terminalConnection : terminalConnections) {
                    // Null entries and entries in the wrong state are skipped before the terminal
                    // name is compared.
                    if (terminalConnection == null || !checkState.test(terminalConnection.getState())){
                        logger.error("Failed to handle Call Control Request: {}, For Device: {}. Reason: Terminal Connection is null or state is wrong.", callHandle, device);
                        continue;
                    }
                    Terminal terminal = terminalConnection.getTerminal();
                    // Comparing terminal and device names keeps a connection on another terminal
                    // of the same address from being picked.
                    if (terminal != null && terminal.getName()
                        .equalsIgnoreCase(device.getName())) {
                        return terminalConnection;
                    }
                    logger.error("Failed to handle Call Control Request: {}, For Device: {}. Reason: " +
                        "Terminal name doesn't match to device name - terminal name {}",
                        callHandle, device, terminal != null ? terminal.getName() : null);
                }
            }
        } else {
            logger.error("Failed to handle Call Control Request: {}, For Device: {}. Failed to find call connections", callHandle, device);
        }
        logger.error("Failed to handle Call Control Request: {}, For Device: {} Reason: Failed to find the call in correct state.", callHandle, device);
        return null;
    }



    @Override
    protected void setCallData(Call callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {
        // Not implemented
    }

    /**
     * Lists every call-control call currently on the JTAPI address for this number; an unknown
     * address gives an empty list.
     */
    private Collection<CallControlCall> getCallsByAddress(String address) throws InvalidArgumentException {
        return Optional.ofNullable(tapiClient.getAddressByExtension(address))
            .map(Address::getConnections)
            .map(Arrays::asList)
            .orElse(Collections.emptyList())
            .stream()
            .map(Connection::getCall)
            .filter(Objects::nonNull)
            .filter(call -> (call instanceof CallControlCall))
            .map(call -> (CallControlCall) call)
            .collect(Collectors.toList());
    }

    /**
     * Among the extension's calls, picks the first consult call whose current calling address is
     * the extension and whose current called address is the transfer target, compared exactly. For
     * example, if extension 1001 consults 1002, a consult call showing calling 1001 and called
     * 1002 matches.
     */
    private Optional<CiscoConsultCall> findConsultCall(Ccm.Extension extension, Ccm.Extension extensionToTransfer) throws InvalidArgumentException {
        Collection<CallControlCall> calls = getCallsByAddress(extension.getNumber());

        logger.debug("Found {} calls for extension: {}", calls.size(), extension.getNumber());
        return calls
            .stream()
            .filter(call -> (call instanceof CiscoConsultCall))
            .map(call -> (CiscoConsultCall) call)
            .filter(call -> {
                // A missing address becomes an empty string, so the equals check below never sees
                // null and a call without addresses cannot match a non-empty number.
                String calling = Optional.ofNullable(call.getCurrentCallingAddress()).map(Address::getName).orElse("");
                String called = Optional.ofNullable(call.getCurrentCalledAddress()).map(Address::getName).orElse("");
                return calling.equals(extension.getNumber()) && called.equals(extensionToTransfer.getNumber());
            })
            .findFirst();
    }

    /**
     * Reaches the original call through the consult call's consulting terminal connection, that
     * connection's Connection, and its call. Either side of the pair may be null, and both
     * complete methods check each side before acting.
     */
    private Pair<CiscoConsultCall, CallControlCall> findCallsToComplete(
        Ccm.Extension extension,
        Ccm.Extension extensionToTransfer) throws InvalidArgumentException {
        // Find consult call
        Optional<CiscoConsultCall> consultCallOptional =
            findConsultCall(extension, extensionToTransfer);

        CiscoConsultCall ciscoConsultCall = consultCallOptional
            .orElse(null);

        // Find call to transfer
        CallControlCall callControlCall = consultCallOptional
            .map(CiscoConsultCall::getConsultingTerminalConnection)
            .map(TerminalConnection::getConnection)
            .map(Connection::getCall)
            .filter(call -> (call instanceof CallControlCall))
            .map(call -> (CallControlCall) call)
            .orElse(null);

        return Pair.of(ciscoConsultCall, callControlCall);
    }

    /**
     * Appends "@" and the custom presence domain unless the username already contains "@" or the
     * domain. For example, "agent1" with domain "dom" becomes "agent1@dom", while "agent1@dom" is
     * returned unchanged. A null user gives null, and an empty username is returned as is.
     */
    private String suffixUsernameIfNeeded(Ccm.User user) {
        if (user != null){
            String domain = this.config.getCustomPresenceDomain();
            String username = user.getUsername();
            if (StringUtils.isNotEmpty(username) && !username.contains("@") && !username.contains(domain)){
                String newUsername =  String.format("%s@%s", username, domain);
                logger.info("Suffix username required - old username: {} - new username: {}",
                    username, newUsername);
                return newUsername;
            } else {
                logger.info("Suffix username is not required - username: {}",
                    username);
                return username;
            }
        }
        return null;
    }
}
