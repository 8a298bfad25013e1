/*
 * Adapts the generic PhoneSystem contract to a BlueWave server reached through BlueWaveClient.
 * initialize logs in a web API user, loads extensions, devices and users, starts a local web
 * server for data status monitor callbacks, and logs end users in according to the autologin
 * setting. Each end-user login registers a per-username path on a CTI monitor web server and
 * attaches one listener per extension to turn BlueWave CTI events into platform events. Call
 * commands look up the owning user by extension, pick a free line and device audio settings, and
 * forward to the client. loggedUsers and initialEventsSent decide when agentlogin events go out,
 * and shutdown undoes the logins and the data monitor.
 */
package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.phonesystem.ipcbluewave.bwclient.v3.jaxbgenerated.ResourceAORType;
import com.evbenex.tcc.phonesystem.ipcbluewave.line.LineStatusHolder;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti.CTIMonitorRequestParser;
import com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data.DataMonitorRequestParser;
import com.evbenex.tcc.phonesystem.ipcbluewave.session.User;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.rest.RequestEventHandler;
import com.evbenex.tcc.rest.TfWebServer;
import com.evbenex.tcc.rest.TfWebServerFactory;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.impl.ConcurrentHashSet;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class BluewaveAdapter extends PhoneSystem<BlueWaveCall> {
    private static final Logger logger = LoggerFactory.getLogger(BluewaveAdapter.class);
    /**
     * Key looked up in a device's detail map to find which handset side to use for a call.
     */
    private final static String HANDSET_SIDE_KEY = "handsetSide";
    /**
     * Key looked up in a device's detail map to find the audio device to use for a call.
     */
    private static final String AUDIO_DEVICE_KEY = "audioDevice";
    /**
     * Users whose CTI monitor was created successfully. loginUser keeps at most one entry per
     * username by removing a match before adding, and shutdown logs out whatever is here. It is a
     * concurrent set because logins, logouts and the initial event broadcast can touch it from
     * different calls.
     */
    private final Collection<Ccm.User> loggedUsers = new ConcurrentHashSet<>();
    private BlueWaveClient blueWaveClient;
    private BlueWaveConfig blueWaveConfig;
    /**
     * Result of the latest getExtensions call. Each per-extension CTI event converter created in
     * loginUser receives it.
     */
    private Collection<Ccm.Extension> extensionCollection = new ArrayList<>();
    /**
     * Numbers of extensions whose detail map marks them as private wire. Replaced by
     * findPrivateWireExtensions during _initialize. Until then it is empty, so isPrivateWire
     * answers false for every number.
     */
    private Collection<String> privateWireExtensions = new ArrayList<>();

    private ResourceChangeListener resourceChangeListener;
    /**
     * Set by sendOutInitialEvents. It is volatile so a loginUser running on another thread sees
     * the change and starts reporting its own agentlogin events.
     */
    private volatile boolean initialEventsSent;

    public BluewaveAdapter() {
        // Tells the base class which phone system this adapter serves.
        super(PhoneSystem.PHONE_SYSTEM.IPC_BLUEWAVE);
    }

    @Override
    protected boolean initialize(Properties config) {
        logger.info("Initializing Bluewave adapter ....");
        // Builds a new client from the given properties and replaces any previous one. Every later
        // call in this class goes through this field, so a reinitialize switches all traffic to
        // the new connection.
        blueWaveClient = new BlueWaveClient(new BlueWaveConfig(config));
        blueWaveConfig = blueWaveClient.getBlueWaveConfig();
        String login = blueWaveConfig.getWebApiUserLogin();
        char[] password = blueWaveConfig.getWebApiUserPassword();
        String clientType = blueWaveConfig.getWebApiUserClientType();
        // The char[] password is turned into a String only for this login call. Without a
        // logged-in web API user no data can be fetched, so the rest of startup runs only when the
        // Optional holds a user.
        Optional<User> userOptional = blueWaveClient.loginWebAPIUser(login, new String(password), clientType);
        if(userOptional.isPresent()) {
            return _initialize();
        }else {
            logger.error("Failed initialize BluewaveAdapter. Can not login web api user");
            return false;
        }
    }

    @Override
    protected boolean reinitialize(Properties config) {
        // Shutdown runs first, on the old client, so the old users' CTI monitors and the old data
        // monitor are deleted before initialize replaces blueWaveClient.
        shutdown(true);
        return initialize(config);
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * Runs the startup sequence once the web API user is logged in. It returns true even when the
     * data monitor web server or the monitor itself could not be created; those failures are only
     * logged.
     */
    private boolean _initialize() {
        logger.info("Create web api user session. Start getting needed data to start BlueWave phone system");
        //getting all available extensions
        logger.debug("Load all extensions");
        // Extensions are loaded first because this call also fills extensionCollection, and
        // private wire detection and the line status holder both need the same list.
        Collection<Ccm.Extension> extensions = getExtensions();
        findPrivateWireExtensions(extensions);
        //init line status holder with all extensions
        logger.debug("Initialize line status holder");
        LineStatusHolder.INSTANCE.init(extensions);
        //getting all available devices
        logger.debug("Load all devices");
        Collection<Ccm.Device> devices = getDevices();
        //getting all available users
        logger.debug("Load all users");
        Collection<Ccm.User> users = getUsers();
        logger.debug("Initialize resource change listener");
        // The listener is built and seeded with devices and users before the data monitor listener
        // below, which receives it and passes data monitor events to it.
        resourceChangeListener = new ResourceChangeListener(psEventListener, blueWaveClient);
        resourceChangeListener.init(devices, users);
        logger.info("Start initialize of Data Monitor");
        int dataMonitorServerPort = blueWaveConfig.getDataMonitorServerPort();
        String dataMonitorServerPath = blueWaveConfig.getDataMonitorPath();
        DataMonitorListenerImpl dataMonitorListener = new DataMonitorListenerImpl(this, blueWaveClient, resourceChangeListener);
        RequestEventHandler dataMonitorEventHandler = DataMonitorRequestParser.forPath(dataMonitorServerPath, blueWaveClient.getObjectMapper(), dataMonitorListener);
        logger.info("Start initialize web server for data monitor on port {}", dataMonitorServerPort);
        TfWebServer tfWebServer = TfWebServerFactory.INSTANCE.createSever(dataMonitorServerPort); //create web server for data monitor
        // Starts from the server's current state, so a server already running on this port is
        // reused.
        Boolean webServerStarted = tfWebServer.isRunning();
        try {
            // The || short-circuits, so run() is only called when the server is not already
            // running. get() blocks until the start finishes. If it throws, webServerStarted keeps
            // the false it got from isRunning.
            webServerStarted = webServerStarted || tfWebServer.run().get();
        } catch (InterruptedException | ExecutionException e) {
            logger.error("Failed start web server on port {}", dataMonitorServerPort);
        }
        if(webServerStarted){
            logger.info("Web sever is running on port {}", dataMonitorServerPort);
            // The handler is registered before BlueWave is asked to create the monitor, so
            // callbacks aimed at this path already have a receiver when they arrive.
            tfWebServer.registerHandler(dataMonitorServerPath, dataMonitorEventHandler);
            //Create Data Status Monitor
            String dataMonitorId = blueWaveClient.createDataMonitor(blueWaveConfig.getDataMonitorUrl());
            if(!isEmpty(dataMonitorId)){
                logger.info("Created data status monitor with resource id={}", dataMonitorId);
            }else{
                logger.error("Failed create data status monitor. Data status monitor resource id is null or empty");
            }
        }else{
            logger.error("Web server is not running on port {}", dataMonitorServerPort);
        }

        BlueWaveConfig.EndUserLogin endUserAutologin = blueWaveConfig.getEndUserAutologin();
        // Stays empty for NONE and for unknown values, so the login loop below does nothing in
        // those cases.
        Collection<Ccm.User> userToLogin = Collections.emptyList();
        switch (endUserAutologin)
        {
            case NONE:
                logger.info("Users will only log in with Data Status Monitor");
                break;
            case SESSION:
                // SESSION picks only users that BlueWave reports as having an active logon
                // session, and refreshes just their devices asynchronously.
                userToLogin = blueWaveClient.getActiveLogonSessions();
                resourceChangeListener.updateUsersDevicesAsync(userToLogin);
                logger.info("Users with active session will be log in");
                break;
            case FORCE:
                // FORCE considers every loaded user and refreshes all devices asynchronously.
                userToLogin = users;
                resourceChangeListener.updateAllDeviceAsync();
                logger.info("All users will be log in");
                break;
            default:
                logger.warn("Unknown value: {}. Users will be login from Data Status Monitor", endUserAutologin);
        }

        String autoLoginUsers = blueWaveConfig.getAutoLoginUsers();
        for (Ccm.User user : userToLogin) {
            // The configured list is split on commas, semicolons and whitespace, so "alice,
            // bob;carol" gives [alice, bob, carol]. The username must match an entry exactly,
            // because List.contains uses case-sensitive equals. A value of "*", in any case, lets
            // every candidate through.
            if (user != null && (Arrays.asList(autoLoginUsers.split("[,;\\s]+")).contains(user.getUsername()) || autoLoginUsers.equalsIgnoreCase("*"))) {
                logger.info("Auto logging in user: {}", user.getUsername());
                // forceLogin is false for autologin.
                loginUser(user, false);
            } else {
                logger.info("Not Logging in user: {}", user);
            }
        }
        return true;
    }

    @Override
    protected Collection<Ccm.User> getUsers() {
        logger.info("Start fetching users");
        return blueWaveClient.getAllUsers();
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        logger.info("Start fetching extensions");
        // Caches the fetched list in extensionCollection so that later CTI event converters reuse
        // it without another fetch.
        extensionCollection = blueWaveClient.getAllExtensions();
        return extensionCollection;
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        logger.info("Start fetching devices");
        return blueWaveClient.getAllDevice();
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

    @Override
    protected byte[] getSnapshot() {
        logger.error("Need to be implemented. Not ready for sync");
        return new byte[0];
    }

    @Override
    protected void setSnapshot(Map<String, Object> data) {
        logger.error("Need to be implemented. Not ready for sync");
    }

    @Override
    protected synchronized void loginUser(Ccm.User user, boolean forceLogin) {
        if (user == null) {
            logger.error("Failed to login user. Reason: user is null");
            return;
        }
        logger.info("Logging user {}", user.getUsername());
        if(StringUtils.isEmpty(user.getUsername())){
            logger.error("Failed to login user {}. Reason: user name is null or empty - {}", user, user.getUsername());
            return;
        }
        if (user.getExtensionsList() == null || user.getExtensionsList().isEmpty()) {
            logger.error("Failed to login user {}. Reason: user extensions is null or empty", user);
            return;
        }
        //Create Web server for CTI Monitor if not exist
        logger.info("Start initialize of web server for CTI Monitor for user {}", user);
        Integer port = blueWaveConfig.getCtiMonitorServerPort();
        // Each user gets a distinct callback path under the configured CTI path. For example
        // "/cti" and "alice" give "/cti/alice".
        String path = appendToPath(blueWaveConfig.getCtiMonitorServerPath(), user.getUsername());
        CTIMonitorRequestParser ctiMonitorRequestParser = CTIMonitorRequestParser.forPath(path, blueWaveClient.getObjectMapper());

        // All users share the single configured CTI monitor port and are told apart only by path.
        TfWebServer tfWebServer = TfWebServerFactory.INSTANCE.createSever(port);
        boolean tfWebServerRunning = tfWebServer.isRunning();
        if(!tfWebServerRunning){
            try {
                // get() blocks until the server start finishes. On failure tfWebServerRunning
                // stays false, and the login stops in the else branch below.
                tfWebServerRunning = tfWebServer.run().get();
            } catch (InterruptedException | ExecutionException e) {
                logger.error("Failed to login user {}. Reason: can't start web server for CTI monitor", user);
            }
        }
        if (tfWebServerRunning) {
            logger.debug("Logging user {}. Server is running.", user.getUsername());
            tfWebServer.registerHandler(path, ctiMonitorRequestParser);
            //Add listener for every extension
            Collection<Ccm.Extension> extensions = new HashSet<>(user.getExtensionsList());
            for (Ccm.Extension extension : extensions) {
                logger.debug("Adding event listener for user {} and extension {}", user, extension);
                // Each converter is bound to a single extension and user, so the parser fans every
                // CTI event out to all of this user's per-extension listeners.
                BlueWaveCTIMonitorEventConverter blueWaveCTIMonitorEventConverter = new BlueWaveCTIMonitorEventConverter(extension, user, extensionCollection);
                ctiMonitorRequestParser.addListener(
                        new CTIMonitorListenerImpl(this.psEventListener, blueWaveCTIMonitorEventConverter)
                );
            }
            // The callback URL sent to BlueWave gets the same username suffix as the registered
            // handler path, so pushes land on this user's parser.
            String serverURI = appendToPath(blueWaveConfig.getCtiMonitorUrl(), user.getUsername());
            logger.info("Register CTI monitor for user {} to endpoint: {}", user.getUsername(), serverURI);
            String ctiMonitor = blueWaveClient.createCTIMonitor(user.getUsername(), serverURI);
            if(!isEmpty(ctiMonitor)){
                logger.info("Create CTI monitor for user: {} with resource Id: {}", user, ctiMonitor);
                // Removing any entry with the same username before adding means a re-login
                // replaces the stored user object instead of duplicating it. The flag it returns
                // tells whether this was a re-login.
                boolean loggedInAlready = loggedUsers.removeIf(loggedUser -> loggedUser.getUsername().equals(user.getUsername()));
                loggedUsers.add(user);
                // No event is sent before sendOutInitialEvents has run, because that method
                // reports every user logged in so far. A re-login is also not reported again.
                if (initialEventsSent && !loggedInAlready) { // the users logged in at start are reported by sendOutInitialEvents
                    psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
                }
            }else{
                logger.error("Failed create CTI monitor for user: {}", user);
            }
        } else {
            logger.error("Failed to login user {}. Reason: Web server for CTI monitor is not running", user);
        }
    }

    @Override
    protected void logoutUser(Ccm.User user) {
        logger.info("Logout user {}", user.getUsername());
        // The user is dropped from loggedUsers only when BlueWave confirms the CTI monitor
        // deletion.
        boolean isDeleted = blueWaveClient.deleteCTIMonitor(user.getUsername());
        if(isDeleted){
            loggedUsers.removeIf(loggedUser -> loggedUser.getUsername().equals(user.getUsername()));
            logger.info("CTI monitor for user {} was deleted", user);
        }else{
            logger.error("Failed delete CTI monitor for user {}", user);
        }
        // The agentlogout event is sent whether or not the deletion succeeded.
        psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    @Override
    protected void originateCall(Ccm.Extension extension, String phoneToCall) {
        logger.info("Making a call using BlueWave from {} to {}", extension.getNumber(), phoneToCall);
        // Passes a null device, so getHandsetSide and getAudioDevice in the three-argument
        // overload both yield empty strings.
        originateCall(extension, null, phoneToCall);
    }

    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        logger.info("Making a call using BlueWave from {} to {} using device {}", extension.getNumber(), phoneToCall, device);
        // The BlueWave username that owns this extension number comes from the client's user
        // cache. The request is rejected without it, because the client call needs a username.
        Optional<Ccm.User> userOptional = findUserByExtension(extension.getNumber());
        if (!userOptional.isPresent()) {
            logger.error("Failed originate call from {} to {}. Reason: unable to find user login", extension.getNumber(), phoneToCall);
            return;
        }
        // Only values of 1 or more count as a usable line appearance. Null or anything below 1
        // aborts the call.
        Integer freeLineAppearance = LineStatusHolder.INSTANCE.findFreeLine(extension.getNumber());//get free line appearance
        if (freeLineAppearance == null || freeLineAppearance < 1) {
            logger.error("Failed originate call from {} to {}. Reason: unable to find free available line: {}", extension.getNumber(), phoneToCall, freeLineAppearance);
            return;
        }
        // Handset side and audio device come from the given device's detail map, or are empty
        // strings when the device or keys are missing.
        String handsetSide = getHandsetSide(device);
        String audioDevice = getAudioDevice(device);
        // The dialled number is checked against the private wire extension numbers, and the client
        // is told whether to place a private wire call.
        boolean privateWire = isPrivateWire(phoneToCall);
        Ccm.User user = userOptional.get();
        logger.info("Originate call from {} to {} with user login = {}, line appearance = {}, handset side = {} and audio device = {}",
                extension.getNumber(), phoneToCall, user.getUsername(), freeLineAppearance, handsetSide, audioDevice);
        String callResourceId = blueWaveClient.originateCall(user.getUsername(), extension.getNumber(), freeLineAppearance, phoneToCall, handsetSide, audioDevice, privateWire);
        if(isNotEmpty(callResourceId)){
            logger.info("Created call from {} to {} with call resource id {}", extension.getNumber(), phoneToCall, callResourceId);
        }else{
            logger.error("Failed to initiate call from {} to {}. Reason: have not received back callResourceId: {}",
                    extension.getNumber(), phoneToCall, callResourceId);
        }
    }

    @Override
    protected void answerCall(BlueWaveCall callHandle, Ccm.User user) {
        logger.info("Answering call for BlueWave for call {}. Answer by {}", callHandle, user);
        // The primary extension of the requesting user is resolved first. Its number is then used
        // to find the cached BlueWave user whose username goes to the client.
        Ccm.Extension extension = UserInformationRetriever.getPrimaryExtension(user);
        if(extension == null){
            logger.error("Failed to answer call {} and user {}. Reason: not found extension", callHandle, user);
            return;
        }
        Optional<String> userNameOptional = findUserByExtension(extension.getNumber())
                .map(Ccm.User::getUsername);
        if(!userNameOptional.isPresent()){
            logger.error("Failed to answer call {} and user {}. Reason: not found username", callHandle, user);
            return;
        }
        // Unlike originateCall, audio settings here come from the first of the user's devices
        // whose detail map has a non-empty value for the key.
        String handsetSide = getHandsetSide(user);
        String audioDevice = getAudioDevice(user);
        // Private wire status is judged by the call's AOR rather than by a dialled number.
        boolean isPrivateWire = isPrivateWire(callHandle.getAor());
        String callResourceId = blueWaveClient.answerCall(callHandle, handsetSide, audioDevice, userNameOptional.get(), isPrivateWire);
        if(isNotEmpty(callResourceId)){
            logger.info("Call answered by {} with call resource id {}", callHandle.getAor(), callResourceId);
        }else{
            logger.error("Failed answer call {}. Reason: have not received back callResourceId: {}", callHandle, callResourceId);
        }
    }

    @Override
    protected void holdCall(BlueWaveCall callHandle, Ccm.User user) {
        logger.info("Holding call for BlueWave for call {}. Call hold by {}", callHandle, user);
        // Hold needs only BlueWave's resource id for the call. A call handle without one is
        // rejected before contacting the server.
        String callResourceId = callHandle.getResourceId();
        if(isEmpty(callResourceId)){
            logger.error("Failed to hold call {}. Reason: unable to get call resource id - {}", callHandle, callResourceId);
            return;
        }
        logger.info("Hold call {} with call resource id = {}", callHandle, callResourceId);
        boolean isHoldCall = blueWaveClient.holdCall(callHandle.getResourceId());
        if(isHoldCall){
            logger.info("Call {} held success", callHandle);
        }else{
            logger.error("Failed hold call {}.", callHandle);
        }
    }

    @Override
    protected void retrieveCall(BlueWaveCall callHandle, Ccm.User user) {
        logger.info("Retrieving call for BlueWave for call {}. Call Retrieve by {}", callHandle, user);
        // Retrieval follows the same lookups as answerCall: primary extension, then cached
        // username, then the user's device audio settings.
        Ccm.Extension extension = UserInformationRetriever.getPrimaryExtension(user);
        if(extension == null){
            logger.error("Failed to retrieve call {} and user {}. Reason: not found extension", callHandle, user);
            return;
        }
        Optional<String> userNameOptional = findUserByExtension(extension.getNumber())
                .map(Ccm.User::getUsername);
        if(!userNameOptional.isPresent()){
            logger.error("Failed to retrieve call {} and user {}. Reason: not found username", callHandle, user);
            return;
        }
        String handsetSide = getHandsetSide(user);
        String audioDevice = getAudioDevice(user);
        // As in answerCall, the call's AOR decides the private wire flag.
        boolean isPrivateWire = isPrivateWire(callHandle.getAor());
        logger.info("Retrieve call {} with handset side = {} and audio device = {}", callHandle, handsetSide, audioDevice);
        String callResourceId = blueWaveClient.retrieveCall(callHandle, handsetSide, audioDevice, userNameOptional.get(), isPrivateWire);
        if(isNotEmpty(callResourceId)){
            logger.info("Call {} retrieved success with call resource id {}", callHandle, callResourceId);
        }else{
            logger.error("Failed retrieve call {}. Reason: have not received back callResourceId: {}", callHandle, callResourceId);
        }

    }

    @Override
    protected void hangupCall(BlueWaveCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
        logger.info("Hangup call for BlueWave for call {}. Call hangup by {}", callHandle, user);
        // Hang up, like hold, addresses the call only by its resource id. The user and endpoint
        // arguments are used for logging only.
        String callResourceId = callHandle.getResourceId();
        if(isEmpty(callResourceId)){
            logger.error("Failed to hangup call {}. Reason: unable to get call resource id - {}", callHandle, callResourceId);
            return;
        }
        logger.info("Hangup call {} with call resource id = {}", callHandle, callResourceId);
        boolean isHangupCall = blueWaveClient.hangupCall(callResourceId);
        if(isHangupCall){
            logger.info("Call {} hangup success", callHandle);
        }else{
            logger.error("Failed hangup call {}", callHandle);
        }
    }

    @Override
    protected void muteCall(BlueWaveCall callHandle, Ccm.Extension extension) {

    }

    @Override
    protected void unmuteCall(BlueWaveCall callHandle, Ccm.Extension extension) {

    }

    @Override
    public void sendDTMF(BlueWaveCall call, Ccm.User user, String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    @Override
    protected void transferCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
        logger.warn("Not implemented yet");
    }

    @Override
    protected void conferenceCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToAdd) {

    }

    @Override
    protected void completeConferenceCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {

    }

    @Override
    protected void cancelConferenceCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {

    }

    @Override
    protected void cancelTransferCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {

    }

    @Override
    protected void completeTransferCall(BlueWaveCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {

    }

    @Override
    protected TfCallUserData getUserToUserInfo(BlueWaveCall callHandle) {
        return null;
    }

    @Override
    protected String getUserStatus(Ccm.User user) {
        return null;
    }

    @Override
    protected void setUserStatus(Ccm.User user, Ccm.UserStatus status) {

    }

    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
        return Collections.emptyList();
    }

    @Override
    protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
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

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.info("Start BlueWave shutdown process");
        logger.debug("Number of logged user: {}", loggedUsers.size());
        // logoutUser removes each successfully logged-out user from loggedUsers while this loop
        // walks over the same concurrent set. Each user also produces an agentlogout event.
        for (Ccm.User loggedUser : loggedUsers) {
            logger.debug("Logout user {}", loggedUser);
            logoutUser(loggedUser);
        }
        // The data monitor is deleted after the per-user CTI monitors.
        blueWaveClient.deleteDataMonitor();
        logger.info("End BlueWave shutdown process");
        return true;
    }

    @Override
    protected void sendOutInitialEvents() {
        // The flag is set before the broadcast, so a loginUser finishing after this point reports
        // its own event instead of depending on this loop.
        initialEventsSent = true;
        loggedUsers.forEach(user -> psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success")));
    }

    @Override
    public boolean reconnect() {
        // Reconnecting is a full reinitialize with the application's current configuration, which
        // logs users out and runs the whole startup again.
        return reinitialize(MainVerticle.appConfig.toProperties());
    }

    @Override
    protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
        logger.warn("Not implemented yet");
        return null;
    }

    @Override
    protected JsonObject getCapabilities() {
        //Create Call Controls
        CapabilitiesBuilder callControls = new CapabilitiesBuilder();
        // Answer, dial, hold and hang up are the call controls marked supported. Every other
        // listed control is reported as not supported.
        callControls.addSupported(CallSupportedCapability.ANSWER);
        callControls.addSupported(CallSupportedCapability.DIAL);
        callControls.addSupported(CallSupportedCapability.HOLD);
        callControls.addNotSupported(CallSupportedCapability.BLIND_TRANSFER);
        callControls.addNotSupported(CallSupportedCapability.WARM_TRANSFER);
        callControls.addSupported(CallSupportedCapability.HANGUP);
        callControls.addNotSupported(CallSupportedCapability.SWITCH);
        callControls.addNotSupported(CallSupportedCapability.SEND_DTMF);
        callControls.addNotSupported(CallSupportedCapability.MUTE);
        callControls.addNotSupported(CallSupportedCapability.CONFERENCE);
        callControls.addNotSupported(CallSupportedCapability.CALL_RECORDING);
        //Agent Controls
        CapabilitiesBuilder capabilitiesBuilder = new CapabilitiesBuilder();
        // The call controls are nested as the value of the CALL_CONTROLS entry in the outer
        // capability set.
        capabilitiesBuilder.add(CallSupportedCapability.CALL_CONTROLS, true, callControls.getCapabilities());
        // The agent leg capability is listed as false and carries an allowDisconnect option, also
        // false.
        capabilitiesBuilder.add(AgentSupportedCapability.AGENT_LEG, false,
                Collections.singletonMap("allowDisconnect",
                        false));
        capabilitiesBuilder.addSupported(AgentSupportedCapability.AGENT_SESSION);
        capabilitiesBuilder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
        capabilitiesBuilder.addNotSupported(AgentSupportedCapability.AGENT_STATUS);
        capabilitiesBuilder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
        capabilitiesBuilder.addNotSupported(AgentSupportedCapability.TEST_CALL);
        return capabilitiesBuilder.toJson();
    }

    /**
     * Scans every cached user's extensions for an exact number match. The break leaves only the
     * inner loop, so when several users share a number the last one in the cache's iteration order
     * is returned. It returns empty when no user has the number.
     */
    private Optional<Ccm.User> findUserByExtension(String extension) {
        Ccm.User user = null;
        Collection<Ccm.User> users = blueWaveClient.getUsersFromCache();
        for (Ccm.User user1 : users) {
            for (Ccm.Extension extension1 : user1.getExtensionsList()) {
                if (extension1.getNumber().equals(extension)) {
                    user = user1;
                    break;
                }
            }
        }
        return Optional.ofNullable(user);
    }

    /**
     * Joins each segment after a single slash, adding one only when the text so far does not
     * already end with "/". For example ("/cti/", "bob") gives "/cti/bob", and ("/cti", "a", "b")
     * gives "/cti/a/b". With no segments the path comes back unchanged.
     */
    public String appendToPath(String path, String... appeendix) {
        StringBuilder stringBuilder = new StringBuilder(path);
        for (String s : appeendix) {
            if(!stringBuilder.toString().endsWith("/")){
                stringBuilder.append("/");
            }
            stringBuilder.append(s);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the first non-empty value for the key across the user's devices, in list order. It
     * returns null when the user or its device list is null, or when no device has a non-empty
     * value.
     */
    private String getValueFromDeviceMap(Ccm.User user, String key){
        if(user == null){
            logger.debug("Unable to find value for {} in device detail map. Reason user is null.", key);
            return null;
        }
        List<Ccm.Device> devicesList = user.getDevicesList();
        if(devicesList == null){
            logger.debug("Unable to find value for {} in device detail map. Reason user device list is null", key);
            return null;
        }
        Optional<String> handsetOptional = devicesList.stream()
                .map(device -> getValueFromDeviceMap(device, key))
                .filter(StringUtils::isNotEmpty)
                .findFirst();
        return handsetOptional.orElse(null);
    }

    /**
     * Null-safe at each step: a null device, a null detail map or a missing key all give null
     * instead of throwing.
     */
    private String getValueFromDeviceMap(Ccm.Device device, String key){
        return Optional.ofNullable(device)
                .map(Ccm.Device::getDeviceDetailMapMap)
                .map(stringStringMap -> stringStringMap.get(key))
                .orElse(null);
    }

    /**
     * Turns a missing value into an empty string, so the BlueWave client always gets a non-null
     * handset side.
     */
    private String getHandsetSide(Ccm.User user){
        String handsetSide = getValueFromDeviceMap(user, HANDSET_SIDE_KEY);
        return Optional.ofNullable(handsetSide).orElse("");
    }

    private String getAudioDevice(Ccm.User user){
        String audioDevice = getValueFromDeviceMap(user, AUDIO_DEVICE_KEY);
        return Optional.ofNullable(audioDevice).orElse("");
    }

    /**
     * The device-based variants serve originateCall, where an explicit device, possibly null, is
     * given instead of a user.
     */
    private String getHandsetSide(Ccm.Device device){
        String handsetSide = getValueFromDeviceMap(device, HANDSET_SIDE_KEY);
        return Optional.ofNullable(handsetSide).orElse("");
    }

    private String getAudioDevice(Ccm.Device device){
        String audioDevice = getValueFromDeviceMap(device, AUDIO_DEVICE_KEY);
        return Optional.ofNullable(audioDevice).orElse("");
    }

    @Override
    protected void setCallData(BlueWaveCall callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {
        //not implemented yet
    }

    /**
     * Finds private wire extensions and save them in the cache
     * */
    private void findPrivateWireExtensions(Collection<Ccm.Extension> extensions) {
         // Replaces the cache with a set of numbers. An extension counts as private wire when its
         // "type" detail equals the PRIVATE AOR value, ignoring case. A missing type defaults to
         // "" and never matches. Null extensions and empty numbers are skipped.
         privateWireExtensions = extensions.stream()
                .filter(Objects::nonNull) //avoid null extensions
                .filter(extension -> extension.getExtensionDetailMapOrDefault("type", "").equalsIgnoreCase(ResourceAORType.PRIVATE.value())) //get private wire extensions only
                .map(Ccm.Extension::getNumber) //get number of the extension
                .filter(StringUtils::isNotEmpty) //excluding null or empty extensions
                .collect(Collectors.toSet());
    }

    @Override
    protected String prefixPhoneIfNeeded(String phoneToCall) {
        logger.info("Checking the phone number {} if a prefix is needed", phoneToCall);
        // Private wire numbers are dialled exactly as given. Every other number goes through the
        // base class's prefix rules.
        if(isPrivateWire(phoneToCall)){
            logger.info("Found phone number {} in private wire extensions. Prefix is not needed", phoneToCall);
            return phoneToCall;
        }
        logger.info("Not found phone number {} in private wire extensions. Prefix is needed", phoneToCall);
        return super.prefixPhoneIfNeeded(phoneToCall);
    }

    private boolean isPrivateWire(String phoneNumber){
        // Exact string match against the cached extension numbers, so a number with a prefix or
        // spaces is not recognised as private wire.
        return privateWireExtensions.contains(phoneNumber);
    }
}
