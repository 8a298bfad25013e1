/*
 * Connects the generic PhoneSystem layer to a Finesse contact-center server. Agent and call
 * actions become REST requests made through a new RestClient bound to the primary host, and server
 * events arrive over one XMPP session per logged-in extension, whose listener feeds
 * psEventListener. Most call-control methods find the acting agent by extension in extensionCache,
 * so loginUser must have run for that extension first. initialize must run before anything else:
 * it builds the config, then stores the server's system info and version, then performs
 * auto-login. The public static maps hold consult and conference state, which every instance
 * shares.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.mapper.callmapper.CiscoFinesseCallMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSAgentDirectoryUtils;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.SystemInfo;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.Contact;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.PhoneBook;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppClient;
import com.evbenex.tcc.phonesystem.ciscofinesse.xmpp.XmppItemEventListener;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;
import com.evbenex.tcc.tfcloud.Ccm.CcmResponse;
import com.evbenex.tcc.tfcloud.Ccm.Endpoint;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserQueue;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;

import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.XMPPException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The type argument makes CiscoFinesseCall the call handle that every call-control override
 * receives and passes on to the RestClient.
 */
public class CiscoFinesseAdapter extends PhoneSystem<CiscoFinesseCall> {

    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseAdapter.class);
    /**
     * Static, so one cache serves all adapter instances and every XmppItemEventListener created in
     * loginUser and reconnect; each entry expires 10,000 ms after it was written.
     */
    private static Cache<String, String> notificationsCache = CacheBuilder.newBuilder().expireAfterWrite(10000, TimeUnit.MILLISECONDS).build();

    private CiscoFinesseConfig config;
    /**
     * Not read or written here. It is handed to each XmppItemEventListener this instance creates,
     * so all of them share one map.
     */
    private HashMap<String, CiscoFinesseCall> callsCache = new HashMap<>();

    /**
     * Maps an extension number to the XMPP client logged in for it. An entry is stored only after
     * both the XMPP and REST logins succeed, and it is removed on logout.
     */
    private HashMap<String, XmppClient> xmppClientMap = new HashMap<>();
    /**
     * Holds the users built by the most recent auto-login pass and is exposed through
     * getAutoUsers.
     */
    private Collection<User> autoUsers = new ArrayList<>();
    /**
     * Maps an extension number to the user logged in on it. getUserFromCache reads this map, so
     * call actions run with the credentials of whoever logged in on that extension, not with those
     * of the user object passed in.
     */
    private HashMap<String, Ccm.User> extensionCache;
    /**
     * Written first by saveSysInfo from the server's system info, then overwritten in initialize
     * by the version name from getFinesseVersion.
     */
    private String environmentType;
    private String deploymentType;
    /**
     * Maps the consulting extension to an insertion-ordered map of consulted endpoint name to the
     * two parent participants of the consulted call. conferenceCall fills it.
     */
    public static ConcurrentHashMap<String, LinkedHashMap<String, Collection<Participant>>> parentParticipants = new ConcurrentHashMap<>();
    /**
     * Maps a dialler extension to the number it last dialled. originateCall records it, and
     * conferenceCall falls back on it when the call handle names no other party.
     */
    public static ConcurrentHashMap<String, String> callInitialParticipants = new ConcurrentHashMap<>();
    /**
     * conferenceCall replaces the whole map with an empty one, so every consult clears the
     * counters of all extensions.
     */
    public static ConcurrentHashMap<String, Integer> consultHeldCounter = new ConcurrentHashMap<>();
    /**
     * Maps an extension to the user cached for it when a conference was completed.
     * hangupCallRemotely uses it to hang up with that user's credentials.
     */
    public static HashMap<String, Ccm.User> conferenceUsers = new HashMap<>();
    public static String configHost = "";
    /**
     * Stays null until a FinesseVersionIdentifier is built successfully. A later failed attempt
     * leaves the earlier value in place.
     */
    private FinesseVersionIdentifier finesseVersionIdentifier = null;

    /**
     * Only hands the phone-system kind and the call mapper to the base class. No server contact
     * happens until initialize.
     */
    public CiscoFinesseAdapter() {
        super(PhoneSystem.PHONE_SYSTEM.CISCO_FINESSE, new CiscoFinesseCallMapper());
        extensionCache = new HashMap<>();
    }

    /**
     * Builds a new client on every call from the configured primary host. config must already be
     * set by initialize or setConfig, or this throws a NullPointerException.
     */
    protected RestClient getRestClient(){
        return new RestClient(config.getPrimaryHost());
    }

    /**
     * The config must be built first, because getRestClient and getAdminUser both read it.
     * saveSysInfo then writes the server's XMPP domain into that config before auto-login creates
     * any XmppClient from it. A failed system-info read is only logged and start-up continues. Any
     * exception, including a TccException from an auto-login, makes this return false.
     */
    @Override
    protected boolean initialize(Properties config) {
        try {
            logger.info("Initializing Connection to Cisco Finesse ...");

            // A JVM-wide system property, so it applies to the whole process and not just to this
            // adapter.
            System.setProperty("java.net.preferIPv4Stack", "true");

            this.config = new CiscoFinesseConfig(config);
            // Also sets environmentType, which is overwritten two steps later.
            Boolean systemSaved = saveSysInfo();

            if (systemSaved){
                logger.debug("SysInfo saved. Follow up on setting environment, when blindTransfer will be ready!");
            } else logger.error("Getting system info from Rest api failed.");

            this.environmentType = getFinesseVersion();

            if(this.config.getAutologin()!=null && !this.config.getAutologin().isEmpty()) {
                autoLoginUsers(config);
            }

            return true;
        }
        catch (Exception e) {
            logger.error("Failed to initialize Cisco Finesse Adapter", e);
            return false;
        }
    }

    /**
     * Returns the name of the recognised server version. It falls back to a fixed literal when the
     * identifier cannot be built and none existed before, or when the version is none of the three
     * known ones. Only the three listed checked exceptions are caught here; a runtime exception
     * reaches initialize's catch.
     */
    protected String getFinesseVersion() {
        try {
            finesseVersionIdentifier = new FinesseVersionIdentifier(getRestClient(), getAdminUser());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to identify finesse version", e);
        }

        if(finesseVersionIdentifier == null)
            return "UCCX";
        if(finesseVersionIdentifier.getVersion() == FinesseVersionIdentifier.ver.UCCX_11_5)
            return FinesseVersionIdentifier.ver.UCCX_11_5.getName();
        if(finesseVersionIdentifier.getVersion() == FinesseVersionIdentifier.ver.UCCX_12_0)
            return FinesseVersionIdentifier.ver.UCCX_12_0.getName();
        if(finesseVersionIdentifier.getVersion() == FinesseVersionIdentifier.ver.UCCX_12_5)
            return FinesseVersionIdentifier.ver.UCCX_12_5.getName();

        return "UCCX";
    }

    /**
     * Runs initialize again in full. XMPP clients and caches from the earlier run are kept as they
     * are.
     */
    @Override
    protected boolean reinitialize(Properties config) {
        return initialize(config);
    }

    @Override
    protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
        return null;
    }

    /**
     * The two checks are independent. A value of four or more characters, such as "1001" or
     * "1001,1002", goes through the first branch, and "*" (length 1) goes only through the second.
     * Values of two or three characters log nothing further and log no one in. A TccException from
     * any loginUser ends the loop and propagates.
     */
    private void autoLoginUsers(Properties propsConfigSaved) throws TccException {
        logger.info("autologin list shows like this_1 :" + this.config.getAutologin());
        if (this.config.getAutologin().length() >= 4) {
            String textExt= this.config.getAutologin();

            logger.info("autologin length bigger than 4 digits :" + textExt);
            this.autoUsers = getAutologinUsersFromProps(textExt, propsConfigSaved);

            for ( Ccm.User crtUser : this.autoUsers ) {
                logger.info("autologin with:" + getAnyExtension(crtUser).getNumber());
                this.loginUser(crtUser, false);
            }
        }
        if (this.config.getAutologin().equalsIgnoreCase("*")) {

            String textExt= this.config.getAutologin();

            logger.info("autologin is using the * character; all users from config.properties will be logged in: " + textExt);
            this.autoUsers = getAutologinUsersFromProps(textExt, propsConfigSaved);

            for ( Ccm.User crtUser : this.autoUsers ) {
                logger.info("autologin with:" + getAnyExtension(crtUser).getNumber());
                this.loginUser(crtUser, false);
            }

        }

    }

    /**
     * On any failure the error is logged and the shared immutable empty list is returned, so
     * callers must not add to it.
     */
    @Override
    protected Collection<User> getUsers() {
        try {
            RestClient rc = getRestClient();
            return rc.getUsers(getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to get users: ", e);
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<Ccm.Extension> getExtensions() {
        try {
            RestClient rc = getRestClient();
            return rc.getExtensions(getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
        }
        return Collections.EMPTY_LIST;
    }
    /**
     * Builds the credentials used for server-wide queries and logouts from the configured username
     * and password. It carries no extension.
     */
    protected Ccm.User getAdminUser(){
        return Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(this.config.getPassword())).build();
    }

    @Override
    protected Collection<Ccm.Device> getDevices() {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected Collection<String> getGroups() {
        return null;
    }

    @Override
    protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
        try {
            return getRestClient().getQueues(getAdminUser());
        } catch (Exception e) {
            logger.error("Failed to get queues: ", e);
        }
        return new HashMap<>();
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

    /**
     * If someone holds the extension, that user is logged out and the entry removed. logoutUser
     * already removes the entry, so the extra removal is harmless. An extension that nobody holds
     * is only logged.
     */
    protected void forceLogoutUser(Ccm.User user, String extensionNumber) {

        String username = user.getUsername();
        logger.info("User {} has requested force login. Checking to see if anyone is using extension {}. ", username, extensionNumber);
        Ccm.User otherUser = null;

        if (this.extensionCache.containsKey(extensionNumber)) {

            otherUser = this.extensionCache.get(extensionNumber);
            logoutUser(otherUser);
            this.extensionCache.remove(extensionNumber);

            logger.info("Force logging out User: {} Reason: User: {} requested force Login", otherUser.getUsername(), user.getUsername());
        } else {
            logger.info("forceLogin was set to true, but is not required. Extension {} is not in use.", extensionNumber);
        }
    }

    /**
     * A user counts as valid when it is non-null and its password is non-empty. The username is
     * not checked.
     */
    public boolean isValidUser(User u){
        if (u == null || StringUtils.isEmpty(u.getPassword())) {
            logger.error("User is null or password is empty. {}", u);
            return false;
        }
        logger.info("Valid user found.");
        return true;
    }

    /**
     * Runs getUpdateUser, then validates the user; an invalid user raises AGENT_LOGIN_FAILED. If
     * the extension is already held, it logs that holder out first. It then logs in over XMPP,
     * then over REST, sends the agentlogin event, and only after that fills both caches. A user
     * with no extensions is only logged, and no event is sent. XMPP or IO failures become
     * AGENT_LOGIN_AUTHENTICATION_FAILURE, and the caches then hold nothing for the extension.
     */
    @Override
    protected void loginUser(User user, boolean forceLogin) throws TccException {

        try {
            user = this.getUpdateUser(user);
            String username = user.getUsername();
            Collection<Extension> extensionsList = user.getExtensionsList();

            if (!extensionsList.isEmpty()) {
                RestClient rc = getRestClient();
                Extension extension = getAnyExtension(user);
                String number = extension.getNumber();

                if (!this.isValidUser(user)) {
                    logger.error("Invalid user: {}", user.getUsername());
                    throw new TccException(String.format("Will not try to login user with invalid information: %s", user.getUsername()), TccException.ErrorCode.AGENT_LOGIN_FAILED);
                }

                // If there is an active user in cache via same extension...
                if (this.getUserFromCache(user) != null) {
                    // log the old one off.
                    logger.warn("User already logged in to extension: {}. Will try to logout first.",number);
                    // logoutUser looks up the current holder by extension, so the REST logout goes
                    // out with that holder's credentials. It also removes the extension's XMPP
                    // client and cache entries and sends an agentlogout event.
                    logoutUser(user);
                }

                logger.info("CiscoFinesseAdapter: loginUser(): User: {} Extension: {} ",
                        username, number);

                // Because a logout above removes the map entry, a new client is created whenever
                // the extension was held. The new listener is bound to this user and to the shared
                // notification and call caches.
                XmppClient xmppClient = this.xmppClientMap.get(number);
                if (xmppClient == null) {
                    logger.info("Creating new XMPP Client for user: {}", username);
                    XmppItemEventListener listener = new XmppItemEventListener(this.psEventListener, notificationsCache, callsCache, user, this);
                    xmppClient = new XmppClient(this.config, listener);
                    xmppClient.initialize();
                    logger.info("created xmppclient for user {}",number);
                }
                // If the REST login below fails, this XMPP client is not stored in xmppClientMap.
                xmppClient.loginUser(user);
                rc.loginUser(user);

                logger.info("Sending login event for user: {} in place: {}", user.getUsername(), number);
                this.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogin", "success"));
                
                logger.debug("User {} with extension {} saved in xmppClientMap ", user.getUsername(), number);
                xmppClientMap.put(number, xmppClient);
                logger.debug("User {} with extension {} saved in extensionCache ", user.getUsername(), number);
                this.extensionCache.put(number, user);

            } else {
                logger.error("Failed to login user. Reason: Primary extension is missing for user: {}", username);
            }
        }
        catch (XMPPException | IOException e) {
            logger.error("Failed to login user: {}", user.getUsername(), e);
            throw new TccException(String.format("Failed to Login user: {}", e.getMessage(), user.getUsername()), TccException.ErrorCode.AGENT_LOGIN_AUTHENTICATION_FAILURE);
        }
    }

    /**
     * Returns its argument unchanged. It is protected, so a subclass can replace the user before
     * loginUser uses it.
     */
    protected Ccm.User getUpdateUser(Ccm.User user) {
        return user;
    }

    /**
     * The REST logout uses the cached holder of the extension when there is one, and otherwise the
     * given user. The admin credentials are passed along with it. The XMPP disconnect, however,
     * uses the given user's name. Errors are logged and swallowed. The agentlogout event sits
     * outside the try, so it is sent even when the logout failed.
     */
    @Override
    protected void logoutUser(User user) {
        try {
            String extension = getAnyExtension(user).getNumber();
            RestClient rc = getRestClient();

            logger.info("CiscoFinesseAdapter: logoutUser(): user: {} ",
                    user.getUsername());

            Ccm.User cacheUser = this.getUserFromCache(user); // get the the user from our cache
            Ccm.User adminUser = Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(this.config.getPassword())).build();

            // if user doesn't exist in cache
            if (cacheUser == null) {
                rc.logoutUser(user,adminUser);
            } else {
                rc.logoutUser(cacheUser,adminUser);
            }

            XmppClient xmppClient = this.xmppClientMap.get(extension);
            if(xmppClient != null) {
                xmppClient.disconnect(user.getUsername());
            }

            this.xmppClientMap.remove(extension);
            this.extensionCache.remove(extension);

            logger.info("Sending logout event for user: {} in place: {}", user.getUsername(), extension);
        }
        catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }
        this.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
    }

    /**
     * Works like logoutUser with two differences. The extension's XMPP client is dropped from the
     * map without disconnect being called. The agentlogout event is sent only when every step
     * succeeds.
     */
    public void logoutInvalidUser(Ccm.User user) {
        try {
            String extension = getAnyExtension(user).getNumber();

            logger.info("CiscoFinesseAdapter: logoutInvalidUser(): user: {} ", user.getUsername());
            Ccm.User cacheUser = this.getUserFromCache(user); // get the the user from our cache
            Ccm.User adminUser = Ccm.User.newBuilder().setUsername(config.getUsername()).setPassword(new String(this.config.getPassword())).build();
            RestClient rc = getRestClient();

            if (cacheUser == null){
                rc.logoutUser(user,adminUser);
            } else {
                rc.logoutUser(cacheUser,adminUser);
            }

            this.xmppClientMap.remove(extension);
            this.extensionCache.remove(extension);

            logger.info("Sending logout event for user: {} in place: {}", user.getUsername(), extension);
            this.psEventListener.handleEvent(new AgentActionEvent(user, "agentlogout", "success"));
        }
        catch (Exception e) {
            logger.error("Failed to logout user: {} ", user.getUsername(), e);
        }
    }

    /**
     * Finds the caller by building a user that has only the dialler extension. The dialled number
     * is recorded before the REST request so that a later conferenceCall can find the far party.
     * If nobody is logged in on the extension, the lookup yields null, using it throws, and the
     * exception is caught and logged. Nothing is recorded or dialled.
     */
    @Override
    protected void originateCall(Ccm.Extension diallerExt, String dialledNum) {
        logger.info("CiscoFinesseAdapter: originateCall(): diallerExt: {}, dialledNum {}",
                diallerExt, dialledNum);
        try {
            User cacheUser = this.getUserFromCache(Ccm.User.newBuilder().addExtensions(diallerExt).build());
            logger.debug("User retrieved from cache for originateCall is {} for extension {}", cacheUser.getUsername(),diallerExt.getNumber());
            callInitialParticipants.put(diallerExt.getNumber(), dialledNum);
            RestClient rc = getRestClient();
            rc.originateCall(cacheUser,dialledNum);
        } catch (Exception e) {
            logger.error("Failed to get extensions: ", e);
        }

    }

    /**
     * The device argument is only logged. Dialling goes through the two-argument overload.
     */
    @Override
    protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
        logger.warn("Making call using Cisco Finesse from {} to {} using device {}. Device is ignored.", extension.getNumber(), phoneToCall, device);
        originateCall(extension,phoneToCall);
    }

    /**
     * Gson turns the whole handle into JSON for the log. The answer is sent with the credentials
     * cached for the user's extension. A null user or a failed request is only logged.
     */
    @Override
    protected void answerCall(final CiscoFinesseCall callHandle, final User user) {

        logger.info("CiscoFinesseAdapter: answerCall(): callHandle: {}, user {}",
                new Gson().toJson(callHandle), user != null ? user.getUsername() : null);

        if (user != null) {
            try {
                Ccm.User cacheUser = this.getUserFromCache(user);
                RestClient rc = getRestClient();
                logger.debug("CiscoFinesseAdapter: answerCall");
                rc.answerCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to answer call: ", e);
            }
        }
        else {
            logger.error("Failed to answer call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * Same pattern as answerCall: the cached user for the extension acts, and failures and a null
     * user are only logged.
     */
    @Override
    protected void holdCall(final CiscoFinesseCall callHandle, final User user) {
        logger.info("CiscoFinesseAdapter: Hold Call(): callHandle: {}, user {}",
                callHandle, user != null ? user.getUsername() : null);

        if (user != null) {
            try {
                Ccm.User cacheUser = this.getUserFromCache(user);
                RestClient rc = getRestClient();
                rc.holdCall(cacheUser,callHandle);
            } catch (Exception e) {
                logger.error("Failed to hold call: ", e);
            }
        }
        else {
            logger.error("Failed to hold call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * Takes the call back from hold with the extension's cached user. Failures and a null user are
     * only logged.
     */
    @Override
    protected void retrieveCall(final CiscoFinesseCall callHandle, final User user) {
        logger.info("CiscoFinesseAdapter: Retrieve: callHandle: {}, user {}",
                callHandle, user != null ? user.getUsername() : null);

        if (user != null) {
            try {
                Ccm.User cacheUser = this.getUserFromCache(user);
                RestClient rc = getRestClient();
                rc.retrieveCall(cacheUser,callHandle);
            } catch (Exception e) {
                logger.error("Failed to retrieve call: ", e);
            }
        }
        else {
            logger.error("Failed to retrieve call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * The user lookup is outside the try, so a TccException from it reaches the caller. For a
     * ringing inbound call, a disabled workaround flag raises HANGUP_NOT_AVAILABLE. With the flag
     * on, the call is answered and then hung up. answerCall swallows its own errors, so the hangup
     * request is sent either way.
     */
    @Override
    protected void hangupCall(final CiscoFinesseCall callHandle, final User user, Ccm.Endpoint endpointTarget) throws TccException {

        logger.info("CiscoFinesseAdapter: hangupCall(): callHandle: {}, user {}",
                callHandle, user != null ? user.getUsername() : null);
        logger.info("callHandle(): {},", new Gson().toJson(callHandle));
        
        if (user != null) {
            Ccm.User cacheUser = this.getUserFromCache(user);
            RestClient rc = getRestClient();

            // hangup is not available for ringing inbound calls
            if(callHandle.getDirection() == CallEvent.PSCallDirection.Inbound) {
                if(callHandle.getStatus() == CallEvent.PSCallStatus.Ringing) {

                    // check if forcing hangup is allowed
                    if(!config.getUseHangUpWorkaround()) {
                        throw new TccException("Hangup is not available. Set ciscofinesse.callcontrol.reject.call.force to true to use workaround for the issue", TccException.ErrorCode.HANGUP_NOT_AVAILABLE);
                    } else {
                        // do workaround -> call will be answered and then dropped
                        logger.info("Using workaround for hangup.");
                        answerCall(callHandle, user);
                    }
                }
            }

            try {
                rc.hangupCall(cacheUser, callHandle);
            } catch (Exception e) {
                logger.error("Failed to hangup call: ", e);
            }
        } else {
            logger.error("Failed to hangup call. Reason: empty user information received from Tenfold app");
        }
    }

    /**
     * Builds a call handle from the raw XMPP event and hangs it up as the user
     * completeConferenceCall stored for extensionA. If no user is stored, this only logs.
     */
    public void hangupCallRemotely(final String extensionA, FinesseCallEvent fce) {
        CiscoFinesseCall callHandle = new CiscoFinesseCall(fce);
        Ccm.User cacheUser = conferenceUsers.get(extensionA);
        if (cacheUser != null){
            try {
                RestClient rc = getRestClient();
                rc.hangupCall(cacheUser,callHandle);
            } catch (Exception e) {
                logger.error("Failed to hangup call: ", e);
            }
        } else logger.error("Failed to hangup call. Reason: conferenceUser does not have this extension {}", extensionA);

    }

    @Override
    protected void muteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {

    }

    @Override
    protected void unmuteCall(CiscoFinesseCall callHandle, Ccm.Extension extension) {

    }

    @Override
    public void sendDTMF(CiscoFinesseCall call, Ccm.User user, final String dtmfKey) {
        logger.warn("sendDTMF not implemented yet");
    }

    /**
     * The endpoint's name is used as the target extension number. The acting user comes from the
     * cache entry for the given extension, and failures are logged.
     */
    @Override
    protected void transferCall(CiscoFinesseCall callHandle, Extension extension, Endpoint endpointToTransfer) {
        Ccm.Extension extensionToTransfer = Ccm.Extension.newBuilder().setNumber(endpointToTransfer.getName()).build();
        logger.info("CiscoFinesseAdapter: transferCall(): callHandle: {}, extension {}, extensionToTransfer {} ",
                callHandle, extension, extensionToTransfer);
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();

        if (user != null) {
            try {
                Ccm.User cacheUser = this.getUserFromCache(user);
                RestClient rc = getRestClient();
                rc.blindTransfer(cacheUser, callHandle, extensionToTransfer);
            } catch (Exception e) {
                logger.error("Failed to transfer call: ", e);
            }
        }
        else {
            logger.error("Failed to Blind Transfer call. Reason: User may not be logged in.");
        }
    }

    /**
     * Queries the team's agents as the given user. A failure is only logged.
     */
    protected void getAgentsWithStatus(String teamId, User user) {
        try {
            RestClient rc = getRestClient();
            rc.getAgentsWithStatusForTeamId(teamId, user);
        } catch (Exception e) {
            logger.error("Failed to get agents list: ", e);
        }
    }

    /**
     * Despite its name, this only starts a consult call. It also records the two parties of the
     * original call so that later events can be tied back to them. Example: 1001 is talking to
     * 2002 and consults 3003, which gives parentParticipants["1001"]["3003"] = [1001, 2002]. If
     * the handle lists only 1001, but 1001 had dialled 2002 through originateCall, the result is
     * the same. A second consult from 1001 to 3003 replaces that entry.
     */
    @Override
    protected void conferenceCall(CiscoFinesseCall callHandle, Extension extensionFrom, Endpoint endpointToConference) {
        Ccm.Extension extensionToConference = Ccm.Extension.newBuilder().setNumber(endpointToConference.getName()).build();
        logger.info("CiscoFinesseAdapter: conferenceCall(): callHandle: {}, extensionFrom {}, extensionToConference {} ",
                new Gson().toJson(callHandle), extensionFrom, extensionToConference);

        logger.debug("Resetting held events counter: consultHeldCounter");
        consultHeldCounter = new ConcurrentHashMap<>();

        Participant par1 = new Participant();
        par1.setMediaAddress(extensionFrom.getNumber());

        // The other party is the first participant whose media address differs from the consulting
        // extension.
        Optional<Participant> par2 = callHandle.getParticipants().stream()
                .filter(p -> !p.getMediaAddress().equals(par1.getMediaAddress())).findFirst();

        Collection<Participant> parentsParticip = new ArrayList<>();
        parentsParticip.add(par1);
        if (par2.isPresent() && !par2.equals(null)) {
            parentsParticip.add(par2.get());
        }
        else if (callInitialParticipants.containsKey(par1.getMediaAddress())){
            Participant p3 = new Participant();
            p3.setMediaAddress(callInitialParticipants.get(par1.getMediaAddress()));
            parentsParticip.add(p3);
            logger.debug("For consult in case A called C and A consult B");
        } else logger.error("Only one parent can't set parent Participants");

        logger.info("CiscoFinesseAdapter: callHandle.getParticipants(): {} ", new Gson().toJson(parentsParticip));

        // For 1001 consulting 3003 the key is "1001_3003". It appears only in the log line below,
        // because the map itself is keyed by extension and then by endpoint.
        String key = getParentParticipantsKey(extensionFrom, endpointToConference);

        if (parentParticipants.containsKey(extensionFrom.getNumber())){
            parentParticipants.get(extensionFrom.getNumber()).put(endpointToConference.getName(), parentsParticip);
        } else {
            LinkedHashMap<String,Collection<Participant>>  consultsForExtension = new LinkedHashMap<>();
            consultsForExtension.put(endpointToConference.getName(), parentsParticip);
            parentParticipants.put(extensionFrom.getNumber(),consultsForExtension);
        }

        logger.debug("Added key {} to parentParticipants cache.", key);

        try {
            // Uses the extension overload directly. A null extension raises a TccException, which
            // the catch below logs.
            Ccm.User cacheUser = this.getUserFromCache(extensionFrom);
            RestClient rc = getRestClient();
            rc.consultCallOnly(cacheUser, callHandle, extensionToConference.getNumber());
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    /**
     * Joins the extension number and the endpoint name with an underscore, for example
     * "1001_3003".
     */
    public String getParentParticipantsKey(Extension extensionFrom, Endpoint endpointToConference){
        return extensionFrom.getNumber()+"_"+endpointToConference.getName();
    }

    /**
     * Same joining scheme as getParentParticipantsKey, applied to two plain strings.
     */
    public String getInitialParticipantsKey(String extensionFrom, String endpointTo){
        return extensionFrom+"_"+endpointTo;
    }
    /**
     * Joins the two extension numbers, for example "1001_3003".
     */
    public String getConferenceUsersKey(Extension extensionFrom, Extension extensionToConference){
        return extensionFrom.getNumber()+"_"+extensionToConference.getNumber();

    }

    /**
     * The primary host and the cached user for extensionFrom are stored before the REST request,
     * and they stay stored even if that request fails. hangupCallRemotely later reads the user
     * from conferenceUsers under that extension number.
     */
    @Override
    protected void completeConferenceCall(CiscoFinesseCall callHandle, Extension extensionFrom, Extension extensionToConference) {
        logger.info("CiscoFinesseAdapter: completeConferenceCall(): callHandle: {}, extensionFrom {}, extensionToConference {} ",
        callHandle, extensionFrom, extensionToConference);
        logger.info("callHandle(): {},", new Gson().toJson(callHandle));

        String key = extensionFrom.getNumber();

        configHost = this.config.getPrimaryHost();

        try {
            Ccm.User cacheUser = this.getUserFromCache(extensionFrom);
            this.conferenceUsers.put(extensionFrom.getNumber(), cacheUser);

            logger.debug("Added key {} to conferenceUsers cache.", key);

            RestClient rc = getRestClient();
            rc.conferenceCallSetAfterConsult(cacheUser, callHandle, extensionToConference.getNumber());
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    @Override
    protected void cancelConferenceCall(CiscoFinesseCall callHandle, Extension extension, Extension extensionToTransfer) {

    }

    @Override
    protected void cancelTransferCall(CiscoFinesseCall callHandle, Extension extension, Extension extensionToTransfer) {

    }

    /**
     * Completes a consult by transferring the call. It acts as the user cached for extensionFrom,
     * and failures are logged.
     */
    @Override
    protected void completeTransferCall(CiscoFinesseCall callHandle, Extension extensionFrom, Extension extensionToTransfer) {
        logger.info("CiscoFinesseAdapter: completeTransferCall(): callHandle: {}, extensionFrom {}, extensionToTransfer {} ",
                callHandle, extensionFrom, extensionToTransfer);

        Ccm.User user = Ccm.User.newBuilder().addExtensions(extensionFrom).build();
        try {
            Ccm.User cacheUser = this.getUserFromCache(user);
            RestClient rc = getRestClient();
            rc.transferAfterConsultCall(cacheUser, callHandle, extensionToTransfer);
        } catch (Exception e) {
            logger.error("Failed to conference call: ", e);
        }
    }

    @Override
    protected TfCallUserData getUserToUserInfo(CiscoFinesseCall callHandle) {
        return null;
    }

    /**
     * Queries status with the passed user as is, not the cached one. Parse and IO errors become a
     * STATUS_FAILED TccException.
     */
    @Override
    protected String getUserStatus(final User user) throws TccException {
        try {
            RestClient rc = getRestClient();
            return rc.getUserStatus(user);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            logger.error("Failed to Get User Status user: {}", user.getUsername(), e);
            throw new TccException(String.format("Failed to Get user Status user: %s", user.getUsername()), TccException.ErrorCode.STATUS_FAILED);
        } 
    }

    /**
     * A TccException from the cache lookup is caught here with the other errors, so a failed
     * status change is only logged and never reaches the caller.
     */
    @Override
    protected void setUserStatus(final User user, final Ccm.UserStatus status) {
        logger.trace("Set status: {} {}", user.getUsername() ,status);

        try {

            // the REST API names the user only: take the extension it is logged in on
            Ccm.User cacheUser = user.getExtensionsCount() > 0 ? this.getUserFromCache(user)
                    : extensionCache.values().stream().filter(u -> u.getUsername().equals(user.getUsername())).findFirst().orElse(null);
            RestClient rc = getRestClient();

            rc.setUserStatus(cacheUser,status);
        } catch (ParserConfigurationException | SAXException | TccException | IOException e) {
            logger.error("Failed to Set User Status user: {}", user.getUsername(), e);
        }
    }


    /**
     * On failure the stack trace goes to standard error and the shared immutable empty list is
     * returned.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserWrapupStatuses(){
        try {
            RestClient rc = getRestClient();
            return rc.getUserWrapupReasons(this.getAdminUser());
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    protected boolean validateConfigProperty(final Properties config, final String value) {
        return false;
    }

    /**
     * Returns the deployment type reported by the server, or null until saveSysInfo has succeeded.
     */
    @Override
    protected String getPhoneSystemDetails() {
        return this.deploymentType;
    }

    /**
     * After initialize this holds the name from getFinesseVersion, not the raw environment type
     * from the system info. The declared exceptions are never thrown.
     */
    public String getEnvironmentType() throws ParserConfigurationException, SAXException, IOException {
        return environmentType;
    }

    /**
     * Returns false when the server gives no system info. Otherwise it copies the XMPP domain into
     * the config, where the XMPP clients are later built from it, and stores the environment and
     * deployment types. One particular deployment type only adds a log line.
     */
    private boolean saveSysInfo() throws ParserConfigurationException, SAXException, IOException, TransformerException {
        RestClient rc = getRestClient();
        SystemInfo si = rc.getSysInfo(this.getAdminUser());
        if (si!=null) {

            if (si.getDeploymentType().equals("UCCE")) {
                logger.info("Deployed Cisco Finesse is UCCE.");
            }

            this.config.setXmppDomain(si.getXmppDomain());
            this.environmentType = si.getEnvironmentType();
            this.deploymentType = si.getDeploymentType();

            logger.info("Saved this.environmentType value: {} and also this.config.xmppDomain is: {} ", this.environmentType, this.config.getXmppDomain());
            return true;
        }
        logger.info("Failed to retrieve system info. Please check configuration.");
        return false;
    }

    /**
     * Accepts three forms: a comma-separated list, a single extension, or "*". For each extension
     * it reads cisco.extension.<ext>.username, .password and .userid. The username is required, or
     * the entry is skipped. A missing password becomes "" and a missing userid leaves the id
     * unset. Entries are not trimmed, so "1001, 1002" looks up keys for " 1002". Any exception is
     * printed and the users built so far are returned.
     */
    public Collection<User> getAutologinUsersFromProps(String extList, Properties prop) {

        logger.info("CiscoFinesseAdapter: getAutologinUsersFromProps(): extList {} ",
                extList);

        Collection<User> autologinusers = new ArrayList<User>();
        try {
            if (!extList.equalsIgnoreCase("*")){
                if (extList.contains(",")) {
                    // Example: "1001,1002" gives two users, each with one extension, provided both
                    // username keys exist.
                    for (String ext:extList.split(",")){
                        ext = String.valueOf(ext);
                        String username = "";
                        String password = "";
                        String userid = "";
                        // handle username and password from global cisco properties
                        if (null != prop.getProperty("cisco.extension." + ext + ".username")){
                            username = prop.getProperty("cisco.extension." + ext + ".username");
                            if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                                password = prop.getProperty("cisco.extension." + ext + ".password");
                            }else logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing password for this extension", ext);
                            if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                                userid = prop.getProperty("cisco.extension." + ext + ".userid");
                            }else logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing userid for this extension", ext);
                            Extension extension = Extension.newBuilder().setNumber(ext).build();

                            User.Builder builder = User.newBuilder();
                            builder.setUsername(username);
                            builder.setPassword(password);
                            if (!userid.isEmpty()) {
                                builder.setId(userid);
                            }
                            builder.addExtensions(extension);
                            User user = builder.build();
                            autologinusers.add(user);
                        }
                        else logger.error("autologin parameter in config.properties files contains entry {}, but config.properties is missing username for this extension", ext);
                    }
                } else {
                    String ext = String.valueOf(extList);
                    // Text after the last dot is dropped, so "1001.0" becomes "1001".
                    if (ext.contains(".")){
                        ext = ext.substring(0, ext.lastIndexOf("."));
                    }
                    logger.info("autologin list has 1 item: {}", ext);

                    String username = "";
                    String password = "";
                    String userid = "";
                    // handle username and password from global cisco properties
                    if (null != prop.getProperty("cisco.extension." + ext + ".username")){
                        username = prop.getProperty("cisco.extension." + ext + ".username");
                        if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                            password = prop.getProperty("cisco.extension." + ext + ".password");
                        }else logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing password for this extension",ext);

                        if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                            userid = prop.getProperty("cisco.extension." + ext + ".userid");
                        }else logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing userid property for this extension",ext);


                        Extension extension = Extension.newBuilder().setNumber(ext).build();
                        User.Builder builder = User.newBuilder();
                        builder.setUsername(username);
                        builder.setPassword(password);
                        if (!userid.isEmpty()) {
                            builder.setId(userid);
                        }
                        builder.addExtensions(extension);
                        User user = builder.build();
                        autologinusers.add(user);
                    }
                    else logger.error("autologin parameter in config.properties files contains 1 entry {}, but config.properties is missing username for this extension",ext);
                }
            } else {
                logger.info("Login all users if '*' is set for autologin");
                Set<String> keys = prop.stringPropertyNames();

                // Only extensions that have some key containing both "cisco.extension" and
                // "userid" are found. The third dot-separated segment is the extension:
                // "cisco.extension.1001.userid" gives "1001". The result order follows the
                // property-name set and is not sorted.
                for (String key : keys) {
                    if (key.contains("cisco.extension") && key.contains("userid")) {
                        String[] segments = key.split("\\.");
                        String ext = segments[2];
                        String username = "";
                        String password = "";
                        String userid = "";

                        // handle username and password from global cisco properties
                        if (null != prop.getProperty("cisco.extension." + ext + ".username")){
                            username = prop.getProperty("cisco.extension." + ext + ".username");
                            if (null != prop.getProperty("cisco.extension." + ext + ".password")) {
                                password = prop.getProperty("cisco.extension." + ext + ".password");
                            }
                            if (null != prop.getProperty("cisco.extension." + ext + ".userid")) {
                                userid = prop.getProperty("cisco.extension." + ext + ".userid");
                            }

                            Extension extension = Extension.newBuilder().setNumber(ext).build();
                            User.Builder builder = User.newBuilder();
                            builder.setUsername(username);
                            builder.setPassword(password);
                            if (!userid.isEmpty()) {
                                builder.setId(userid);
                            }
                            builder.addExtensions(extension);
                            User user = builder.build();
                            autologinusers.add(user);
                        }
                        else logger.error("autologin is '*' and config.properties contains entry {}, but is missing username for this extension", ext);
                    }
                }
            }
        }catch (Exception ex){
            System.out.println("Error in handling the props file " + ex);
        }

        return autologinusers;
    }

    @Override
    protected boolean shutdown(boolean beforeRefresh) {
        logger.warn("Not implemented yet");
        return true;
    }

    /**
     * systeminfo queries the server each time, but the environment type it reports is the stored
     * version name. userstatus answers "not logged in" for an extension with no cached user. Any
     * exception ends the command with an "error" entry holding the message, which reads "null"
     * when there is none.
     */
    @Override
    protected DebugResult executeDebugCommand(final DebugCommand debugCommand) {
        // systeminfo: what the Finesse server says of itself; userstatus {extension...}: Finesse state of the users logged in there
        DebugResult result = new DebugResult();
        try {
            if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "systeminfo")) {
                SystemInfo si = getRestClient().getSysInfo(getAdminUser());
                result.addResult("deploymentType", si.getDeploymentType());
                result.addResult("environmentType", environmentType);
                result.addResult("xmppDomain", si.getXmppDomain());
                result.addResult("status", si.getStatus());
            } else if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "userstatus")) {
                for (String extension : debugCommand.getArguments()) {
                    User user = extensionCache.get(extension);
                    result.addResult(extension, user == null ? "not logged in" : getRestClient().getUserStatus(user));
                }
            } else {
                result.addResult("error", "Unknown command " + debugCommand.getCommand() + "; known: systeminfo, userstatus");
            }
        } catch (Exception e) {
            logger.error("Debug command {} failed", debugCommand, e);
            result.addResult("error", String.valueOf(e.getMessage()));
        }
        return result;
    }

    /**
     * For every cached extension, the old XMPP client is disconnected and a new client with a new
     * listener, bound to the cached user, is logged in and put in its place. REST sessions are not
     * touched. The first XMPP or IO failure stops the loop and returns false; extensions not yet
     * reached keep their old client.
     */
    @Override
    public boolean reconnect() {
        logger.info("Reconnecting the XMPP sessions of the users on extensions {}", extensionCache.keySet());
        try {
            for (Map.Entry<String, Ccm.User> entry : extensionCache.entrySet()) {
                xmppClientMap.get(entry.getKey()).disconnect(entry.getValue().getUsername());
                XmppClient xmppClient = new XmppClient(this.config, new XmppItemEventListener(this.psEventListener, notificationsCache, callsCache, entry.getValue(), this));
                xmppClient.initialize();
                xmppClient.loginUser(entry.getValue());
                xmppClientMap.put(entry.getKey(), xmppClient);
            }
            return true;
        } catch (XMPPException | IOException e) {
            logger.error("Failed to reconnect", e);
            return false;
        }
    }

    /**
     * Builds the JSON capability map the client reads. Call controls are a nested group. The agent
     * leg is reported as unsupported, with disconnect disallowed, and then the agent-level
     * features follow.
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
        // not supported
        callControls.addNotSupported(CallSupportedCapability.SWITCH);
        callControls.addNotSupported(CallSupportedCapability.SEND_DTMF);
        callControls.addNotSupported(CallSupportedCapability.MUTE);
        callControls.addNotSupported(CallSupportedCapability.CONFERENCE);
        callControls.addNotSupported(CallSupportedCapability.CALL_RECORDING);

        CapabilitiesBuilder builder = new CapabilitiesBuilder();

        builder.add(CallSupportedCapability.CALL_CONTROLS, true, callControls.getCapabilities());
        builder.add(AgentSupportedCapability.AGENT_LEG, false, Collections.singletonMap( "allowDisconnect", false));

        // supported
        builder.addSupported(AgentSupportedCapability.AGENT_SESSION);
        builder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
        builder.addSupported(AgentSupportedCapability.AGENT_STATUS);
        // not supported
        builder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
        builder.addNotSupported(AgentSupportedCapability.TEST_CALL);

        return builder.toJson();
    }

    /**
     * Loads config.properties from the classpath and prints the users the "*" auto-login rule
     * would produce, plus the XMPP port. The constructor makes no connection, so nothing talks to
     * the server. A missing resource throws, and the catch prints the exception.
     */
    public static void main(String args[]) {
        try {
            CiscoFinesseAdapter cfa=new CiscoFinesseAdapter();
            
            ClassLoader cl = CiscoFinesseAdapter.class.getClassLoader();
            URL appURL = cl.getResource("config.properties");

            Properties config = new Properties();
            config.load(appURL.openStream());
            
            String listA ="*";

            System.out.println("List of users: "+ cfa.getAutologinUsersFromProps(listA,config));
            System.out.println("port: "+ config.getProperty("ciscofinesse.server.xmppPort"));
            
 
       } catch (Exception ex) {
              ex.printStackTrace();  
        }  
 
    }

    public CiscoFinesseConfig getConfig() {
        return config;
    }
    
    public void setConfig(CiscoFinesseConfig config) {
        this.config = config;
    }

    /**
     * Returns the live list from the last auto-login pass, not a copy.
     */
    public Collection<User> getAutoUsers() {
        return autoUsers;
    }

    /**
     * Resolves the user through one of its extensions and then looks that number up in the cache.
     */
    protected Ccm.User getUserFromCache(final Ccm.User user) throws TccException {
        return this.getUserFromCache(getAnyExtension(user));
    }

    /**
     * A null extension raises AGENT_DOES_NOT_EXIST. An extension nobody is logged in on returns
     * null, and callers that go on to use the result may then fail.
     */
    protected Ccm.User getUserFromCache(final Ccm.Extension extension) throws TccException {
        logger.debug("Retrieve user from Cache for Extension: {}", extension);
        if (extension != null) {
            return this.extensionCache.get(extension.getNumber());
        } else throw new TccException("Failed to retrieve User From Cache.", TccException.ErrorCode.AGENT_DOES_NOT_EXIST);
    }

    /**
     * Asks the server, as admin, for the reason codes of the NOT_READY status. On failure it logs
     * and returns the immutable empty list.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserNotReadyStatuses(){
        try {
            RestClient rc = getRestClient();
            return rc.getUserReasonCodesForStatus(this.getAdminUser(), CiscoFinesseStatuses.Status.NOT_READY.toString());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to retrieve Not Ready Status. Reason: ", e);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Makes no server call. It always returns one entry whose status and reason code are both
     * "Available".
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserReadyStatuses(){
        Collection<Ccm.UserStatus> agentReadyStatuses = new ArrayList<>();

        String label = "Available";
        String status = "Available";

        agentReadyStatuses.add(Ccm.UserStatus.newBuilder().setStatus(status).setReasonCode(label).build());
        logger.info("getUserReadyStatuses: Reason code {}, status {} ",label, status);

        return agentReadyStatuses;

    }

    /**
     * Same as getUserNotReadyStatuses, but asks for the LOGOUT status's reason codes.
     */
    @Override
    protected Collection<Ccm.UserStatus> getUserLogoutStatuses(){
        try {
            RestClient rc = getRestClient();
            return rc.getUserReasonCodesForStatus(this.getAdminUser(), CiscoFinesseStatuses.Status.LOGOUT.toString());
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to retrieve Logout Statuses. Reason: ", e);
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns a single directory entry. Its children path, "phonebook", is the same word
     * getAgentDirectories checks as a directory type to list the phonebooks.
     */
    private Collection<AgentDirectoryEntry> getRootDirectories() {
        logger.debug("getRootDirectories(): started");
        AgentDirectoryEntry phonebook = AgentDirectoryEntry.newBuilder()
                .setLabel("Phonebook")
                .setChildrenpath("phonebook")
                .setType("directory")
                .build();
        logger.debug("CFA: getRootDirectories() called.");
        Collection<AgentDirectoryEntry> dirs = new ArrayList<>();
        dirs.add(phonebook);
        logger.debug("getRootDirectories(): returns: {}", dirs);
        return dirs;
    }

    /**
     * Makes one directory entry per phonebook the admin can see, with the phonebook name as both
     * label and children path.
     */
    private Collection<AgentDirectoryEntry> getSecondLevelDirectories() throws ParserConfigurationException, SAXException, IOException {
        RestClient rc = getRestClient();
        final Collection<PhoneBook> phonebook = rc.getPhonebooksList(this.getAdminUser());
        Collection<AgentDirectoryEntry> dirs = new ArrayList<>();
        for (PhoneBook phBook : phonebook){
            AgentDirectoryEntry contact = AgentDirectoryEntry.newBuilder()
                    .setLabel(phBook.getPhonebookName())
                    .setChildrenpath(phBook.getPhonebookName())
                    .setType("directory")
                    .build();
            dirs.add(contact);
        }
        logger.debug("getSecondLevelDirectories(): returning: {}", new Gson().toJson(dirs));
        return dirs;
    }

    /**
     * Looks up each contact's phone number in the user map fetched as admin, and uses the matching
     * user's id as both label and children path. If the user fetch fails, the map stays empty.
     */
    private Collection<AgentDirectoryEntry> getThirdLevelDirectories(PhoneBook phonebookSelected) throws ParserConfigurationException, SAXException, IOException {
        HashMap<String, User> users = new HashMap<>();
        RestClient rc = getRestClient();
        try {
            users = rc.getUsersHashMap(this.getAdminUser());
        } catch (Exception e) {
            logger.error("getAgentDirectories(): Couldn't get the list of users.");
        }
        Collection<AgentDirectoryEntry> dirs = new ArrayList<>();
        String uri = phonebookSelected.getPhonebookUri();
        ArrayList<Contact> contactsList = rc.getContactsListForPhonebook(this.getAdminUser(), uri);

        for (Contact contact : contactsList) {
            String contactExtension = contact.getPhoneNumber();
            User user = users.get(contactExtension);
            AgentDirectoryEntry agent = AgentDirectoryEntry.newBuilder()
                    .setLabel(user.getId())
                    .setChildrenpath(user.getId())
                    .setType("directory")
                    .build();
            dirs.add(agent);
        }
        return dirs;
    }

    /**
     * For each query, an entry matches if its label contains the query, ignoring case, or if all
     * of its endpoint names contain it. An entry with no endpoints therefore matches every query.
     * Duplicates are removed within one query but not across queries, so the queries "ann","ann"
     * list each match twice. The order within a query comes from a set.
     */
    private Collection<AgentDirectoryEntry> filterAgentsExtension(Collection<AgentDirectoryEntry> dirs, Collection<String> querySearchParams) {
        logger.debug("filterDirectories(): started for dirs: {}", new Gson().toJson(dirs));
        List<AgentDirectoryEntry> multipleQueryResultsList = new ArrayList<>();
        for (String queryString : querySearchParams) {
            logger.debug("queryString is: {}", queryString);
            List<AgentDirectoryEntry> labelFiltered = dirs.stream()
                    .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
                    .collect(Collectors.toList());
            logger.debug("labelFiltered: {}", new Gson().toJson(labelFiltered));
            List<AgentDirectoryEntry> endpointNameFiltered = dirs.stream()
                    .filter(directory -> directory.getEndpointsList().stream().allMatch(endpoint -> endpoint.getName().toLowerCase().contains(queryString.toLowerCase())))
                    .collect(Collectors.toList());
            logger.debug("endpointNameFiltered: {}", endpointNameFiltered);
            List<AgentDirectoryEntry> mergedLists = Stream.concat(labelFiltered.stream(), endpointNameFiltered.stream())
                    .collect(Collectors.toSet())
                    .stream()
                    .collect(Collectors.toList());
            multipleQueryResultsList.addAll(mergedLists);
        }
        logger.debug("filterDirectories(): returns: {}", new Gson().toJson((multipleQueryResultsList)));
        return multipleQueryResultsList;
    }
    /**
     * Picks a view from the params. An empty query with some query strings gives the root. An
     * empty type gives an empty list. The "agent-directory" type with an empty query, or the
     * "phonebook" type, lists the phonebooks. Any other type lists the contacts of every
     * phonebook, and "agentskill" also appends one skill entry per queue. Parse or IO errors give
     * an empty builder.
     */
    @Override
    protected CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
        try {
            logger.debug("agentDirectoryParams contains: {}", new Gson().toJson(agentDirectoryParams));
            // first view
            if(StringUtils.isEmpty(agentDirectoryParams.getQuery()) && !agentDirectoryParams.getQueryStrings().isEmpty()) {
                logger.debug("agentDirectoryParams has empty query. Caling getRootDirectories()");
                return CcmResponse.newBuilder().addAllAgentDirectories(getRootDirectories());
            }

            // second view
            String dirType = agentDirectoryParams.getType();
            String queryIDType = "agentGroupID";
            String queryIDValue = null;
            Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();
            logger.debug("queryStrings: {}",new Gson().toJson(queryStrings));
            Collection<AgentDirectoryEntry> dirs = new ArrayList<>();
            RestClient rc = getRestClient();

            if (!StringUtils.isEmpty(dirType)) {
                // dirType: agent-directory
                if (dirType.equalsIgnoreCase("agent-directory") && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
                    logger.debug("dirType is 'agent-directory'. Returning second level directories.");
                    dirs = getSecondLevelDirectories();
                    return CcmResponse.newBuilder().addAllAgentDirectories(dirs);
                }

                // look up phonebooks - dirType: phonebook
                if (dirType.equalsIgnoreCase("phonebook")) {
                    logger.debug("dirType is 'phonebook'. Returning second level directories.");
                    dirs = getSecondLevelDirectories();
                    return CcmResponse.newBuilder().addAllAgentDirectories(dirs);
                }
                // third view: contacts of all phonebooks, labelled as "First Last (extension)"
                final Collection<PhoneBook> phonebook = rc.getPhonebooksList(this.getAdminUser());

                for (PhoneBook phBook : phonebook){
                    logger.trace("CiscoFinesseAdapter: getAgentDirectories(): checking phonebook: {}",phBook.toString());

                    String uri = phBook.getPhonebookUri();
                    ArrayList<Contact> contactsList = rc.getContactsListForPhonebook(this.getAdminUser(), uri);
                    logger.trace("contactsList: {}",new Gson().toJson(contactsList));

                    // Each contact becomes an agent entry with its number as its only endpoint,
                    // labelled like "Ann Lee (1001)".
                    for (Contact contact : contactsList) {
                        logger.trace("CiscoFinesseAdapter: getAgentDirectories(): checking contact: {}", new Gson().toJson(contact));
                        String contactExtension = contact.getPhoneNumber();
                        logger.trace("CFA: contactExtension {}, dirType: {}, phBookName: {}", contactExtension, dirType, phBook.getPhonebookName());

                        List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();
                        phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(contactExtension).build());

                        String label = String.format("%s %s (%s)", contact.getFirstName(), contact.getLastName(), contactExtension);

                        AgentDirectoryEntry entry = AgentDirectoryEntry.newBuilder()
                                .setLabel(label)
                                .addAllEndpoints(phoneNumberList)
                                .setType("agent")
                                .build();
                        dirs.add(entry);
                        logger.trace("Agent Directory unfiltered: {}", new Gson().toJson(dirs));
                    }
                    // filtering of agents
                    if (!queryStrings.isEmpty()) {
                        dirs = PSAgentDirectoryUtils.filterDirectories(dirs, queryStrings);
                    }
                    logger.trace("List of agents in DirectoryEntry: {}", new Gson().toJson(dirs));
                }

                // Skill entries are added after contact filtering, so query strings do not filter
                // them.
                if (dirType.equalsIgnoreCase("agentskill")) {
                    Collection<UserQueue> queues = getAllQueues();
                    for(UserQueue queue: queues) {
                        final List<Endpoint> phoneNumberList = new ArrayList<>();
                        phoneNumberList.add(Endpoint.newBuilder()
                                .setName(queue.getName())
                                .setType(Endpoint.Type.AgentSkill)
                                .build());
                        AgentDirectoryEntry entry = AgentDirectoryEntry.newBuilder()
                                .setLabel(queue.getName())
                                .addAllEndpoints(phoneNumberList)
                                .setType("skill")
                                .build();
                        dirs.add(entry);
                    }
                }

                return CcmResponse.newBuilder().addAllAgentDirectories(dirs);
            }
            return CcmResponse.newBuilder().addAllAgentDirectories(dirs);
        } catch (IOException | SAXException | ParserConfigurationException e) {
            logger.error("Failed to retrieve Not Ready Status. Reason: ", e);
        }
        return CcmResponse.newBuilder();
    }

    @Override
    protected void setCallData(CiscoFinesseCall callHandle, User user, final List<QueryParam> queryParamsList) {

    }
}
