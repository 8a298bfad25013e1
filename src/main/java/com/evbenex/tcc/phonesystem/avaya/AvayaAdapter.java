/*
 * Bridges the generic PhoneSystem layer to an Avaya AES server by turning agent, status,
 * call-control, DTMF and directory requests into CSTA requests on a ServiceProvider's services.
 * initialize must run first: it reads the properties, opens the provider, fetches the services,
 * creates the station map, picks the IVR source and registers a listener on each configured skill.
 * monitorExtension creates one AvayaStation per extension, and the call-control methods read that
 * station's recorded calls and events to choose the connection to act on. addExtension and
 * removeExtension keep skill membership, which feeds users, queues, directories and snapshots.
 * reconnect rebuilds provider, services, stations and listeners after a lost session.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.CSTACommonArguments;
import ch.ecma.csta.binding.ClearCall;
import ch.ecma.csta.binding.ClearConnection;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.CrossRefIDorSnapshotDeviceData;
import ch.ecma.csta.binding.DeleteMessage;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.Endpoint;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.GenerateDigits;
import ch.ecma.csta.binding.GenerateDigitsResponse;
import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.HoldCall;
import ch.ecma.csta.binding.HoldCallResponse;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.PlayEvent;
import ch.ecma.csta.binding.RetrieveCall;
import ch.ecma.csta.binding.ReviewEvent;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotCallResponseInfo;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceDataList;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.binding.SnapshotDeviceResponseInfo;
import ch.ecma.csta.binding.SubjectDeviceID;
import ch.ecma.csta.binding.SuspendPlayEvent;
import ch.ecma.csta.binding.SuspendRecordEvent;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.binding.VoiceAttributeChangedEvent;
import ch.ecma.csta.binding.types.AgentState;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.binding.types.LocalConnectionState;
import ch.ecma.csta.binding.types.PendingAgentState;
import ch.ecma.csta.binding.types.ReqAgentState;
import ch.ecma.csta.callcontrol.CallControlServices;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.errors.ResourceBusyException;
import ch.ecma.csta.errors.SubscribedResourceAvailabilityException;
import ch.ecma.csta.logical.LogicalDeviceFeatureServices;
import ch.ecma.csta.monitor.MonitoringServices;
import ch.ecma.csta.snapshot.SnapshotServices;
import ch.ecma.csta.voiceunit.VoiceUnitAdapter;
import ch.ecma.csta.voiceunit.VoiceUnitServices;

import com.avaya.api.media.audio.Audio;
import com.avaya.cmapi.ServiceProvider;
import com.avaya.cmapi.callinformation.CallInformationServices;
import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;
import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.SelectiveListening;
import com.avaya.csta.binding.SelectiveListeningHold;
import com.avaya.csta.binding.SelectiveListeningRetrieve;
import com.avaya.csta.binding.SetAgentStatePrivateData;
import com.avaya.csta.binding.TerminalReregisteredEvent;
import com.avaya.csta.binding.TerminalUnregisteredEvent;
import com.avaya.csta.binding.types.RegistrationState;
import com.avaya.csta.binding.types.WorkMode;
import com.avaya.csta.device.DeviceServices;
import com.avaya.csta.registration.RegistrationAdapter;
import com.google.common.cache.Cache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.TccStatus.Status;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollAlgorithm;
import com.evbenex.tcc.phonesystem.avaya.agentstatus.PollManager;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.BreezeContextStoreConnector;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataExchange;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataSimple;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.MSSQLConnector;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.CustomIVRDataExchange;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.custom.IbmIvrCache;
import com.evbenex.tcc.phonesystem.avaya.reconnection.ReconnectionHandler;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaTenfoldEventController;
import com.evbenex.tcc.phonesystem.cache.UsernameExtensionCacheEvent;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.Ccm.QueryParam;
import com.evbenex.tcc.tfcloud.Ccm.User;
import com.evbenex.tcc.tfcloud.Ccm.UserStatus;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kong.unirest.UnirestInstance;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Call handles passed in by the PhoneSystem base class are AvayaCall objects, which the methods
 * below resolve against the per-extension station state before sending any CSTA request.
 */
public class AvayaAdapter extends PhoneSystem<AvayaCall> {

   private static final Logger logger = LoggerFactory.getLogger(AvayaAdapter.class);

   /**
    * Keys read from the Properties passed to initialize. The call server, external address flag,
    * switch name and skill list keys are read without a default and then trimmed, so a missing key
    * throws a NullPointerException that initialize catches, making it return false.
    */
   private static final String PROP_FILE_CALL_SERVER = "avayaaes.callserver";
   private static final String PROP_FILE_IGNORE_EXTERNAL_ADDRESS = "avayaaes.ignoreexternaladdress";
   private static final String PROP_FILE_SWITCH_NAME = "avayaaes.switchname";
   private static final String PROP_FILE_CONFERENCE_MODE = "avayaaes.conferencemode";
   /**
    * The value chosen here decides which IVRDataExchange implementation initialize builds; it is
    * read with an empty default, which falls through to the simple implementation.
    */
   private static final String PROP_FILE_IVR_DATASOURCE = "avayaaes.ivrdatasource";
   /**
    * Names the IVR data key that holds the called party; when absent, initialize keeps
    * "skill_vdn".
    */
   private static final String PROP_FILE_IVRDATA_CALLED_PARTY_KEY = "avayaaes.calldata.calledparty.key";
   protected static final String PROP_FILE_CONFERENCE_MODE1 = "avayaaes.mode1";
   /**
    * Comma separated list of not-ready reason labels, paired by position with the reason codes
    * under the next key.
    */
   private static final String PROP_FILE_AGENT_STATUS_NOT_READY_REASON = "avayaaes.agentstatus.notready.reason";
   private static final String PROP_FILE_AGENT_STATUS_NOT_READY_RC = "avayaaes.agentstatus.notready.reasoncode";
   /**
    * The login and logout status keys hold comma separated lists; only the first entry of each is
    * stored, for example "LoggedOut,Off" keeps "LoggedOut".
    */
   private static final String PROP_FILE_AGENT_STATUS_LOGOUT = "avayaaes.agentstatus.logoutstatuses";
   private static final String PROP_FILE_AGENT_STATUS_LOGIN = "avayaaes.agentstatus.loginstatuses";
   /**
    * When these access codes are non-empty, login and logout are done by dialling the code from
    * the agent's station instead of sending a SetAgentState request.
    */
   private static final String PROP_FILE_AGENT_FEATURE_ACCESS_CODE = "avayaaes.login.agent.feature.access.code";
   private static final String PROP_FILE_AGENT_FEATURE_LOGOUT_ACCESS_CODE = "avayaaes.logout.agent.feature.access.code";
   /**
    * JSON array that Gson turns into the AvayaSkillInfo list; every entry's extension is monitored
    * for agent logins at startup.
    */
   private static final String PROP_FILE_SKILL_EXTENSIONS = "avayaaes.skill.extension";

   /**
    * Static, so the value set by the most recent initialize is shared by every adapter instance
    * and read through getCalledPartyKey.
    */
   private static String calledPartyKey = "skill_vdn";

   /**
    * Parallel lists split from the config on commas: entry i of the reason-code list pairs with
    * entry i of the reason list. An empty property splits into a list holding one empty string,
    * not an empty list.
    */
   private static List<String> agentNotReadyStateReason;
   private static List<String> agentNotReadyStatesRC;
   // logoutstatuses and loginstatuses are read as comma separated lists; the
   // first entry is used
   private static String logOutStatus;
   /**
    * Static like logOutStatus; holds only the first entry of the configured login status list.
    */
   private static String logInStatus;
   // Map<SkillExtentions, Extention> (we can have multiple users in 1
   // SkillExtentions)
   private Map<String, List<String>> listofextension = new ConcurrentHashMap<>();

   /**
    * Keyed by agent extension; filled by addExtension when a skill listener reports an agent, and
    * read by getUsers, getExtensions and the snapshot. Agent ID and name stay null when the call
    * information lookup fails.
    */
   private Map<String, AvayaAgent> extensionAgentMap = new ConcurrentHashMap<>();
   /**
    * Extensions that monitorExtension has set up a station for; written only through the
    * synchronized addToListofTenfoldExtension, which keeps it free of duplicates.
    */
   private ArrayList<String> listofTenfoldExtension = new ArrayList<>();
   /**
    * Extensions currently off-hook, maintained by addToOnCallExtensions and
    * removeFromOnCallExtensions.
    */
   private List<String> onCallExtension = new ArrayList<>();
   /**
    * Parsed from the skill extensions JSON in initialize; getAgents, getQueues, getSkillName and
    * the skill directory all iterate it, so it must be set before any of them runs.
    */
   private List<AvayaSkillInfo> skillExtensions;

   /**
    * Kept so getIvrClient can build a per-user CustomIVRDataExchange from the same properties
    * later.
    */
   private Properties config;
   /**
    * Empty means the feature is off; loginUser, logoutUser and originateCall test these with
    * StringUtils.isEmpty.
    */
   private String agentFeatureAccessAgentCode = "";
   private String agentFeatureLogoutAccessAgentCode = "";

   /**
    * Null until initialize builds it and again after shutdown; doSinglePoll and the on-call
    * helpers check for null before using it.
    */
   private PollAlgorithm pollAlgorithm = null;

   private AvayaUUIParser avayaUUIParser = null;

   // IVR client
   private static UnirestInstance unirestInstance;
   // Connection timeout for IVR server requests
   private int ivrConnectionTimeout;
   /**
    * Built from the properties in initialize; the primary server must be valid, the secondary is
    * optional. Only the primary server's service properties are passed to ServiceProvider in
    * initialize and reconnect.
    */
   private AvayaAESServer primaryAvayaAESServer;
   private AvayaAESServer secondaryAvayaAESServer;
   /**
    * Reported by getDetailsMap; moves from INITIALIZE to ACTIVE at the end of a successful
    * initialize or reconnect and can be changed from outside through setAesStatus.
    */
   private String aesStatus = Status.INITIALIZE.getName();

   /**
    * Four worker threads run callIvr so IVR lookups do not block the thread that delivered the
    * call event.
    */
   private final ExecutorService ivrThreadPool = Executors.newFixedThreadPool(4);

   public AvayaAESServer getPrimaryAvayaAESServer() {
      return primaryAvayaAESServer;
   }

   public AvayaAESServer getSecondaryAvayaAESServer() {
      return secondaryAvayaAESServer;
   }

   public static UnirestInstance getUnirestInstance() {
      return unirestInstance;
   }

   public AvayaUUIParser getAvayaUUIParser() {
      return avayaUUIParser;
   }

   /**
    * Tags the base class with the AVAYA_AES phone system type; all real setup is deferred to
    * initialize.
    */
   public AvayaAdapter() {
      super(PhoneSystem.PHONE_SYSTEM.AVAYA_AES);
   }

   /**
    * Name of a recorded voice message that deletePreviousMsg removes during cleanup when it is
    * non-null.
    */
   private String currentRecordingFile = null;
   /**
    * Static reference to the JVM shutdown hook registered by initialize, which runs cleanup when
    * the process exits.
    */
   private static MyShutdownThread shutdownThread = null;

   /**
    * Replaced by reconnect and by createAllServices, so the service fields and this provider
    * always come from the same session after either call.
    */
   private ServiceProvider provider = null;

   // network and device services
   private VoiceUnitServices voiceSvcs;
   /**
    * Service handles taken from the provider in createAllServices; a reconnect replaces all of
    * them together.
    */
   private CallControlServices callControlSvcs;
   private SnapshotServices snapshotSvcs;
   private LogicalDeviceFeatureServices logicalDeviceFeatureServices;
   private CallInformationServices callInfoSvcs;

   /**
    * Maps extension number to its monitored AvayaStation; created in initialize before any
    * auto-login so monitorExtension has a map to write to.
    */
   private HashMap<String, AvayaStation> stations;

   private MonitoringServices montSvcs;

   /**
    * The IVR client shared by all calls unless the source is "Custom", in which case getIvrClient
    * builds one per user.
    */
   protected IVRDataExchange globalIVRDataExchange;
   /**
    * The default here is overwritten by initialize, which reads the property with an empty
    * default.
    */
   protected String IVRDataSource = "Database";

   /**
    * Each addListeners call replaces these four fields with new listener instances, so they refer
    * to the listeners created for the most recently added station; removeListeners passes these
    * same fields when unsubscribing.
    */
   private MyVoiceUnitListener playAndRecordListener;
   private MyRegistrationListener registrationListener;
   private AvayaCallControlListener callControlListener;
   private AvayaServiceProviderListener serviceProviderListener;
   /**
    * Call server name read from config; used to initialise stations and to build device ID strings
    * in getDeviceID.
    */
   private String callServer;

   private String switchname;

   /**
    * Compared case-insensitively with "false" in getDeviceID; any other text leaves device IDs as
    * the server returned them.
    */
   private String ignoreExternalAddress = "true";

   /**
    * Runs the whole adapter setup and reports success as a boolean: any exception, including a
    * missing required key, is logged and turns into false, leaving aesStatus at INITIALIZE. The
    * order matters because later steps use fields set by earlier ones: services before stations,
    * stations before auto-login, reason lists before setupReasonCodes, and the poll algorithm
    * before getAgents hands it to each skill listener.
    */
   @Override
   protected boolean initialize(Properties config) {
      try {
         this.config = config;

         // These four properties have no default; a missing one makes trim throw and initialize
         // return false.
         callServer = config.getProperty(PROP_FILE_CALL_SERVER).trim();
         ignoreExternalAddress = config.getProperty(PROP_FILE_IGNORE_EXTERNAL_ADDRESS).trim();
         IVRDataSource = config.getProperty(PROP_FILE_IVR_DATASOURCE, "").trim();
         switchname = config.getProperty(PROP_FILE_SWITCH_NAME).trim();

         // A primary server that fails its own validity check aborts setup through the
         // TccException, caught below.
         primaryAvayaAESServer = AvayaAESServer.buildPrimaryServer(config);
         if (!primaryAvayaAESServer.isValid()) {
            throw new TccException("Primary AES server is not configured", TccException.ErrorCode.INITIALIZATION_FAILED);
         }

         secondaryAvayaAESServer = AvayaAESServer.buildSecondaryServer(config);
         if (!secondaryAvayaAESServer.isValid()) {
            logger.info("No secondary server found");
         }

         // The timeout is first set to 5000 so that unparsable text such as "abc" leaves the
         // default in place once parseInt throws.
         String connToStr = config.getProperty("avayaaes.ivr.custom.client.connection.timeout", "5000");
         try {
            ivrConnectionTimeout = 5000;
            ivrConnectionTimeout = Integer.parseInt(connToStr);
         } catch (NumberFormatException nfe) {
            logger.warn("Failed to parse Connection timeout in config. Using Default Timeout : 5000");
         }

         // Both lists keep empty entries from the split, for example "1,,3" yields three elements
         // with an empty middle one.
         agentNotReadyStateReason = Arrays.asList(config.getProperty(PROP_FILE_AGENT_STATUS_NOT_READY_REASON, "")
               .trim().split(","));
         agentNotReadyStatesRC = Arrays.asList(config.getProperty(PROP_FILE_AGENT_STATUS_NOT_READY_RC, "").trim()
               .split(","));
         // Defaults to "LoggedOut" when the key is missing; only element 0 is kept, and split on a
         // non-empty string always yields at least one element.
         List<String> agentLogout = Arrays.asList(config.getProperty(PROP_FILE_AGENT_STATUS_LOGOUT, "LoggedOut").trim()
               .split(","));
         setLogOutStatus(agentLogout.get(0));
         agentFeatureAccessAgentCode = config.getProperty(PROP_FILE_AGENT_FEATURE_ACCESS_CODE, "");
         agentFeatureLogoutAccessAgentCode = config.getProperty(PROP_FILE_AGENT_FEATURE_LOGOUT_ACCESS_CODE, "");

         // The same IVR timeout is passed for both arguments of the HTTP client builder; the
         // resulting static client is shared through getUnirestInstance.
         unirestInstance = TfHttpClientBuilder.buildHttpClient(ivrConnectionTimeout, ivrConnectionTimeout);

         List<String> agentLogin = Arrays.asList(config.getProperty(PROP_FILE_AGENT_STATUS_LOGIN, "LoggedIn").trim()
               .split(","));
         setLogInStatus(agentLogin.get(0));
         calledPartyKey = config.getProperty(PROP_FILE_IVRDATA_CALLED_PARTY_KEY, "skill_vdn");

         // Opens the AES session with the primary server's properties; the negotiated API version
         // is logged for support.
         provider = com.avaya.cmapi.ServiceProvider.getServiceProvider(primaryAvayaAESServer.getServiceProperties());
         logger.info("provider:, {}", provider);
         logger.info("final version: {}", provider.getNegotiatedAPIVersion());

         // Must precede the station map and auto-login, since monitorExtension needs the
         // monitoring services and provider set here.
         createAllServices(provider);

         stations = new HashMap<>();

         avayaUUIParser = new AvayaUUIParser(config);

         // Auto-login runs only when the property text is longer than four characters, so a single
         // four-digit extension such as "1001" is skipped while "1001,1002" monitors both
         // extensions. getProperty with a default never returns null, so the null test always
         // passes.
         if (config.getProperty("app.users.autologin", "") != null
               && config.getProperty("app.users.autologin", "").toString().length() > 4) {
            String textExt = config.getProperty("app.users.autologin", "");
            for (String ext : textExt.split(",")) {
               logger.debug("autologin with:" + ext);
               monitorExtension(ext);
               logger.debug("autologin done");
            }
         }

         // Case-insensitive match on the configured source; "Database", "ContextStore" and
         // "Custom" pick their connectors and any other value, including empty, uses
         // IVRDataSimple.
         if (IVRDataSource.equalsIgnoreCase("Database")) {
            globalIVRDataExchange = new MSSQLConnector(config);
         } else if (IVRDataSource.equalsIgnoreCase("ContextStore")) {
            globalIVRDataExchange = new BreezeContextStoreConnector(config);
         } else if (IVRDataSource.equalsIgnoreCase("Custom")) {
            globalIVRDataExchange = new CustomIVRDataExchange(config);
         } else {
            logger.debug("IVR Data Source: Simple");
            globalIVRDataExchange = new IVRDataSimple(config);
         }

         // Parses a JSON array into AvayaSkillInfo objects; a missing key or malformed JSON throws
         // and makes initialize fail.
         Gson gson = new Gson();
         skillExtensions = gson.fromJson(config.getProperty(PROP_FILE_SKILL_EXTENSIONS).trim(),
               new TypeToken<ArrayList<AvayaSkillInfo>>() {
               }.getType());
         logger.debug(getString("skillExtensions\t", skillExtensions));

         // Needs the two reason lists parsed above and the mappingHolder from the base class.
         setupReasonCodes();

         PollManager pollManager = new PollManager();
         // Built before the skill loop because getAgents passes pollAlgorithm into each
         // LogicalDeviceFeatureServicesListener it creates.
         pollAlgorithm = pollManager.getPollAlgorithm(config, mappingHolder, psEventListener, this);

         // Subscribes to agent login changes on every configured skill; getAgents logs its own
         // failures, so one bad skill does not stop the rest.
         for (AvayaSkillInfo s : skillExtensions) {
            getAgents(s.getExtension());
         }
         // Registering the hook last means cleanup runs on JVM exit only for an adapter that
         // finished setup.
         shutdownThread = new MyShutdownThread();
         Runtime.getRuntime().addShutdownHook(shutdownThread);
         aesStatus = Status.ACTIVE.getName();
         return true;
      } catch (Exception e) {
         logger.error("Failed to Initialize Avaya AES Adapter. Reason: ", e);
         return false;
      }
   }

   /**
    * Fetches every CSTA service by class name from the given provider and attaches a fresh
    * AvayaServiceProviderListener bound to it. The listener created by an earlier call is removed
    * first so a reconnect leaves only one listener on the provider; on the first call the field is
    * still null.
    */
   public void createAllServices(ServiceProvider provider) throws Exception {
      provider.removeServiceProviderListener(serviceProviderListener);
      voiceSvcs = (VoiceUnitServices) provider.getService(VoiceUnitServices.class.getName());
      montSvcs = (MonitoringServices) provider.getService(MonitoringServices.class.getName());
      callControlSvcs = (CallControlServices) provider.getService(CallControlServices.class.getName());
      snapshotSvcs = (SnapshotServices) provider.getService(SnapshotServices.class.getName());
      callInfoSvcs = (CallInformationServices) provider.getService(CallInformationServices.class.getName());
      logicalDeviceFeatureServices = (LogicalDeviceFeatureServices) provider
            .getService(LogicalDeviceFeatureServices.class.getName());
      // The listener is created for the new provider and stored before being added, so cleanup and
      // later calls can remove this exact instance.
      serviceProviderListener = new AvayaServiceProviderListener(provider, this);
      this.provider = provider;
      provider.addServiceProviderListener(serviceProviderListener);
   }

   /**
    * Pairs each configured reason code with the reason label at the same position. When there are
    * fewer labels than codes, the code itself is used as its label: codes "1,2,3" with reasons
    * "Lunch,Break" give 1→Lunch, 2→Break, 3→3. Labels beyond the number of codes are ignored.
    */
   private void setupReasonCodes() {
      logger.info("Setting up reason codes from config.");
      for (int i = 0; i < agentNotReadyStatesRC.size(); i++) {
         if (i < agentNotReadyStateReason.size()) {
            mappingHolder.addReasonCode(agentNotReadyStatesRC.get(i), agentNotReadyStateReason.get(i));
         } else {
            mappingHolder.addReasonCode(agentNotReadyStatesRC.get(i), agentNotReadyStatesRC.get(i));
         }
      }
   }

   /**
    * Ignores the new properties and reruns the reconnect sequence with the values already loaded.
    */
   @Override
   protected boolean reinitialize(Properties config) {
      return reconnect();
   }

   /**
    * Returns null; no configurable properties are offered for this phone system.
    */
   @Override
   protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
      return null;
   }

   /**
    * Builds one User per known agent extension, using the agent ID as both username and ID, the
    * agent name as first name and the extension as the only extension. Any exception ends the loop
    * and returns the users collected so far.
    */
   @Override
   protected Collection getUsers() {
      final Collection<User> users = new ArrayList<>();

      try {
         if (extensionAgentMap != null) {
            for (final AvayaAgent agent : extensionAgentMap.values()) {
               final Extension extension = Extension.newBuilder().setNumber(agent.getExtension()).build();
               final User user = User.newBuilder().setUsername(agent.getAgentID()).setFirstName(agent.getName())
                     .setId(agent.getAgentID()).addExtensions(extension).build();
               users.add(user);
            }
         }
      } catch (final Exception e) {
         logger.error("Failed to retrieve Users: ", e);
      }

      logger.debug("getUsers returning {} users", users.size());
      return users;
   }

   /**
    * Reports every extension recorded by addExtension, whether or not an agent ID is known for it.
    */
   @Override
   protected Collection getExtensions() {
      return extensionAgentMap.keySet().stream().map(e -> Extension.newBuilder().setNumber(e).build())
            .collect(Collectors.toList());
   }

   /**
    * No device list is offered; originateCall with a Device ignores the device.
    */
   @Override
   protected Collection getDevices() {
      return Collections.emptyList();
   }

   /**
    * Makes sure a station exists and is subscribed for the extension. For a known extension it
    * only re-checks registration, letting isDeviceRegistered reassign the device ID if it went
    * invalid; for a new one it creates and initialises the station, attaches the three listeners,
    * stores it and records the extension. Failures are passed to AvayaErrorHandler and logged,
    * never thrown, so callers such as loginUser continue and fail later if the station is missing.
    */
   private void monitorExtension(String extension) {
      try {
         if (listofTenfoldExtension.contains(extension)) {
            if (isDeviceRegistered(extension)) {
               logger.info("Extension {} is already in monitored list.", extension);
            } else {
               // Thrown inside the try, so it ends in the catch below and is only logged.
               throw new CstaException("Failed to find device id for extension: " + extension);
            }
         } else {
            // Create a avaya station (Phone)
            AvayaStation station = new AvayaStation(this);
            station.init(callServer, extension, provider);
            logger.debug("Startup using switch=" + callServer + " ext=" + extension);

            DeviceID id = station.getDeviceID();
            // The station's own connection carries only a static device ID and no call ID,
            // identifying the device rather than any particular call.
            ConnectionID connection = new ConnectionID();
            LocalDeviceID lid = new LocalDeviceID();
            lid.setStaticID(id);
            connection.setDeviceID(lid);

            station.setConnection(connection);
            // Listeners are attached before the station is stored and the extension recorded; if
            // addListeners throws, neither is saved and the next call retries the whole setup.
            addListeners(station, Extension.newBuilder().setNumber(extension).build());
            stations.put(extension, station);
            addToListofTenfoldExtension(extension);
         }
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to monitor extension user: {}, Reason: ", extension, e);
      }
   }

   /**
    * Returns true whenever the registration query succeeds, whatever registration state it
    * reports. Only an InvalidDeviceIDException triggers a device reassignment; other exceptions
    * propagate to the caller.
    */
   public boolean isDeviceRegistered(String extension) throws Exception {
      AvayaStation station = stations.get(extension);
      try {
         logger.info("Device validation for extension: {}", extension);
         final RegistrationState registrationState = station.isRegistered();
         logger.info("Device registration state: {}", registrationState);
         return true;
      } catch (InvalidDeviceIDException e) {
         logger.error("Device id is invalid. Trying to re-assign device id.", e);
         return tryingToReAssignDevice(extension, station);
      }
   }

   /**
    * Tears down the station's listeners, re-initialises the station to obtain a new device ID and
    * subscribes again, then verifies with a registration query. A second InvalidDeviceIDException
    * marks the global TccStatus RED and returns false; other exceptions propagate.
    */
   public boolean tryingToReAssignDevice(String extension, AvayaStation station) throws Exception {
      try {
         removeListeners(station);
         station.reInitialize();
         addListeners(station, Extension.newBuilder().setNumber(extension).build());
         final RegistrationState registrationState = station.isRegistered();
         logger.info("Device registration state: {}", registrationState);
         return true;
      } catch (InvalidDeviceIDException e) {
         logger.error("Device id is invalid", e);
         TccStatus.status = Status.RED;
         return false;
      }
   }

   /**
    * Logs an agent in on the first extension of the user and then waits for the asynchronous
    * status update to confirm it. Every failure inside the try, including the already-logged-in
    * check and the OFFLINE check, is logged, followed by a fresh poll, and rethrown as a generic
    * AGENT_LOGIN_FAILED; only the input checks above it throw their own messages.
    */
   @Override
   protected void loginUser(User user, boolean forceLogin) throws TccException {

      // StringUtils.isNumeric rejects null and empty text, so an empty extension or username fails
      // here.
      if (!StringUtils.isNumeric(user.getExtensions(0).getNumber())) {
         throw new TccException("Extension is not a number", TccException.ErrorCode.AGENT_LOGIN_FAILED);
      }
      if (!StringUtils.isNumeric(user.getUsername())) {
         throw new TccException("Agent id is not a number", TccException.ErrorCode.AGENT_LOGIN_FAILED);
      }
      // The PIN may be empty or null (isNotEmpty is false for both) or all digits; "12a" fails
      // while "" and "1234" pass.
      if (!StringUtils.isNumeric(user.getPassword()) && StringUtils.isNotEmpty(user.getPassword())) {
         throw new TccException("Agent PIN is not a number or is not empty", TccException.ErrorCode.AGENT_LOGIN_FAILED);
      }

      // Must precede the login request, because agentLogin and the access-code path both look up
      // the station this creates.
      monitorExtension(user.getExtensions(0).getNumber());
      try {
         checkIfAgentIsAlreadyLogged(user);
         logger.info("Attempting to log user: {}", user.getUsername());
         if (!StringUtils.isEmpty(agentFeatureAccessAgentCode)) {
            loginAgentByAccessAgentCode(user);
         } else {
            agentLogin(user, user.getPassword());
         }
         // Forces a status poll so the cached status reflects the login attempt before
         // waitForStatusUpdate starts reading it.
         doSinglePoll(user.getUsername());
         mappingHolder.updateUserCache(user);
         mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(user.getUsername(),
               user.getExtensions(0).getNumber()));

         // Gives the asynchronous status change about a second to arrive; a status still OFFLINE
         // afterwards is treated as rejected credentials.
         waitForStatusUpdate(mappingHolder.getStatusByAgent(user.getUsername()), user);
         final StatusReasonCodePair afterLoginStatus = mappingHolder.getStatusByAgent(user.getUsername());
         if (afterLoginStatus.getStatus().equals(AgentStatusType.OFFLINE.getName())) {
            throw new TccException("Wrong credentials for {}", TccException.ErrorCode.AGENT_LOGIN_FAILED);
         }
         logger.info("Need to re-login. App tenfold has already another agent id in cache");
         String username = user.getUsername();
         String status = afterLoginStatus.getStatus();
         PSEventListener eventListener = getEventListener();

         // Sends the login-success event before the status event, so listeners learn of the
         // session before its status.
         eventListener
               .handleEvent(AgentActionEvent.buildLoginSuccessEvent(username, user.getExtensions(0).getNumber()));
         eventListener.handleEvent(new AgentStatusEvent(username, status, afterLoginStatus.getReasonCode()));
         logger.info("Sending new events to log in Agent {} with status {}", username, status);
      } catch (final Exception e) {
         logger.error("Failed to Login user: {}, Reason: ", user.getUsername(), e);
         doSinglePoll(user.getUsername());
         AvayaErrorHandler.handleException(e);
         throw new TccException("Login failed", TccException.ErrorCode.AGENT_LOGIN_FAILED);
      }
   }

   /**
    * Polls the cached status until it is non-null and not OFFLINE, sleeping 4, 8, 16 ms and so on
    * between reads. The elapsed totals run 4, 12, 28, 60, 124, 252, 508, 1020, so the loop gives
    * up after the eighth sleep once 1020 ms exceeds 1000. The method returns nothing; the caller
    * reads the cache again itself.
    */
   private void waitForStatusUpdate(StatusReasonCodePair status, User user) {
      int elapsedTimeMs = 0;
      long startTime = 4;
      while (status == null || status.getStatus().equals(AgentStatusType.OFFLINE.getName())) {
         status = mappingHolder.getStatusByAgent(user.getUsername());
         try {
            Thread.sleep(startTime);
            elapsedTimeMs += startTime;
            startTime *= 2;
            logger.debug("Thread waiting for async status change");
            if (elapsedTimeMs > 1000) {
               logger.debug("Timed out waiting for async status change");
               break;
            }
         } catch (InterruptedException e) {
            // An interrupt is logged and the loop continues; the sleep threw before the counters
            // were updated, so that round does not count toward the timeout.
            logger.debug("Interrupted awaiting for async execution", e);
         }
      }
   }

   /**
    * Synchronized so concurrent monitor calls cannot both pass the contains check and add the same
    * extension twice.
    */
   public synchronized void addToListofTenfoldExtension(String extension) {
      if (!listofTenfoldExtension.contains(extension))
         listofTenfoldExtension.add(extension);
   }

   /**
    * True only for extensions that monitorExtension has set up.
    */
   public boolean isTenfoldAgent(String extension) {
      final boolean isTenfold = listofTenfoldExtension.contains(extension);
      logger.debug("isTenfoldAgent {} returnning {}", extension, isTenfold);
      return isTenfold;

   }

   /**
    * Mirrors loginUser: ensures the station exists, refreshes the username-to-extension cache,
    * logs out by access code or by SetAgentState, then polls. Any failure is logged, followed by a
    * poll so the cache reflects the real state, and rethrown as AGENT_LOGOUT_FAILED.
    */
   @Override
   protected void logoutUser(User user) throws TccException {

      try {
         monitorExtension(user.getExtensions(0).getNumber());
         mappingHolder.handleCacheEvent(
               new UsernameExtensionCacheEvent(user.getUsername(), user.getExtensions(0).getNumber()));
         if (!StringUtils.isEmpty(agentFeatureLogoutAccessAgentCode)) {
            logoutAgentByAccessAgentCode(user);
         } else {
            agentLogout(user);
         }
         doSinglePoll(user.getUsername());
      } catch (final Exception e) {
         logger.error("Failed to Logout user: {}, extension: {}, Reason: ", user.getUsername(),
               user.getExtensions(0).getNumber(), e);
         doSinglePoll(user.getUsername());
         AvayaErrorHandler.handleException(e);
         throw new TccException("Agent logout failed", TccException.ErrorCode.AGENT_LOGOUT_FAILED);
      }
   }

   /**
    * Dials from the extension's monitored station to a number resolved through getDeviceID, so
    * each call performs a device-service lookup for the destination. When either access-code
    * feature is configured, a dialled string containing a code whose call the station has not
    * recorded, placed from this extension, is cleared right after the MakeCall succeeds.
    * ResourceBusyException gets its own log message, but both catch blocks rethrow the original
    * exception.
    */
   @Override
   protected void originateCall(Extension extension, String phoneToCall) throws Exception {
      try {
         final MakeCall callRequest = new MakeCall();
         logger.debug("orginatecall enter with: " + extension.getNumber() + " phoneToCall:" + phoneToCall + getString(
               "\nextension", extension));
         AvayaStation station = getStation(extension);
         // A missing station means monitorExtension never succeeded for this extension; the code
         // reports that with the login-failed error code.
         if (station == null) {
            throw new TccException("Avaya station doesn't exist for this extension",
                  TccException.ErrorCode.AGENT_LOGIN_FAILED);
         }
         callRequest.setCallingDevice(station.getDeviceID());
         callRequest.setCalledDirectoryNumber(getDeviceID(phoneToCall));
         final MakeCallResponse callResponse = callControlSvcs.makeCall(callRequest);
         logger.debug("make call response " + callResponse);
         if (!StringUtils.isEmpty(agentFeatureLogoutAccessAgentCode)
               || !StringUtils.isEmpty(agentFeatureAccessAgentCode)) {
            AvayaStation avayaStation = getStation(extension);
            String callId = callResponse.getCallingDevice().getCallID();
            AvayaCall avayaCall = avayaStation.getCall(callId);
            // All three conditions must hold: no station call for the new call ID, the dialled
            // string contains a configured code, and the calling device content contains the
            // extension. For example, with login code "*22", dialling "*22400199" from 5001 clears
            // the call.
            if (avayaCall == null && ((!StringUtils.isEmpty(agentFeatureAccessAgentCode)
                  && phoneToCall.contains(agentFeatureAccessAgentCode))
                  || (!StringUtils.isEmpty(agentFeatureLogoutAccessAgentCode)
                  && phoneToCall.contains(agentFeatureLogoutAccessAgentCode)))
                  && callResponse.getCallingDevice().getDeviceID().getContent().contains(extension.getNumber())) {
               hangupUnknownCall(callResponse.getCallingDevice(), "hangupCall from agent access code feature");
            }
         }
      } catch (final ResourceBusyException e) {
         logger.error("Extension has ongoing call, failed to make call from from: {} to {}", extension.getNumber(),
               phoneToCall, e);
         AvayaErrorHandler.handleException(e);
         throw e;
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to make call from: {} to {}", extension.getNumber(), phoneToCall, e);
         throw e;
      }
   }

   /**
    * Answers whatever call is currently ringing on the user's station; the connection comes from
    * the station's current ringing call, and callHandle appears only in log messages. Failures,
    * including a station with nothing ringing, are logged and not thrown.
    */
   @Override
   protected void answerCall(AvayaCall callHandle, User user) {
      Extension extension = super.getAnyExtension(user);
      if (extension != null) {
         try {
            logger.debug("Answering Call enter with " + extension);
            final AnswerCall request = new AnswerCall();
            logger.debug("getStation(extension).getCurrentRining() ",
                  getStation(extension).getCurrentRinging());
            request.setCallToBeAnswered(getStation(extension).getCurrentRinging().getConnection());
            final AnswerCallResponse answerCallResponse = callControlSvcs.answerCall(request);
            logger.debug("answer call response " + answerCallResponse);
         } catch (final Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Answer call Extension: {}, Avaya Call: {}", extension.getNumber(),
                  callHandle, e);
         }
      } else {
         logger.error("Failed to Answer call Avaya Call: {}. Reason: Not found extension", callHandle);
      }
   }

   /**
    * AES dials from the station alone, so the device argument is only logged before delegating to
    * the two-argument originateCall.
    */
   @Override
   protected void originateCall(Extension extension, Device device, String dnis) throws Exception {
      logger.warn("Making call using Avaya from {} to {} using device {}. Device is ignored.", extension.getNumber(),
            dnis, device);
      originateCall(extension, dnis);
   }

   /**
    * Puts the user's established call on hold, choosing the connection from the station's
    * EstablishedEvent for that call ID. When the agent's extension equals the calling device's
    * extension (the agent dialled out), a new ConnectionID is built from the established call ID
    * plus the calling device content; otherwise the recorded established connection is used
    * unchanged. Errors, including a call with no EstablishedEvent, are logged and not thrown.
    */
   @Override
   protected void holdCall(AvayaCall callHandle, User user) {
      Extension extension = super.getAnyExtension(user);
      if (extension != null) {
         logger.debug(getString("holdCall", extension));
         try {
            logger.debug("Hold Call ");
            final HoldCall request = new HoldCall();
            ConnectionID id = new ConnectionID();
            // Example: agent 5001 placed the call, so the calling device extension is 5001 and the
            // outbound branch runs; on an inbound call the calling device is the customer and the
            // else branch runs.
            if (extension.getNumber().equalsIgnoreCase(

                  getStation(extension).getEstablishedCall(
                        callHandle.getCallID()).getCallingDevice().getDeviceIdentifier().getExtension())) {

               logger.debug("outbound");
               id = new ConnectionID();
               id.setCallID(getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getEstablishedConnection().getCallID());
               LocalDeviceID localID = new LocalDeviceID();
               localID.setContent(getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getCallingDevice().getDeviceIdentifier().getContent());
               id.setDeviceID(localID);
            } else {// inbound in our case
               logger.debug("inbound");
               id = getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getEstablishedConnection();
            }
            logger.debug("connection for hold call :\n" + getString("\tid", id));
            request.setCallToBeHeld(id);

            final HoldCallResponse holdCallResponse = callControlSvcs.holdCall(request);
            logger.debug("holdCall response " + holdCallResponse);
         } catch (final Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Hold call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
         }
      } else {
         logger.error("Failed to Answer call: {}. Reason: Not found extension", callHandle);
      }
   }

   /**
    * Uses the same connection choice as holdCall, so the connection retrieved has the same form as
    * the one held. Errors are logged and not thrown.
    */
   @Override
   protected void retrieveCall(AvayaCall callHandle, User user) {
      Extension extension = super.getAnyExtension(user);
      if (extension != null) {
         try {
            logger.debug("Retrieve Call ");
            final RetrieveCall request = new RetrieveCall();
            ConnectionID id = new ConnectionID();
            if (extension.getNumber().equalsIgnoreCase(
                  getStation(extension).getEstablishedCall(
                        callHandle.getCallID()).getCallingDevice().getDeviceIdentifier().getExtension())) {
               logger.debug("outbound");
               id = new ConnectionID();
               id.setCallID(getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getEstablishedConnection().getCallID());
               LocalDeviceID localID = new LocalDeviceID();
               localID.setContent(getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getCallingDevice().getDeviceIdentifier().getContent());
               id.setDeviceID(localID);
            } else {
               logger.debug("inbound");
               id = getStation(extension).getEstablishedCall(callHandle.getCallID())
                     .getEstablishedConnection();
            }
            request.setCallToBeRetrieved(id);
            callControlSvcs.retrieveCall(request);
         } catch (final Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to retrieve call Extension: {}, Avaya Call: {}", extension.getNumber(),
                  callHandle, e);
         }
      } else {
         logger.error("Failed to retrieve call: {}. Reason: Not found extension", callHandle);
      }
   }

   /**
    * Ends the user's part in a call, picking the CSTA request from the call's state in a fixed
    * order: a conference flag, a call created by a handover, a stored conference connection, a
    * failed delivery, then an ordinary ClearConnection on the call's own connection. With a valid
    * target endpoint only that endpoint's leg is cleared. Any exception falls back to
    * tryToHandleHangupException, which clears the whole call.
    */
   @Override
   protected void hangupCall(AvayaCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
      final Extension extension = super.getAnyExtension(user);

      // The device and call snapshot is pure diagnostics and is taken only when trace logging is
      // on.
      if (logger.isTraceEnabled() && extension != null) {
         snapshotDeviceAndCalls(extension.getNumber());
      }

      if (extension != null) {
         logger.debug("Hangup call {}, extension {}", callHandle, extension);
         // Replaces the caller's handle with the station's own AvayaCall for the same call ID,
         // since that object carries the connection, conference and handover data the branches
         // below read.
         callHandle = getStation(extension).getCall(callHandle.getCallID());
         try {
            if (!super.isValidEndpoint(endpointTarget)) {

               // A call flagged as in conference clears only this party's conference connection,
               // leaving the other parties connected.
               if (callHandle.isIfInConference()) {
                  ClearConnection clearConnection = new ClearConnection();
                  logger.debug("conference hangup");
                  clearConnection.setConnectionToBeCleared(callHandle.getConnConference());
                  logger.debug(getString("hangupCall by hand over button, {}", clearConnection));
                  callControlSvcs.clearConnection(clearConnection);
                  return;
               }
               ClearConnection confclreq = new ClearConnection();
               AvayaCall parentCallToBeRemovedAfterHandover = callHandle.getParentCallToBeRemovedAfterHandover();
               // A handover call has a parent middle leg to drop; which helper runs depends on
               // whether the AES merge has already produced a connection list.
               if (parentCallToBeRemovedAfterHandover != null) {
                  if (callHandle.getConnections() == null) {
                     // If middle connection was picked up, connections are
                     // null
                     clearMiddleConnectionBeforeMerge(callHandle, extension.getNumber());
                  } else {
                     // merge was created on AES
                     clearMiddleConnectionAfterMerge(callHandle);
                  }
                  return;
               } else if (callHandle.getConnConference() != null) {
                  logger.debug("hangup conference call request {}", confclreq);
                  confclreq.setConnectionToBeCleared(callHandle.getConnConference());
                  callControlSvcs.clearConnection(confclreq);
                  return;
               } else if (callHandle.getDeliveredEvent() != null
                     && callHandle.getDeliveredEvent().getCause() != null
                     && (callHandle.getDeliveredEvent().getCause() == EventCause.DESTNOTOBTAINABLE
                           || callHandle.getDeliveredEvent().getCause() == EventCause.REORDERTONE)) {
                  AvayaStation avayaStation = getStation(extension);
                  String callId = callHandle.getCallID();
                  AvayaCall avayaCall = avayaStation.getCall(callId);
                  hangupUnknownCall(avayaCall.getConnection(), "hangupCall from visible unknown calls feature");
                  return;
               }
               logger.debug("normal hangup");
               confclreq.setConnectionToBeCleared(callHandle.getConnection());
               callControlSvcs.clearConnection(confclreq);
            } else { // hang up only the target endpoint's connection
               logger.debug("conference hangup for target");
               getConnectionToHangupFromTarget(callHandle, endpointTarget);
               ClearConnection clearConnection = getConnectionToHangupFromTarget(callHandle, endpointTarget);
               callControlSvcs.clearConnection(clearConnection);
            }

         } catch (final Exception e) {
            AvayaErrorHandler.handleException(e);
            logger.error("Failed to Hangup call Extension: {}, Avaya Call: {} will try to use ClearCall",
                  extension.getNumber(), callHandle, e);
            tryToHandleHangupException(extension, callHandle);
         }
      } else {
         logger.error("Failed to hangup call: {}. Reason: Not found extension", callHandle);
      }
   }

   /**
    * Scans the call's connection list for the item whose endpoint extension equals the target
    * endpoint's name and sets that item's new connection as the one to clear. When nothing
    * matches, the returned request has no connection set.
    */
   private ClearConnection getConnectionToHangupFromTarget(AvayaCall callHandle, Ccm.Endpoint endpointTarget) {
      final String extensionTarget = endpointTarget.getName();
      ClearConnection clearConnection = new ClearConnection();
      Enumeration<ConnectionListItem> connectionListOptional = callHandle.getConnections()
            .enumerateConnectionListItem();
      while (connectionListOptional.hasMoreElements()) {
         ConnectionListItem item = connectionListOptional.nextElement();
         final String targetString = item.getEndpoint().getDeviceID().getExtension();
         if (targetString.equals(extensionTarget)) {
            clearConnection.setConnectionToBeCleared(item.getNewConnection());
            logger.debug("Target extension for hangup from conference {}", targetString);
            break;
         }
      }
      return clearConnection;
   }

   /**
    * Diagnostic helper: snapshots the extension's device and then each call found on it, logging
    * every response. A missing snapshot list returns quietly, and a failed call snapshot is logged
    * without stopping the loop over the remaining calls.
    */
   private void snapshotDeviceAndCalls(String extension) {
      SnapshotDevice snapshotDevice = new SnapshotDevice();
      snapshotDevice.setSnapshotObject(getStation(extension).getDeviceID());
      try {
         SnapshotDeviceResponse snapshotDeviceResponse = snapshotSvcs.snapshotDevice(snapshotDevice);
         logger.debug("Snapshot device returning: {}", AvayaUtil.logObjStr(snapshotDeviceResponse));

         Optional<SnapshotDeviceResponseInfo[]> connectionsList = Optional
               .ofNullable(snapshotDeviceResponse.getCrossRefIDorSnapshotDeviceData())
               .map(CrossRefIDorSnapshotDeviceData::getSnapshotData)
               .map(SnapshotDeviceDataList::getSnapshotDeviceResponseInfo);

         if (!connectionsList.isPresent()) {
            return;
         }
         for (SnapshotDeviceResponseInfo connection : connectionsList.get()) {
            SnapshotCall snapshotCall = new SnapshotCall();
            snapshotCall.setSnapshotObject(connection.getConnectionIdentifier());
            try {
               SnapshotCallResponse snapshotCallResponse = snapshotSvcs.snapshotCall(snapshotCall);
               logger.debug("Snapshot call returning: {}", AvayaUtil.logObjStr(snapshotCallResponse));
            } catch (CstaException e) {
               logger.error("Snapshot call failed", e);
            }
         }
      } catch (CstaException e) {
         logger.error("Snapshot device failed", e);
      }
   }

   /**
    * Drops the middle leg before the AES merge exists: the established connection if the middle
    * call was answered, otherwise the call's saved connection. If that ClearConnection fails, it
    * retries with connections from a fresh call snapshot and throws HANGUP_FAILING when that also
    * fails, which hangupCall handles with its ClearCall fallbacks.
    */
   private void clearMiddleConnectionBeforeMerge(AvayaCall callHandle, String extension) throws TccException {
      logger.debug("Hangup middle call before merge");
      final EstablishedEvent establishedEvent = getStation(extension).getEstablishedCall(callHandle.getCallID());

      boolean clearConnectionResult;
      if (establishedEvent == null) {
         // if middle call is not picked up yet
         clearConnectionResult = clearConnection(callHandle.getConnection());
      } else {
         clearConnectionResult = clearConnection(establishedEvent.getEstablishedConnection());
      }

      if (clearConnectionResult) {
         return;
      }
      logger.debug("Hangup using saved connection failed will try to use connection from snapshot call");
      if (!clearMiddleConnectionUsingConnectionFromSnapshot(callHandle.getConnection(), callHandle.getCalledParty())) {
         throw new TccException("Hangup from snapshot failed", TccException.ErrorCode.HANGUP_FAILING);
      }
   }

   /**
    * Drops the middle leg after the AES merge by clearing the connection-list item whose endpoint
    * extension equals the call's called party. For example, with parties 5001, 5002 and an outside
    * number and called party 5002, the 5002 item is cleared. Without a match it clears the second
    * item (index 1), and failing that it tries a call snapshot, whose result is not checked.
    */
   private void clearMiddleConnectionAfterMerge(AvayaCall callHandle) {
      logger.debug("Hangup middle call after merge");
      logger.debug("Called party to remove: {}", callHandle.getCalledParty());
      final Optional<Enumeration<ConnectionListItem>> connectionListOptional = Optional
            .ofNullable(callHandle.getConnections()).map(ConnectionList::enumerateConnectionListItem);
      if (connectionListOptional.isPresent()) {
         Enumeration<ConnectionListItem> connectionList = connectionListOptional.get();
         while (connectionList.hasMoreElements()) {
            ConnectionListItem connection = connectionList.nextElement();
            Endpoint endpoint = connection.getEndpoint();
            // Entries with no endpoint, device ID or extension are skipped rather than compared.
            if (endpoint != null && endpoint.getDeviceID() != null && endpoint.getDeviceID().getExtension() != null) {
               final String extension = endpoint.getDeviceID().getExtension();
               logger.debug("Connection found with {}", extension);
               if (extension.equals(callHandle.getCalledParty())) {
                  logger.debug("Selected connection with {}", extension);
                  if (clearConnection(connection.getNewConnection())) {
                     return;
                  }
               }
            }
         }
         logger.debug("No connection with called party found will select the second connection from the list");
         // Reached after no called-party match cleared successfully; the list must hold at least
         // two items before index 1 is read.
         if (callHandle.getConnections().getConnectionListItemCount() >= 2 && clearConnection(
               callHandle.getConnections().getConnectionListItem(1).getNewConnection())) {
            return;
         }
      }
      clearMiddleConnectionUsingConnectionFromSnapshot(callHandle.getConnection(), callHandle.getCalledParty());
   }

   /**
    * Same selection as clearMiddleConnectionAfterMerge, but on the parties returned by a live
    * SnapshotCall for the connection. Returns true once a clear succeeds, and false when the
    * snapshot failed, no matching party could be cleared and fewer than two parties exist, or
    * clearing the second party failed.
    */
   private boolean clearMiddleConnectionUsingConnectionFromSnapshot(ConnectionID connectionId, String calledParty) {
      SnapshotCallResponseInfo[] snapshotCallInfos = snapshotCall(connectionId);
      if (snapshotCallInfos == null) {
         return false;
      }

      for (SnapshotCallResponseInfo snapshotCallInfo : snapshotCallInfos) {
         // The Optional chain turns a party with no device or device identifier into an empty
         // value, so such parties are skipped instead of throwing.
         Optional<String> optionalExtension = Optional.ofNullable(snapshotCallInfo.getDeviceOnCall())
               .map(ExtendedDeviceID::getDeviceIdentifier).map(DeviceID::getExtension);
         if (optionalExtension.isPresent()) {
            final String extension = optionalExtension.get();
            logger.debug("Connection found with {}", extension);
            if (extension.equals(calledParty)) {
               logger.debug("Selected connection with {}", extension);
               if (clearConnection(snapshotCallInfo.getCallIdentifier())) {
                  return true;
               }
            }
         }
      }

      logger.debug("No connection with called party found in snapshot will select the second connection");
      if (snapshotCallInfos.length >= 2) {
         return clearConnection(snapshotCallInfos[1].getCallIdentifier());
      }
      return false;
   }

   /**
    * Returns the parties of the call the connection belongs to, or null when the snapshot request
    * raises a CstaException. Other runtime exceptions, such as a response with no snapshot data,
    * are not caught here.
    */
   private SnapshotCallResponseInfo[] snapshotCall(ConnectionID connectionID) {
      try {
         SnapshotCall snapshotCall = new SnapshotCall();
         snapshotCall.setSnapshotObject(connectionID);
         SnapshotCallResponse snapshotCallResponse = snapshotSvcs.snapshotCall(snapshotCall);
         logger.debug("Snapshot call returning: {}", AvayaUtil.logObjStr(snapshotCallResponse));
         return snapshotCallResponse.getCrossRefIDorSnapshotCallData().getSnapshotData()
               .getSnapshotCallResponseInfo();
      } catch (CstaException e) {
         logger.error("Snapshot call failed", e);
         return null;
      }
   }

   /**
    * Wraps ClearConnection so the fallback chains can test success: true when the request is
    * accepted, false on a CstaException, which is logged. Other exceptions propagate.
    */
   private boolean clearConnection(ConnectionID connectionToBeCleared) {
      ClearConnection clearConnection = new ClearConnection();
      clearConnection.setConnectionToBeCleared(connectionToBeCleared);
      try {
         callControlSvcs.clearConnection(clearConnection);
         return true;
      } catch (CstaException e) {
         logger.error("Clearing connection failed", e);
         return false;
      }
   }

   /**
    * Last-resort hangup used after hangupCall fails. It first sends ClearCall on the station's
    * stored connection for the call ID, and if that throws, ClearCall on the call's initiated
    * connection. Each failure is logged and passed to AvayaErrorHandler, never thrown, so
    * hangupCall always returns normally.
    */
   private void tryToHandleHangupException(Extension extension, AvayaCall callHandle) {
      AvayaStation avayaStation = getStation(extension);
      String callId = callHandle.getCallID();
      AvayaCall avayaCall = avayaStation.getCall(callId);
      try {
         logger.warn("Trying to force hangup");
         hangupUnknownCall(avayaCall.getConnection(), "hangupCall from exception");
         return;
      } catch (Exception exception) {
         logger.error("Failed to Hangup call using ClearCall Extension: {}, Avaya Call: {}",
               extension.getNumber(), callHandle, exception);
         AvayaErrorHandler.handleException(exception);
      }

      try {
         logger.warn("Second try to hangup");
         ConnectionID connectionID = callHandle.getInitiatedConnection();
         logger.debug("Trying to use connection: {}", connectionID.toString());
         hangupUnknownCall(connectionID, "hangupCall using initiated connection");
      } catch (Exception exception) {
         logger.error("Failed to Hangup call using initiated connection Extension: {}, Avaya Call: {}",
               extension.getNumber(), callHandle, exception);
         AvayaErrorHandler.handleException(exception);
      }
   }

   /**
    * Sends a CSTA ClearCall, which ends the whole call for every party, unlike ClearConnection,
    * which removes one leg. CstaException propagates to the caller.
    */
   private void hangupUnknownCall(ConnectionID connection, String loggerInfo) throws CstaException {
      logger.debug("hangup Unknown call ");
      final ClearCall request = new ClearCall();
      request.setCallToBeCleared(connection);
      logger.info(loggerInfo, request);
      callControlSvcs.clearCall(request);
   }

   /**
    * Mutes by asking the switch to stop the selected connection's audio for all parties on the
    * call through SelectiveListeningHold. The connection is the recorded established connection
    * when the agent's extension is the calling device, otherwise one rebuilt from the call ID and
    * the calling device content. Failures are logged and rethrown. getCapabilities reports MUTE as
    * not supported.
    */
   @Override
   protected void muteCall(AvayaCall callHandle, Extension extension) throws Exception {
      try {
         SelectiveListeningHold request = new SelectiveListeningHold();
         AvayaStation currentStation = getStation(extension);
         EstablishedEvent establishedEvent = currentStation.getEstablishedCall(callHandle.getCallID());
         ConnectionID connection = new ConnectionID();
         if (extension.getNumber().equalsIgnoreCase(
               getStation(extension).getEstablishedCall(callHandle.getCallID()).getCallingDevice()
                     .getDeviceIdentifier().getExtension())) {

            connection = establishedEvent.getEstablishedConnection();
            logger.debug("outbound");
         } else { // inbound
            connection = new ConnectionID();
            connection.setCallID(establishedEvent.getEstablishedConnection().getCallID());
            LocalDeviceID localID = new LocalDeviceID();
            localID.setContent(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent());
            connection.setDeviceID(localID);
            logger.debug("inbound");
         }

         logger.debug(getString("connection before mute", connection));
         boolean allParties = true;

         SelectiveListening selectListen = new SelectiveListening();
         selectListen.setAllParties(allParties);
         selectListen.setSubjectConnection(connection);
         request.setSelectiveListening(selectListen);

         callControlSvcs.selectiveListeningHold(request);

      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Mute call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle, e);
         throw e;
      }
   }

   /**
    * Reverses muteCall with SelectiveListeningRetrieve on all parties. Here the direction is
    * decided by whether the answering and calling device contents are the same; when they differ,
    * the local device ID is the calling device, switched to the called device when the call's own
    * direction is Outbound. Failures are logged and rethrown.
    */
   @Override
   protected void unmuteCall(AvayaCall callHandle, Extension extension) throws Exception {
      try {
         SelectiveListeningRetrieve request = new SelectiveListeningRetrieve();
         ConnectionID connection = new ConnectionID();
         AvayaStation currentStation = getStation(extension);
         EstablishedEvent establishedEvent = currentStation.getEstablishedCall(callHandle.getCallID());
         if (establishedEvent.getAnsweringDevice().getDeviceIdentifier().getContent()
               .equalsIgnoreCase(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent())) {

            // outbound
            connection = establishedEvent.getEstablishedConnection();
         } else {// inbound
            connection = new ConnectionID();
            connection.setCallID(establishedEvent.getEstablishedConnection().getCallID());
            LocalDeviceID localID = new LocalDeviceID();
            localID.setContent(establishedEvent.getCallingDevice().getDeviceIdentifier().getContent());

            if (callHandle.getDirection().equals(AvayaCall.Direction.Outbound)) {
               // in outbound calls, we have device id as called device, not as
               // calling device!
               localID.setContent(establishedEvent.getCalledDevice().getDeviceIdentifier().getContent());
            }
            connection.setDeviceID(localID);
         }
         logger.debug(getString("connection before mute", connection));
         boolean allParties = true;

         SelectiveListening selectListen = new SelectiveListening();
         selectListen.setAllParties(allParties);
         selectListen.setSubjectConnection(connection);
         request.setSelectiveListening(selectListen);

         callControlSvcs.selectiveListeningRetrieve(request);
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Unmute call Extension: {}, Avaya Call: {}", extension.getNumber(), callHandle,
               e);
         throw e;
      }
   }

   /**
    * Blind transfer: a single CSTA SingleStepTransferCall moves the active call to the endpoint,
    * whose name is resolved to a device ID through getDeviceID. The active connection is chosen
    * exactly as in holdCall. Errors are logged and not thrown, so the caller gets no signal of
    * failure.
    */
   @Override
   protected void transferCall(AvayaCall callHandle, Extension extension, Ccm.Endpoint endpointToTransfer) {
      try {
         final DeviceID transferToDevice = getDeviceID(endpointToTransfer.getName());
         logger.debug("transferToDevice: " + transferToDevice);
         SingleStepTransferCall requestSST = new SingleStepTransferCall();
         ConnectionID id = new ConnectionID();
         if (extension.getNumber().equalsIgnoreCase(
               getStation(extension).getEstablishedCall(callHandle.getCallID()).getCallingDevice()
                     .getDeviceIdentifier().getExtension())) {

            logger.debug("outbound");
            id = new ConnectionID();
            id.setCallID(getStation(extension).getEstablishedCall(callHandle.getCallID())
                  .getEstablishedConnection().getCallID());
            LocalDeviceID localID = new LocalDeviceID();
            localID.setContent(getStation(extension).getEstablishedCall(callHandle.getCallID())
                  .getCallingDevice().getDeviceIdentifier().getContent());
            id.setDeviceID(localID);
         } else {
            logger.debug("inbound");
            id = getStation(extension).getEstablishedCall(callHandle.getCallID())
                  .getEstablishedConnection();
         }
         requestSST.setActiveCall(id);
         requestSST.setTransferredTo(transferToDevice);
         callControlSvcs.singleStepTransferCall(requestSST);
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Transfer call from Extension: {}, to Extension: {}, Avaya Call: {}",
               extension.getNumber(), endpointToTransfer.getName(), callHandle, e);
      }
   }

   /**
    * Starts a conference only up to the consult stage: the original call is held and the endpoint
    * dialled. Merging the calls happens later through completeConferenceCall.
    */
   @Override
   protected void conferenceCall(AvayaCall callHandle, Extension extension, Ccm.Endpoint endpointToAdd) {
      Extension extensionToAdd = Extension.newBuilder().setNumber(endpointToAdd.getName()).build();
      consult(callHandle, extension, extensionToAdd);
   }

   /**
    * Registers the held call under the formatted consult number on the agent's station, then holds
    * it and dials the consult number. The registration comes first so the station already links
    * the two calls when events for the new call arrive. holdCall logs and swallows its own errors,
    * so dialling proceeds even if the hold failed; only dial errors reach this catch.
    */
   private void consult(AvayaCall callHandle, Extension extension, Extension extensionToConsult) {
      logger.debug(getString("consult", extension));
      logger.debug(getString("consult", extensionToConsult));
      getStation(extension).addConsultCall(
            TenfoldCall.formatPhoneNumber(extensionToConsult.getNumber()), callHandle);
      try {
         holdCall(callHandle, User.newBuilder().addExtensions(extension).build());
         originateCall(extension, extensionToConsult.getNumber());
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Conference call from Extension: {}, to Extension: {}, Avaya Call: {}",
               extension.getNumber(), extensionToConsult.getNumber(), callHandle, e);
      }
   }

   /**
    * Completes a consult conference: AvayaTransferHandler works out the active (consult) and held
    * (original) connections from the station, and a CSTA ConferenceCall merges them. The returned
    * connection list is only logged. Errors are logged and not thrown.
    */
   protected void consultConference(AvayaCall callHandle, Extension extension, Extension extensionToConsult) {
      logger.debug(getString("consultConference", extension));
      logger.debug(getString("consultConference", extensionToConsult));
      logger.debug(getString("consultConference call is", callHandle));
      try {
         ConferenceCall conferenceCallRequest = new ConferenceCall();

         final AvayaTransferHandler connectionsForTransfer = new AvayaTransferHandler(getStation(extension),
               callHandle, extension, extensionToConsult);
         connectionsForTransfer.processTransfer();
         conferenceCallRequest.setActiveCall(connectionsForTransfer.getActiveConnection());
         conferenceCallRequest.setHeldCall(connectionsForTransfer.getHeldConnection());

         logger.debug(getString("consultConference request", conferenceCallRequest));
         final ConferenceCallResponse conferenceCallResponse = callControlSvcs
               .conferenceCall(conferenceCallRequest);
         final ConnectionID newConferenceConnID = conferenceCallResponse.getConferenceCall();
         logger.debug(getString("consultConference newConferenceConnID", newConferenceConnID));

         final ConnectionList connList = conferenceCallResponse.getConnections();
         for (final ConnectionListItem connItem : connList.getConnectionListItem()) {
            LocalDeviceID deviceId = connItem.getNewConnection().getDeviceID();
            logger.debug("Conference callId: " + connItem.getNewConnection().getCallID() + " DeviceId: "
                  + deviceId.getContent());
         }
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Complete Conference call from Extension: {}, to Extension: {}, Avaya Call: {}",
               extension.getNumber(), extensionToConsult.getNumber(), callHandle,
               e);
      }
   }

   /**
    * Completes a consult transfer with the same connection pair as consultConference, sent as a
    * CSTA TransferCall, which joins the held and active parties and removes the transferring
    * agent. Errors are logged and not thrown.
    */
   protected void consultTransfer(AvayaCall callHandle, Extension extension, Extension extensionToConsult) {
      logger.debug("consultTransfer extension {} -> extensionToConsult {}", extension.getNumber(),
            extensionToConsult.getNumber());
      try {
         TransferCall request = new TransferCall();

         final AvayaTransferHandler connectionsForTransfer = new AvayaTransferHandler(getStation(extension),
               callHandle, extension, extensionToConsult);
         connectionsForTransfer.processTransfer();

         request.setActiveCall(connectionsForTransfer.getActiveConnection());
         request.setHeldCall(connectionsForTransfer.getHeldConnection());

         logger.debug(getString("consultTransfer request", request));
         final TransferCallResponse response = callControlSvcs.transferCall(request);
         final ConnectionID newTransferConnID = response.getTransferredCall();
         logger.debug(getString("consultTransfer newTransferConnID", newTransferConnID));
      } catch (final Exception e) {
         AvayaErrorHandler.handleException(e);
         logger.error("Failed to Complete Transfer call from Extension: {}, to Extension: {}, Avaya Call: {}",
               extension.getNumber(), extensionToConsult.getNumber(), callHandle, e);
      }
   }

   /**
    * Standalone start-up that loads avaya_aes.properties from the classpath and runs initialize. A
    * missing resource makes appURL null and the load throws, which exits with status 0; initialize
    * reports its own failures by returning false, which is ignored here.
    */
   public static void main(String[] args) {
      AvayaAdapter app = new AvayaAdapter();

      try {
         ClassLoader cl = AvayaAdapter.class.getClassLoader();
         URL appURL = cl.getResource("avaya_aes.properties");
         Properties appProp = new Properties();
         appProp.load(appURL.openStream());
         app.initialize(appProp);
      } catch (Exception e) {
         logger.debug("Could not start the tutorial app");
         logger.error("Exception", e);
         System.exit(0);
      }

   }

   /**
    * Formats a labelled object dump for the debug logs; a null object yields just "null", without
    * the label.
    */
   public static String getString(String msg, Object o) {
      if (o == null) {
         return "null";
      } else {
         return msg + "\t: " + AvayaUtil.logObjStr(o);
      }
   }

   /**
    * Rejects a login only when the user is cached on a different extension and that cached status
    * exists and is not OFFLINE. Example: agent 4001 cached AVAILABLE on 5001 and logging into 5002
    * is refused; the same extension, or an OFFLINE status, passes.
    */
   private void checkIfAgentIsAlreadyLogged(User user) throws TccException {
      String loggedOnExtension = mappingHolder.getExtensionByUsername(user.getUsername());

      if ((loggedOnExtension != null) && !loggedOnExtension.equals(user.getExtensions(0).getNumber())
            && mappingHolder.getStatusByAgent(user.getUsername()) != null && !mappingHolder
                  .getStatusByAgent(user.getUsername()).getStatus().equals(AgentStatusType.OFFLINE.getName())) {
         throw new TccException("Agent already logged on other monitored extension {}",
               TccException.ErrorCode.AGENT_ID_IN_USE);
      }
   }

   /**
    * Logs in by dialling the feature code followed by the agent ID and PIN, for example code
    * "*22", agent "4001" and PIN "99" dial "*22400199". originateCall recognises the code in the
    * dialled text and clears the call, after which a poll picks up the new status.
    */
   private void loginAgentByAccessAgentCode(User user) throws Exception {
      final String extension = user.getExtensions(0).getNumber();
      final String agentID = user.getUsername();
      StringBuilder callCode = new StringBuilder(agentFeatureAccessAgentCode);
      callCode.append(agentID);
      callCode.append(user.getPassword());
      logger.info("Logging user {} due to access agentCode feature, extension {} ", user.getUsername(),
            extension);
      originateCall(Extension.newBuilder().setNumber(extension).build(), callCode.toString());

      doSinglePoll(user.getUsername());
   }

   /**
    * Logs out by dialling only the logout feature code from the agent's station; originateCall
    * then clears the feature call, and a poll refreshes the status.
    */
   private void logoutAgentByAccessAgentCode(User user) throws Exception {
      final String extension = user.getExtensions(0).getNumber();
      StringBuilder callCode = new StringBuilder(agentFeatureLogoutAccessAgentCode);
      logger.info("Logging out user {} due to access agentCode feature, extension {} ", user, extension);
      originateCall(Extension.newBuilder().setNumber(extension).build(), callCode.toString());

      doSinglePoll(user.getUsername());
   }

   /**
    * Reuses the device ID of a monitored station when there is one, avoiding a device-service
    * lookup; otherwise asks AES through getDeviceID.
    */
   private DeviceID getExistingDeviceIDIfAvaiable(String extension) throws Exception {
      DeviceID deviceID = null;
      if (stations.get(extension) != null) {
         deviceID = getStation(extension).getDeviceID();
      } else {
         deviceID = getDeviceID(extension);
      }
      return deviceID;
   }

   /**
    * Asks the DeviceServices for the third-party device ID of an extension on the configured
    * switch. When ignoreExternalAddress is "false" and the returned ID has no address, a new ID is
    * built as extension:switch:callServer:instance, for example "5001:S1:cm1:" followed by the
    * instance. Lookup errors propagate.
    */
   private DeviceID getDeviceID(String extension) throws Exception {
      DeviceServices devSvcs = (DeviceServices) provider.getService(DeviceServices.class.getName());
      GetThirdPartyDeviceId devRequest = new GetThirdPartyDeviceId();
      devRequest.setExtension(extension);
      devRequest.setSwitchName(switchname);
      final GetThirdPartyDeviceIdResponse devResponse = devSvcs.getThirdPartyDeviceID(devRequest);
      logger.debug(getString("getDeviceID", devResponse));
      DeviceID deviceID = devResponse.getDevice();
      if (ignoreExternalAddress.equalsIgnoreCase("false")) {
         // device from getThirdPartyDeviceID can have an empty address field
         if (deviceID.getAddress() == null || deviceID.getAddress().isEmpty()) {
            final String deviceStr = deviceID.getExtension() + ":" + switchname + ":" + callServer + ":"
                  + deviceID.getDeviceInstance();
            deviceID = new DeviceID();
            deviceID.setContent(deviceStr);
            logger.debug(getString("empty address, adding address", deviceID));
         }
      }
      return deviceID;
   }

   /**
    * Subscribes three new listeners on the station's device: registration, voice unit and call
    * control, the last bound to the station, this adapter and the extension. A failed call-control
    * subscription logs the availability error and rethrows, leaving the first two subscriptions in
    * place.
    */
   private void addListeners(AvayaStation station, Extension ext) throws CstaException {
      // add a registration listener to the monitoring service
      registrationListener = new MyRegistrationListener();
      DeviceID id = station.getDeviceID();
      logger.debug("Adding MyRegistrationListener");
      montSvcs.addRegistrationListener(id, registrationListener);

      playAndRecordListener = new MyVoiceUnitListener();
      logger.debug("Adding MyVoiceUnitListener");
      montSvcs.addVoiceUnitListener(id, playAndRecordListener);

      logger.debug("Creating AvayaCallControlListener");
      callControlListener = new AvayaCallControlListener(station, this, ext);
      try {
         logger.debug("Adding AvayaCallControlListener to MonitoringServices");
         montSvcs.addCallControlListener(id, callControlListener);
      } catch (SubscribedResourceAvailabilityException e) {
         logger.error("Failed to add call control listener, Reason: {}",
               e.getSubscribedResourceAvailabilityError());
         throw e;
      }
   }

   /**
    * Unsubscribes the three listener fields from one station's device; used before a station is
    * re-initialised so the new subscriptions are not added on top of the old ones.
    */
   private void removeListeners(AvayaStation avayaStation) throws CstaException {
      DeviceID id = avayaStation.getDeviceID();
      montSvcs.removeRegistrationListener(id, registrationListener);
      montSvcs.removeVoiceUnitListener(id, playAndRecordListener);
      montSvcs.removeCallControlListener(id, callControlListener);
   }

   /**
    * Same as the single-station version, applied to every station in the map, with the same three
    * listener fields.
    */
   private void removeListeners() throws CstaException {
      for (AvayaStation st : stations.values()) {
         DeviceID id = st.getDeviceID();
         montSvcs.removeRegistrationListener(id, registrationListener);
         montSvcs.removeVoiceUnitListener(id, playAndRecordListener);
         montSvcs.removeCallControlListener(id, callControlListener);
      }
   }

   private void deletePreviousMsg() {
      // Delete the previously recorded file, if any
      if (this.currentRecordingFile != null) {
         DeleteMessage msgDelRequest = new DeleteMessage();
         msgDelRequest.setMessageToBeDeleted(this.currentRecordingFile);

         try {
            voiceSvcs.deleteMessage(msgDelRequest);
         } catch (CstaException e1) {
            logger.debug("An exception occured while trying to delete previously recorded file: -"
                  + this.currentRecordingFile);
            logger.error("Exception", e1);
         }
      }
   }

   /**
    * Shutdown teardown, run from shutdown and the JVM hook. For each station it deletes any
    * recorded message, unsubscribes all listeners, unregisters and cleans up the station, then
    * disconnects the provider. The loop ends at the first station without a device ID, an empty
    * map does nothing, and any exception is logged before moving to the next station.
    */
   private void cleanup() {
      logger.debug("The application is terminating: clean up.");

      for (AvayaStation station : stations.values()) {
         if (station.getDeviceID() == null) {
            return;
         }

         try {
            deletePreviousMsg();
            removeListeners();

            station.unregister();
            station.cleanup();
            provider.disconnect(true);
            serviceProviderListener.getProvider().disconnect(true);
            provider.removeServiceProviderListener(serviceProviderListener);

         } catch (Exception e) {
            logger.debug("Could not clean up properly");
            logger.error("Exception", e);
         }
      }
   }

   /**
    * Low-level answer on a known connection, without the station lookup used by the public
    * answerCall; CstaException goes to the caller.
    */
   protected void answerCall(ConnectionID connId) throws CstaException {

      logger.debug("Answering Call ");
      final AnswerCall request = new AnswerCall();
      request.setCallToBeAnswered(connId);
      callControlSvcs.answerCall(request);
   }

   /**
    * Clears the whole call the connection belongs to; CstaException goes to the caller.
    */
   protected void clearCall(ConnectionID connId) throws CstaException {
      logger.debug("Clearing Call ");
      final ClearCall request = new ClearCall();
      request.setCallToBeCleared(connId);
      callControlSvcs.clearCall(request);
   }

   /**
    * Recreates every known station against a new provider, keeping the same extension keys, and
    * subscribes fresh listeners. Replacing the value of an existing HashMap key is not a
    * structural change, so putting into stations while iterating its key set is allowed. Throws
    * when the primary server has no service properties.
    */
   public void recoverFromTerminatedSession(ServiceProvider provider) throws Exception {
      if (primaryAvayaAESServer.getServiceProperties() != null) {
         for (String extension : stations.keySet()) {
            // Create a avaya station (Phone)
            final AvayaStation station = new AvayaStation(this);
            logger.info("Creating new station after disconnect.");
            station.init(callServer, extension, provider);

            final DeviceID id = station.getDeviceID();
            final ConnectionID connection = new ConnectionID();
            final LocalDeviceID lid = new LocalDeviceID();
            lid.setStaticID(id);
            connection.setDeviceID(lid);

            station.setConnection(connection);
            addListeners(station, Extension.newBuilder().setNumber(extension).build());
            stations.put(extension, station);
            logger.info("Station created: {}", station);
         }
      } else {
         throw new Exception("recoverFromTerminatedSession() failed");
      }
   }

   /**
    * Reacts to the station's terminal losing its registration by unsubscribing its listeners,
    * cleaning up, then calling System.exit(0), which also runs the cleanup shutdown hook.
    */
   private class MyRegistrationListener extends RegistrationAdapter {

      @Override
      public void terminalUnregistered(TerminalUnregisteredEvent event) {
         logger.debug("Phone unregistered because " + event.getReason());
         try {
            removeListeners(stations.get(event.getDevice().getDeviceIdentifier().getContent()));
            getStation(event.getDevice()).cleanup();
         } catch (Exception e) {
            logger.error("Exception", e);
         }
         // Exiting the application
         System.exit(0);
      }

      private Audio getStation(SubjectDeviceID device) {
         stations.get(device.getDeviceIdentifier().getContent());
         return null;
      }

      /**
       * Re-registration is only logged; no station state changes.
       */
      @Override
      public void terminalReregistered(TerminalReregisteredEvent event) {
         logger.debug("Phone registered because " + event.getReason());
      }
   }

   /**
    * Voice unit events are only observed; apart from logging the message name when playback
    * starts, every handler does nothing.
    */
   private class MyVoiceUnitListener extends VoiceUnitAdapter {

      @Override
      public void voiceAttributeChanged(VoiceAttributeChangedEvent event) {
      }

      @Override
      public void playing(PlayEvent event) {
         logger.debug("Started playing file: " + event.getMessage());
      }

      @Override
      public void reviewing(ReviewEvent event) {
      }

      @Override
      public void recordSuspended(SuspendRecordEvent event) {
      }

      @Override
      public void playSuspended(SuspendPlayEvent event) {
      }
   }

   /**
    * Registered in initialize as a JVM shutdown hook so stations and the provider are torn down
    * when the process exits.
    */
   private class MyShutdownThread extends Thread {

      @Override
      public void run() {
         cleanup();
      }
   }

   /**
    * Returns null when no station was created for the extension; the debug message notes that the
    * user is not logged in.
    */
   public AvayaStation getStation(Extension extension) {
      String t_id = extension.getNumber();
      AvayaStation st = stations.get(t_id);
      if (st == null) {
         logger.debug("ERROR getting extension, user is not logged in " + extension.getNumber());
      }
      return st;
   }

   public AvayaStation getStation(String extension) {
      String t_id = extension;
      AvayaStation st = stations.get(t_id);
      if (st == null) {
         logger.debug("ERROR getting extension, user is not logged in");
      }
      return st;
   }

   /**
    * Completing a conference merges the held and consult calls through consultConference.
    */
   @Override
   protected void completeConferenceCall(AvayaCall callHandle, Extension extension,
         Extension extensionToTransfer) {
      consultConference(callHandle, extension, extensionToTransfer);
   }

   /**
    * Cancels a pending conference by hanging up the consult call, found on the agent's station by
    * the consulted number. hangupCall receives a user holding only the consulted extension and no
    * target endpoint, so its non-target branches decide how the call is cleared.
    */
   @Override
   protected void cancelConferenceCall(AvayaCall callHandle, Extension extension, Extension extensionToTransfer) {
      logger.debug(getString("cancelConferenceCall", callHandle));
      hangupCall(getStation(extension).getCallBasedOnExtension(extensionToTransfer.getNumber()), User.newBuilder()
            .addExtensions(extensionToTransfer).build(), null);
   }

   @Override
   protected void cancelTransferCall(AvayaCall callHandle, Extension extension, Extension extensionToTransfer) {
   }

   /**
    * Completing a transfer joins the held and consult calls through consultTransfer.
    */
   @Override
   protected void completeTransferCall(AvayaCall callHandle, Extension extension, Extension extensionToTransfer) {
      consultTransfer(callHandle, extension, extensionToTransfer);
   }

   /**
    * Queries AES for the agent state on the user's first extension and returns its text form.
    * Returns null when the first state entry is not logged on, or when any step throws, which is
    * logged.
    */
   @Override
   protected String getUserStatus(User user) {
      String agentState_Str = null;
      GetAgentState request = new GetAgentState();
      try {
         DeviceID deviceID = getExistingDeviceIDIfAvaiable(user.getExtensions(0).getNumber());
         request.setDevice(deviceID);

         logger.debug(getString("getUserStatus  ", request));
         GetAgentStateResponse response = logicalDeviceFeatureServices.getAgentState(request);
         AgentState agentState = null;
         PendingAgentState pendingState = null;
         boolean agentLoggedOn = false;
         if (response.getAgentStateList().getAgentStateEntry(0).getLoggedOnState()) {
            agentLoggedOn = true;
            agentState = response.getAgentStateList().getAgentStateEntry(0).getAgentStateEntryAgentInfo()
                  .getAgentInfoItem(0).getAgentState();
            logger.debug(getString("getUserStatus  ", response));

            agentState_Str = agentState.toString();
            pendingState = response.getAgentStateList().getAgentStateEntry(0).getAgentStateEntryAgentInfo()
                  .getAgentInfoItem(0).getPendingAgentState();

         }
      } catch (Exception e) {
         logger.error("getUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
      }
      return agentState_Str;
   }

   /**
    * Builds CSTA common arguments whose Avaya private data has pending mode enabled, so the switch
    * can accept the state change as pending.
    */
   private CSTACommonArguments getPendingStatusArguments() {
      SetAgentStatePrivateData privData = new SetAgentStatePrivateData();
      privData.setEnablePending(true);
      CSTACommonArguments commArgs = new CSTACommonArguments();
      commArgs.setSinglePrivateData(privData);
      return commArgs;
   }

   /**
    * Maps a TCC status name to a requested AES agent state, matching the enum after upper-casing,
    * so "available" becomes AVAILABLE. AVAILABLE sends READY, BUSY sends NOTREADY with an optional
    * reason, and WRAPUP sends WORKINGAFTERCALL in pending mode. Any other known status, such as
    * OFFLINE, and any unknown name are logged and nothing is sent. Errors from the request itself
    * are logged, not thrown.
    */
   @Override
   protected void setUserStatus(User user, UserStatus status) {
      logger.debug(getString("setUserStatus ", status));
      SetAgentState request = new SetAgentState();
      // Uses the user's first extension, or the extension cached for the username when the user
      // carries none; the station must already be monitored.
      request.setDevice(getStation(user.getExtensionsCount() == 0 ? mappingHolder.getExtensionByUsername(
            user.getUsername()) : user.getExtensions(0).getNumber()).getDeviceID());
      request.setAgentID(user.getUsername());

      AgentStatusType tenfoldStatus;
      try {
         tenfoldStatus = AgentStatusType.valueOf(status.getStatus().toUpperCase());
      } catch (IllegalArgumentException illegalArgumentException) {
         logger.error("Status {} cannot be mapped to any of TCC statuses", status.getStatus());
         return;
      }
      switch (tenfoldStatus) {
      case AVAILABLE:
         request.setRequestedAgentState(ReqAgentState.READY);
         break;
      case BUSY:
         handleBusyStatus(request, status);
         break;
      case WRAPUP:
         request.setRequestedAgentState(ReqAgentState.WORKINGAFTERCALL);
         request.setExtensions(getPendingStatusArguments());
         break;
      default:
         logger.warn("Unhandled status in setUserStatus: {}.", status.getStatus());
         return;
      }

      logger.debug(getString("setUserStatus request ", request));
      SetAgentStateResponse response = null;
      try {
         response = logicalDeviceFeatureServices.setAgentState(request);
         logger.debug(getString("setUserStatus response ", response));
      } catch (Exception e) {
         logger.error("setUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
      }
   }

   /**
    * Sets NOTREADY and, when a reason is given, attaches pending-mode private data with the
    * AUXWORK work mode and the numeric reason code. The reason text is mapped back to its code and
    * parsed as a short, for example "Lunch" to "1" to 1. A reason with no code or a non-numeric
    * code throws NumberFormatException, which reaches the caller of setUserStatus because this
    * runs outside its try.
    */
   private void handleBusyStatus(SetAgentState request, UserStatus status) {
      request.setRequestedAgentState(ReqAgentState.NOTREADY);
      if (!StringUtils.isEmpty(status.getReasonCode())) {
         String reason = status.getReasonCode();
         logger.info("setNotReady Status with reason {}", reason);

         if (!StringUtils.isEmpty(reason)) {
            String rcCode = mappingHolder.getReasonCodeByReason(reason);
            short applicationDefinedReasonCode = Short.parseShort(rcCode);
            SetAgentStatePrivateData privData = new SetAgentStatePrivateData();
            privData.setEnablePending(true);
            privData.setReasonCode(applicationDefinedReasonCode);
            privData.setWorkMode(WorkMode.AUXWORK);

            CSTACommonArguments commArgs = new CSTACommonArguments();
            commArgs.setSinglePrivateData(privData);
            request.setExtensions(commArgs);
         }
      }
   }

   /**
    * Sends a LOGGEDON request for the agent on the user's monitored station. The PIN is sent as
    * bytes in the platform's default charset, so pwd must be non-null. Both catch blocks log and
    * rethrow, so loginUser sees the original failure.
    */
   protected void agentLogin(User user, String pwd) throws Exception {
      logger.debug("set agent login {}", user);
      SetAgentState request = new SetAgentState();
      request.setDevice(getStation(user.getExtensions(0).getNumber()).getDeviceID());
      String agentID = user.getUsername();
      request.setRequestedAgentState(ReqAgentState.LOGGEDON);

      request.setPassword(pwd.getBytes());
      request.setAgentID(agentID);
      logger.debug("setUserStatus request ", request);
      SetAgentStateResponse response = null;
      try {
         response = logicalDeviceFeatureServices.setAgentState(request);
         logger.debug("setUserStatus response ", response);
      } catch (OperationException e) {
         logger.error("Error logging in user {} OperationException, Reason: {}", user.getExtensions(0)
               .getNumber(), e);
         throw e;
      } catch (Exception e) {
         logger.error(" Exception for user {}, while login to avaya softphone, Reason: {}",
               user.getExtensions(0).getNumber(), e);
         throw e;
      }
   }

   /**
    * Sends a LOGGEDOFF request for the agent on the user's first extension; failures are logged
    * and rethrown to logoutUser.
    */
   protected void agentLogout(User user) throws Exception {
      logger.debug("set agent logout {}", user.getUsername());
      SetAgentState request = new SetAgentState();
      request.setDevice(getStation(user.getExtensions(0).getNumber()).getDeviceID());
      String agentID = user.getUsername();
      request.setRequestedAgentState(ReqAgentState.LOGGEDOFF);
      request.setAgentID(agentID);
      logger.debug("setUserStatus request ", request);
      SetAgentStateResponse response = null;
      try {
         response = logicalDeviceFeatureServices.setAgentState(request);
         logger.debug("setUserStatus response ", response);
      } catch (Exception e) {
         logger.error("setUserStatus Exception for user " + user.getExtensions(0).getNumber(), e);
         throw e;
      }
   }

   /**
    * Diagnostic dump of the extension's device snapshot: for each call it logs the connection, its
    * local states, then a call snapshot with every party on it. Nothing is returned or stored, and
    * the first failure ends the dump in the catch.
    */
   protected void getSnapshotCall(Extension extension) {

      try {
         logger.debug("getSnapshotCall enter with" + extension.getNumber());
         SnapshotDevice snapReq = new SnapshotDevice();
         DeviceID id = getStation(extension).getDeviceID();
         snapReq.setSnapshotObject(id);
         SnapshotDeviceResponse snapResp = snapshotSvcs.snapshotDevice(snapReq);
         SnapshotDeviceResponseInfo[] info = snapResp.getCrossRefIDorSnapshotDeviceData()
               .getSnapshotData().getSnapshotDeviceResponseInfo();
         logger.debug(getString("SnapshotDeviceResponse respnse", info));
         for (int i = 0; i < info.length; i++) {
            ConnectionID conn = info[i].getConnectionIdentifier();
            logger.debug("Connection is " + conn.getCallID() + ":" + conn.getDeviceID().getContent());

            LocalConnectionState[] connStates = info[i].getLocalCallState().getCompoundCallState()
                  .getLocalConnectionState();
            for (int j = 0; j < connStates.length; j++) {
               logger.debug("Conn state is " + connStates[j]);
            }

            SnapshotCall snapCall = new SnapshotCall();
            snapCall.setSnapshotObject(conn);
            SnapshotCallResponse snapCResp = snapshotSvcs.snapshotCall(snapCall);
            logger.debug(getString("SnapshotCallResponse respnse", snapCResp));

            SnapshotCallResponseInfo[] cInfo = snapCResp.getCrossRefIDorSnapshotCallData().getSnapshotData()
                  .getSnapshotCallResponseInfo();
            for (int k = 0; k < cInfo.length; k++) {
               SubjectDeviceID subj = cInfo[k].getDeviceOnCall();
               logger.debug("Device is " + subj.getDeviceIdentifier().getContent());
               cInfo[k].getCallIdentifier();
               logger.debug("Connection is " + conn.getCallID() + ":" + conn.getDeviceID().getContent());
               logger.debug("Conn state is " + cInfo[k].getLocalConnectionInfo());
            }
            logger.debug("-------------------------------");
         }
         logger.debug("connection from originate call:\n");

      } catch (Exception e) {
         logger.error("Exception", e);
      }
   }

   /**
    * One custom BUSY status per configured reason code, labelled with its mapped reason or, when
    * no reason is mapped, the code itself, followed by a plain BUSY status with no reason code.
    */
   @Override
   protected Collection<UserStatus> getUserNotReadyStatuses() {
      final Collection<Ccm.UserStatus> states = agentNotReadyStatesRC
            .stream()
            .map(reasonCode -> Ccm.UserStatus
                  .newBuilder()
                  .setStatus(AgentStatusType.BUSY.getName())
                  .setReasonCode(
                        mappingHolder.getReasonByReasonCode(reasonCode) == null ? reasonCode : mappingHolder
                              .getReasonByReasonCode(reasonCode)).setCustom(true).build())
            .collect(Collectors.toList());
      states.add(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.BUSY.getName()).build());
      return states;
   }

   /**
    * A single AVAILABLE status is offered as the ready state.
    */
   @Override
   protected Collection<UserStatus> getUserReadyStatuses() {
      ArrayList<UserStatus> states = new ArrayList<Ccm.UserStatus>();
      states.add(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.AVAILABLE.getName()).build());
      return states;
   }

   /**
    * A single OFFLINE status is offered as the logout state.
    */
   @Override
   protected Collection<UserStatus> getUserLogoutStatuses() {
      ArrayList<UserStatus> states = new ArrayList<Ccm.UserStatus>();
      states.add(Ccm.UserStatus.newBuilder().setStatus(AgentStatusType.OFFLINE.getName()).build());
      return states;
   }

   /**
    * A single WRAPUP status is offered as the wrap-up state.
    */
   @Override
   protected Collection<UserStatus> getUserWrapupStatuses() {
      ArrayList<UserStatus> states = new ArrayList<>();
      states.add(UserStatus.newBuilder().setStatus(AgentStatusType.WRAPUP.getName()).build());
      return states;
   }

   /**
    * Serves directory browsing and search. With neither type nor query it returns the three root
    * folders. With no type or "agent-directory" and a non-null query it returns filtered skills
    * plus merged agent and extension matches. With any other type it returns the entries of that
    * type filtered by label, or an empty response when the query is empty. The caller's own agent
    * ID and extension are removed from the matches, and counts hold the matched and total sizes
    * per section.
    */
   @Override
   protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {
      final Ccm.CcmResponse.Builder response = Ccm.CcmResponse.newBuilder();

      if (StringUtils.isEmpty(agentDirectoryParams.getType())
            && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
         return response.addAllAgentDirectories(getRootDirectories());
      } else {
         // One counts builder is reused for every section; each build() takes an immutable copy,
         // so later set calls do not alter counts already put into the response.
         final Ccm.Counts.Builder counts = Ccm.Counts.newBuilder();
         Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
         String queryParams = agentDirectoryParams.getQuery();
         Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();
         if (StringUtils.isEmpty(agentDirectoryParams.getType())
               || agentDirectoryParams.getType().equalsIgnoreCase("agent-directory")) {
            // A null query here returns the root folders instead of searching; an empty but
            // non-null query still searches.
            if (queryParams != null) {
               final Collection<Ccm.AgentDirectoryEntry> agentSkillDirs = getAgentSkillDirs();
               final Collection<Ccm.AgentDirectoryEntry> agentSkillfFilteredDirectories = filterDirectories(
                     agentSkillDirs, queryStrings);

               dirs.addAll(agentSkillfFilteredDirectories);
               response.putCounts("agentskill",
                     counts.setMatched(agentSkillfFilteredDirectories.size()).setTotal(agentSkillDirs.size())
                           .build());
               final Collection<Ccm.AgentDirectoryEntry> agentDirs = getAgentDirs();
               final Collection<AgentDirectoryEntry> finalAgentDirs = new LinkedList<Ccm.AgentDirectoryEntry>();
               // Agent and extension entries get live status and labels before filtering, so a
               // search can match the username shown for a logged-in extension.
               agentDirs.forEach(directoryEntry -> setStatusForLoggedAgents(finalAgentDirs, directoryEntry,
                     "agent"));
               final Collection<Ccm.AgentDirectoryEntry> agentDirsFilteredDirectories = filterDirectories(
                     finalAgentDirs, queryStrings);

               final Collection<Ccm.AgentDirectoryEntry> extensionDirs = getExtensionDirs();
               final Collection<AgentDirectoryEntry> finalExtensionDirs = new LinkedList<Ccm.AgentDirectoryEntry>();
               extensionDirs.forEach(directoryEntry -> setStatusForLoggedAgents(finalExtensionDirs,
                     directoryEntry, "extension"));
               final Collection<Ccm.AgentDirectoryEntry> extensionDirsFilteredDirectories = filterDirectories(
                     finalExtensionDirs, queryStrings);

               final Collection<Ccm.AgentDirectoryEntry> mergedFilteredDirectories = mergeExtensionsWithAgentDirs(
                     extensionDirsFilteredDirectories, agentDirsFilteredDirectories, queryStrings);

               // Removes the requesting agent from the results, matched first by agent ID and then
               // by the extension cached for that agent.
               mergedFilteredDirectories.removeIf(directoryEntry -> directoryEntry.getLabel().equals(
                     agentDirectoryParams.getAgentId()));
               mergedFilteredDirectories
                     .removeIf(directoryEntry -> directoryEntry.getLabel().equals(
                           mappingHolder.getExtensionByUsername(agentDirectoryParams.getAgentId())));

               dirs.addAll(mergedFilteredDirectories);

               // The agent total counts agent and extension entries together, matching the merged
               // list it is compared against.
               response.putCounts(
                     "agent",
                     counts.setMatched(mergedFilteredDirectories.size())
                           .setTotal((agentDirs.size() + extensionDirs.size())).build());
            } else {
               return response.addAllAgentDirectories(getRootDirectories());
            }
         } else {
            if (StringUtils.isEmpty(queryParams)) {
               return response;
            } else {
               // Only "agent", "agentskill" and "extensions" load entries; any other type leaves
               // the empty list created above.
               dirs = getAgentDirectoryEntriesByType(agentDirectoryParams.getAgentId(), dirs,
                     agentDirectoryParams.getType());
               final int totalSize = dirs.size();

               final Collection<AgentDirectoryEntry> finalDirs = new LinkedList<Ccm.AgentDirectoryEntry>();

               dirs.forEach(directoryEntry -> setStatusForLoggedAgents(finalDirs, directoryEntry));

               dirs = filterDirectoryByLabel(finalDirs, queryStrings);

               dirs.removeIf(directoryEntry -> directoryEntry.getLabel().equals(
                     agentDirectoryParams.getAgentId()));
               dirs.removeIf(directoryEntry -> directoryEntry.getLabel().equals(
                     mappingHolder.getExtensionByUsername(agentDirectoryParams.getAgentId())));

               response.putCounts(agentDirectoryParams.getType(),
                     counts.setTotal(totalSize).setMatched(dirs.size()).build());
            }
         }

         return response.addAllAgentDirectories(dirs);
      }
   }

   /**
    * Keeps entries whose label contains any query string, ignoring case. Matches are appended once
    * per query string, so an entry matching two strings, such as "4001" with queries "40" and
    * "4001", appears twice; no query strings give an empty result.
    */
   private Collection<AgentDirectoryEntry> filterDirectoryByLabel(Collection<AgentDirectoryEntry> agentDirectoryFilters,
         Collection<String> queryStrings) {

      logger.debug("filterDirectories(): started");
      List<AgentDirectoryEntry> resultsList = new ArrayList<AgentDirectoryEntry>();

      for (String queryString : queryStrings) {
         logger.debug("queryString is: {}", queryString);
         List<AgentDirectoryEntry> labelFiltered = agentDirectoryFilters.stream()
               .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
               .collect(Collectors.toList());
         resultsList.addAll(labelFiltered);

      }

      logger.debug("filterDirectories(): returns: {}", new Gson().toJson(resultsList));

      return resultsList;

   }

   /**
    * For each query string, takes the extension and agent entries whose non-null label contains
    * it, ignoring case, and unions the two through a Set so an entry found in both appears once
    * for that string. Results for different query strings are appended, so repeats across strings
    * remain, and the order within a string follows the Set.
    */
   private Collection<Ccm.AgentDirectoryEntry> mergeExtensionsWithAgentDirs(
         Collection<Ccm.AgentDirectoryEntry> extensionDirsFilteredDirectories,
         Collection<Ccm.AgentDirectoryEntry> agentDirsFilteredDirectories, Collection<String> queryStrings) {
      List<Ccm.AgentDirectoryEntry> mergedLists = new ArrayList<Ccm.AgentDirectoryEntry>();
      for (String queryString : queryStrings) {
         List<AgentDirectoryEntry> labelFilteredExtension = extensionDirsFilteredDirectories.stream()
               .filter(directory -> directory.getLabel() != null)
               .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
               .collect(Collectors.toList());
         List<AgentDirectoryEntry> labelFilteredAgents = agentDirsFilteredDirectories.stream()
               .filter(directory -> directory.getLabel() != null)
               .filter(directory -> directory.getLabel().toLowerCase().contains(queryString.toLowerCase()))
               .collect(Collectors.toList());
         mergedLists.addAll(Stream
               .concat(labelFilteredExtension.stream(), labelFilteredAgents.stream())
               .collect(Collectors.toSet()).stream()
               .collect(Collectors.toList()));
      }
      return mergedLists;
   }

   /**
    * Adds the entry to agentDirs, first attaching the live status and reason code when its first
    * endpoint's extension has a logged-in user. For the "extension" type the label becomes the
    * extension number; for other types it becomes the agent's username, subject to the label
    * comparison. The optional dirType defaults to an empty string.
    */
   private void setStatusForLoggedAgents(Collection<AgentDirectoryEntry> agentDirs,
         Ccm.AgentDirectoryEntry directoryEntry, String... dirType) {
      User loggedAgent = mappingHolder.getUserByExtension(directoryEntry.getEndpoints(0).getName());
      if (loggedAgent != null) {
         StatusReasonCodePair status = mappingHolder.getStatusByAgent(loggedAgent.getUsername());
         UserStatus.Builder userStatus = Ccm.UserStatus.newBuilder().setStatus(status.getStatus());
         if (status.getReasonCode() != null) {
            userStatus.setReasonCode(status.getReasonCode());
         }
         String dirTypeResult = dirType.length > 0 ? dirType[0] : "";
         if (!dirTypeResult.equals("extension")
               && directoryEntry.getLabel() != directoryEntry.getEndpoints(0).getName()) {
            directoryEntry = directoryEntry.toBuilder().setStatus(userStatus.build())
                  .setLabel(loggedAgent.getUsername()).build();
         } else {
            directoryEntry = directoryEntry.toBuilder().setStatus(userStatus.build())
                  .setLabel(directoryEntry.getEndpoints(0).getName()).build();
         }
      }
      agentDirs.add(directoryEntry);
   }

   /**
    * The three fixed top-level folders; their children paths, "agentskill", "extensions" and
    * "agent", are the type values getAgentDirectoryEntriesByType accepts.
    */
   private Iterable<? extends Ccm.AgentDirectoryEntry> getRootDirectories() {
      Ccm.AgentDirectoryEntry skills = Ccm.AgentDirectoryEntry.newBuilder().setLabel("Skills")
            .setChildrenpath("agentskill").setType("directory").build();
      Ccm.AgentDirectoryEntry extensions = Ccm.AgentDirectoryEntry.newBuilder().setLabel("Extensions")
            .setChildrenpath("extensions").setType("directory").build();
      Ccm.AgentDirectoryEntry agents = Ccm.AgentDirectoryEntry.newBuilder().setLabel("Agents")
            .setChildrenpath("agent").setType("directory").build();
      final Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
      dirs.add(skills);
      dirs.add(extensions);
      dirs.add(agents);
      return dirs;
   }

   /**
    * Caps a result list at its first ten entries. The cast needs an ArrayList; any other
    * collection type ends in the catch and yields an empty list.
    */
   private Collection<Ccm.AgentDirectoryEntry> findMatchingAgentDirectories(
         Collection<Ccm.AgentDirectoryEntry> filteredDirectories) {
      try {
         if (filteredDirectories.size() > 10) {
            filteredDirectories = ((ArrayList<Ccm.AgentDirectoryEntry>) filteredDirectories).subList(0, 10);
         }
         return filteredDirectories;
      } catch (Exception e) {
         logger.debug("Failed to find matching agent directories", e);
         return Collections.EMPTY_LIST;
      }
   }

   /**
    * Loads the entries for one directory type; an unknown type returns the passed collection
    * unchanged, and queryIDValue is only logged.
    */
   private Collection<AgentDirectoryEntry> getAgentDirectoryEntriesByType(String queryIDValue,
         Collection<AgentDirectoryEntry> dirs, String type) {

      logger.debug("getAgentDirectoryEntriesByType {} {} {}", queryIDValue, dirs, type);

      if (type.equalsIgnoreCase("agent")) {
         dirs = getAgentDirs();
      }

      if (type.equalsIgnoreCase("agentskill")) {
         dirs = getAgentSkillDirs();
      }
      if (type.equalsIgnoreCase("extensions")) {
         dirs = getExtensionDirs();
      }

      return dirs;

   }

   /**
    * One extension-typed entry per distinct agent extension across all skills, labelled with the
    * extension number itself.
    */
   private Collection<Ccm.AgentDirectoryEntry> getExtensionDirs() {

      logger.info("Received request for Agent Directory -> extensions.");

      final ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

      ArrayList<String> extensions = new ArrayList<String>();
      for (List<String> listOfExentsions : listofextension.values()) {
         for (String extension : listOfExentsions) {
            if (!extensions.contains(extension)) {
               extensions.add(extension);
               final Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder().setLabel(extension)
                     .addEndpoints(Ccm.Endpoint.newBuilder().setName(extension)
                           .setType(Ccm.Endpoint.Type.Extension).build())
                     .setType("extension").build();
               dirs.add(entry);
            }
         }
      }

      logger.info("Agent Directory -> extensions returnning {}", dirs);
      return dirs;

   }

   /**
    * One agent entry per distinct agent extension that has a logged-in user mapped to it, labelled
    * with the username; extensions without a mapped user are left out.
    */
   public Collection<Ccm.AgentDirectoryEntry> getAgentDirs() {

      logger.info("Received request for Agent Directory -> Agent.");

      final ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

      ArrayList<String> users = new ArrayList<String>();
      for (List<String> listOfExentsions : listofextension.values()) {
         for (String extension : listOfExentsions) {
            if (!users.contains(extension)) {
               users.add(extension);
            }
         }
      }
      for (String user : users) {

         User loggedAgent = mappingHolder.getUserByExtension(user);
         if (loggedAgent != null) {
            final Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder()
                  .setLabel(loggedAgent.getUsername())
                  .addEndpoints(Ccm.Endpoint.newBuilder().setName(user).setType(Ccm.Endpoint.Type.Extension)
                        .build())
                  .setType("agent").build();
            dirs.add(entry);
         }
      }
      logger.debug(" Agent Directory -> Agent. returning {}", dirs);
      return dirs;
   }

   /**
    * One skill entry per configured AvayaSkillInfo, labelled with the skill name and pointing to
    * the skill extension as an AgentSkill endpoint.
    */
   private Collection<Ccm.AgentDirectoryEntry> getAgentSkillDirs() {
      logger.info("Received request for Agent Directory -> Agent Skill.");
      final ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();

      for (AvayaSkillInfo s : skillExtensions) {
         final List<Ccm.Endpoint> phoneNumberList = new ArrayList<>();

         phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(s.getExtension())
               .setType(Ccm.Endpoint.Type.AgentSkill).build());
         final Ccm.AgentDirectoryEntry entry = Ccm.AgentDirectoryEntry.newBuilder().setLabel(s.getName())
               .addAllEndpoints(phoneNumberList).setType("skill").build();
         dirs.add(entry);
      }
      logger.debug(" Agent Directory -> Agent Skill. returning {}", dirs);
      return dirs;
   }

   /**
    * No property value is accepted through this path; the result is always false.
    */
   @Override
   protected boolean validateConfigProperty(Properties config, String value) {
      return false;
   }

   @Override
   protected String getPhoneSystemDetails() {
      throw new NotImplementedException();
   }

   /**
    * Tears down stations and the provider before closing the poll algorithm; after this,
    * pollAlgorithm is null and poll-based helpers do nothing.
    */
   @Override
   protected boolean shutdown(boolean beforeRefresh) {
      logger.debug("Shut down Avaya Adapter");
      cleanup();
      closePollAlgorithm();
      return true;
   }

   /**
    * Nulling the field after close makes doSinglePoll and the on-call helpers skip polling from
    * then on.
    */
   private void closePollAlgorithm() {
      if (pollAlgorithm != null) {
         pollAlgorithm.close();
         pollAlgorithm = null;
      }
   }

   /**
    * Supports two commands, case-insensitively: "refreshsession" refreshes the poll algorithm's
    * session, and "reconnectextension" queues extensions on the ReconnectionHandler, with "*"
    * queueing every monitored extension. Any other command returns null instead of a result.
    */
   @Override
   protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
      if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "refreshsession")) {
         logger.debug("Executing Avaya AES Refresh Session.");
         pollAlgorithm.refreshSession();
      } else if (StringUtils.equalsIgnoreCase(debugCommand.getCommand(), "reconnectextension")) {
         ReconnectionHandler reconnectionHandler = ReconnectionHandler.getInstance();
         reconnectionHandler.init(this);

         Collection<String> extensionList = debugCommand.getArguments();
         // An empty or null argument list queues nothing but still reports the command as
         // executed.
         if (CollectionUtils.isNotEmpty(extensionList)) {
            if (extensionList.contains("*")) {
               listofTenfoldExtension.forEach(reconnectionHandler::addToReconnect);
            } else {
               extensionList.forEach(reconnectionHandler::addToReconnect);
            }

         }
      } else {
         logger.warn("Invalid Avaya Debug command");
         return null;
      }
      DebugResult result = new DebugResult();
      result.addResult(debugCommand.getCommand(), "executed");
      return result;
   }

   /**
    * Rebuilds the AES session: restores the poll connection, disconnects the old provider and
    * waits 5 s, then opens a new provider, refetches services, recreates stations, re-subscribes
    * every skill and reconnects the provider. Failures in the first two steps are only logged so
    * the rebuild still runs; a failure in the rebuild returns false and leaves the status
    * unchanged.
    */
   @Override
   public boolean reconnect() {
      logger.info("Started reconnecting");
      try {
         logger.info("Trying to restore agent status polling connection");
         pollAlgorithm.restoreConnection();
         logger.info("Restored status agent polling connection");
      } catch (Exception exception) {
         logger.info("Exception while restoring agent polling connection");
      }

      try {
         logger.info("Try to disconnect provider");
         provider.disconnect(true);
         Thread.sleep(5000);
      } catch (Exception exception) {
         logger.info("Did not disconnect provider, might be already disconnected", exception);
      }

      try {
         provider = com.avaya.cmapi.ServiceProvider.getServiceProvider(primaryAvayaAESServer.getServiceProperties());
         logger.info("Creating services");
         createAllServices(provider);
         logger.info("Start to monitor all extensions");
         recoverFromTerminatedSession(provider);
         // Skill listeners belong to the old provider's monitoring service, so every skill is
         // subscribed again on the new one.
         skillExtensions.forEach(s -> getAgents(s.getExtension()));
         logger.info("Connect provider");
         provider.reconnect();
      } catch (Exception exception) {
         logger.error("Reconnect failed", exception);
         return false;
      }

      // Marks both the adapter's reported status and the global TccStatus ACTIVE, clearing a RED
      // set by tryingToReAssignDevice.
      aesStatus = Status.ACTIVE.getName();
      TccStatus.status = Status.ACTIVE;
      logger.info("Finished reconnecting");
      return true;
   }

   @Override
   protected Collection<String> getGroups() {
      return null;
   }

   /**
    * One queue per skill extension that has reported agents, named through getSkillName (empty
    * when the skill is not configured) and holding one participant per agent extension.
    */
   @Override
   protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
      HashMap<TfQueue, Collection<TfQueueParticipant>> queues = new HashMap<>();
      for (String i : listofextension.keySet()) {
         TfQueue tfQueue = new TfQueue(getSkillName(i));
         tfQueue.setId(i);
         ArrayList<TfQueueParticipant> tfPlist = new ArrayList<>();
         for (String ext : listofextension.get(i)) {
            TfQueueParticipant tfP = new TfQueueParticipant(ext);
            tfPlist.add(tfP);
         }
         queues.put(tfQueue, tfPlist);
      }
      logger.debug(getString("getQueues returnning", queues));
      return queues;
   }

   @Override
   protected HashMap<Object, Object> getIvrData() {
      return null;
   }

   /**
    * Collects the shared state under the SnapshotData keys and serialises it through toByte: skill
    * membership, the agent map, each station's own snapshot when stations exist, the IVR cache
    * when initialised, and the transferors map. setSnapshot reads the same keys back.
    */
   @Override
   public byte[] getSnapshot() {
      Map<String, Object> container = new HashMap<>();
      container.put(SnapshotData.LIST_OF_EXTENSION.toString(), listofextension);
      container.put(SnapshotData.EXTENSION_AGENT_MAP.toString(), extensionAgentMap);
      if (MapUtils.isNotEmpty(stations)) {
         container.put(SnapshotData.STATIONS.toString(), stations.entrySet().stream()
               .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getSnapshot())));
      }
      IbmIvrCache ibmIvrCache = IbmIvrCache.getInstance();
      if (!ibmIvrCache.isCacheNotInitialized()) {
         container.put(SnapshotData.IBM_IVR_CACHE.toString(), ibmIvrCache.getCache());
      }
      container.put(SnapshotData.TRANSFERORS_MAP.toString(), AvayaTenfoldEventController.getTransferorsMap());
      return toByte(container);
   }

   /**
    * Restores state written by getSnapshot. The agent map is restored first and each of its
    * extensions monitored, so stations exist before their saved snapshots are applied; station
    * snapshots without a matching local station are dropped. The IVR cache is restored only when
    * present, and the casts throw ClassCastException on data of another shape.
    */
   @Override
   public void setSnapshot(Map<String, Object> data) throws ClassCastException {
      listofextension.putAll((Map<String, List<String>>) data.get(SnapshotData.LIST_OF_EXTENSION.toString()));

      extensionAgentMap.putAll((Map<String, AvayaAgent>) data.get(SnapshotData.EXTENSION_AGENT_MAP.toString()));
      extensionAgentMap.keySet().forEach(this::monitorExtension);

      Map<String, Map<String, Object>> stations = (Map<String, Map<String, Object>>) data.get(SnapshotData.STATIONS
            .toString());
      Optional.ofNullable(stations).ifPresent(
            s -> s.entrySet().stream().filter(e -> this.stations.containsKey(e.getKey())).forEach(e -> {
               AvayaStation avayaStation = this.stations.get(e.getKey());
               avayaStation.setSnapshot(e.getValue());
            }));

      Cache<String, HashMap<Object, Object>> ibmIverCache = (Cache<String, HashMap<Object, Object>>) data
            .get(SnapshotData.IBM_IVR_CACHE.toString());
      Optional.ofNullable(ibmIverCache).ifPresent(c -> {
         IbmIvrCache ibmIvrCache = IbmIvrCache.getInstance();
         ibmIvrCache.setCache(c);
      });

      Map<String, String> transferorsMap = (Map<String, String>) data.get(SnapshotData.TRANSFERORS_MAP.toString());
      AvayaTenfoldEventController.setTransferorsMap(transferorsMap);
   }

   /**
    * "Custom" sources get a new per-user CustomIVRDataExchange on each call; every other source
    * shares the global client.
    */
   private IVRDataExchange getIvrClient(User user) throws InvocationTargetException, IllegalAccessException,
         NoSuchMethodException {
      if (IVRDataSource.equalsIgnoreCase("Custom")) {
         return new CustomIVRDataExchange(config, user, 0);
      } else {
         return globalIVRDataExchange;
      }
   }

   /**
    * Starts IVR data retrieval for a call event on the IVR thread pool. For the "Simple" source
    * the lookup is always submitted; otherwise the call's agent extension must map to a user and
    * that user's client must agree to invoke the IVR, and the call is marked as having called the
    * IVR before the task is submitted.
    */
   public void callIvrDataAsync(CallEvent<AvayaCall> event) {
      AvayaCall callHandle = event.getCallHandle();
      logger.debug(getString("getIvrData enter with", callHandle));

      try {
         if (IVRDataSource.equalsIgnoreCase("Simple")) {
            ivrThreadPool.submit(() -> {
               callIvr(event, globalIVRDataExchange);
            });
            return;
         }

         User user = mappingHolder.getUserByExtension(callHandle.getAgent_extension());
         if (user == null) {
            logger.debug("Not calling IVR because user was not found");
            return;
         }
         logger.info("Getting IVR data for user {} ", user.getUsername());
         IVRDataExchange ivrClient = getIvrClient(user);
         if (ivrClient.shouldInvokeIvr(callHandle)) {
            logger.info("Calling IVR for {}", user.getUsername());
            callHandle.setCalledIVR();
            ivrThreadPool.submit(() -> {
               callIvr(event, ivrClient);
            });
         } else {
            logger.info("Not calling IVR for {}", user.getUsername());
         }
      } catch (Exception e) {
         logger.error("Error getting IVR data ", e);
      }
   }

   /**
    * Runs on an IVR pool thread. Every value in the IVR result that is a JsonObject is recorded as
    * the call's IVR error, and every other value is stored as call data under the key's string
    * form. All additional data on the call is then copied into the event as IVR-sourced data, and
    * the event is sent only when there is some.
    */
   private void callIvr(CallEvent<AvayaCall> event, IVRDataExchange ivrClient) {
      AvayaCall callHandle = event.getCallHandle();
      HashMap<Object, Object> data = null;
      try {
         data = ivrClient.getIvrData(callHandle);
      } catch (Exception e) {
         logger.error("Error getting IVR data ", e);
      }

      if (data != null) {
         for (Map.Entry<Object, Object> entry : data.entrySet()) {
            if (entry.getValue() instanceof JsonObject) {
               callHandle.setIvrError((JsonObject) entry.getValue());
            } else {
               callHandle.addAdditionalCallData(entry.getKey() + "", entry.getValue());
            }
         }
      }
      if (callHandle.getAdditionalCallData() != null && callHandle.getAdditionalCallData().size() > 0) {
         logger.info("Setting {} AdditionalCallData fields", callHandle.getAdditionalCallData().size());
         for (Map.Entry<Object, Object> entry : callHandle.getAdditionalCallData().entrySet()) {
            // The keys are cast to String; the values stored just above were keyed with key + "",
            // which is always a String.
            event.addCallData((String) entry.getKey(), entry.getValue(), CallData.CallDataSource.IVR);
         }
         psEventListener.handleEvent(event);
         logger.info("Finished processing IVR data");
      }
   }

   /**
    * Saves key-value data for a call to the context store; works only when the global IVR client
    * is a BreezeContextStoreConnector, and null or empty data is only logged.
    */
   protected void setContextStoreData(AvayaCall callHandle, Map<String, String> data) {
      logger.debug(getString("setContextStoreData enter with", callHandle));
      if ((data != null) && (data.size() > 0)) {
         if (globalIVRDataExchange instanceof BreezeContextStoreConnector) {
            ((BreezeContextStoreConnector) globalIVRDataExchange).saveToContextStore(
                  callHandle, data);
         } else {
            logger.error("failed to setContextStoreData, not a contextstore instance");
         }
      } else {
         logger.warn("setContextStoreData with emptry data");
      }
      logger.debug("setContextStoreData exit");
   }

   /**
    * Wraps the call's raw UUI data in an AvayaUserInfo.
    */
   @Override
   protected TfCallUserData getUserToUserInfo(AvayaCall callHandle) {
      return new AvayaUserInfo(callHandle.getUuiData());
   }

   /**
    * Subscribes a LogicalDeviceFeatureServicesListener, tagged with the skill ID and holding the
    * poll algorithm, on the skill's device, then sends a GetAgentLogin for it. The listener is
    * attached before the request is sent. The response here is only logged, and any error is
    * logged without being thrown.
    */
   protected void getAgents(String splitName) {
      logger.debug("getAgents enter with {}", splitName);
      final LogicalDeviceFeatureServicesListener ldfsListener = new LogicalDeviceFeatureServicesListener(
            this, pollAlgorithm);
      ldfsListener.setSkillID(splitName);
      try {
         final GetAgentLogin request = new GetAgentLogin();
         final DeviceID acdSplit = getDeviceID(splitName);
         montSvcs.addLogicalDeviceFeatureListener(acdSplit, ldfsListener);
         request.setDevice(acdSplit);
         logger.debug(getString("getAgentLogin request", request));
         final GetAgentLoginResponse response = logicalDeviceFeatureServices.getAgentLogin(request);
         logger.debug(getString("getAgentLogin response", response));
      } catch (Exception e) {
         logger.error("Exception", e);
      }
   }

   /**
    * Convenience overload that discards the response.
    */
   protected void getCallInformation(Extension extension) {
      getCallInformation(extension.getNumber());
   }

   /**
    * Asks AES for the call information of an extension and, when it names a logged-in agent and
    * the extension is monitored, copies the agent ID and name onto the station. Returns null when
    * the request fails.
    */
   protected GetCallInformationResponse getCallInformation(String extension) {
      logger.debug("getCallInformation enter with" + extension);
      GetCallInformationResponse response = null;
      try {
         final GetCallInformation request = new GetCallInformation();
         request.setDevice(getExistingDeviceIDIfAvaiable(extension));
         response = callInfoSvcs.getCallInformation(request);
         if (response.getAgentLoginID() != null && getStation(extension) != null) {
            getStation(extension).setAgentID(response.getAgentLoginID());
            getStation(extension).setFirstName(response.getAgentName());
         }
         logger.debug(getString("GetCallInformationResponse ", response));
      } catch (Exception e) {
         logger.error("Exception", e);
      }
      return response;
   }

   public Map<String, List<String>> getListofextension() {
      return listofextension;
   }

   /**
    * Replaces the whole membership map with the given one.
    */
   public void setListofextension(Map<String, List<String>> listofextension) {
      this.listofextension = listofextension;
   }

   /**
    * Synchronized with removeExtension because the per-skill lists are plain ArrayLists. Adds the
    * extension to the skill's list, creating the list on first use. The first time an extension is
    * seen, its agent ID and name are looked up through getCallInformation; when that yields no
    * agent, the AvayaAgent keeps null ID and name. Adding an extension already in the skill does
    * nothing.
    */
   public synchronized void addExtension(String skillExt, String extension) {
      logger.debug("addExtension " + skillExt + " " + extension);

      List<String> extensions = listofextension.get(skillExt);

      if (extensions == null) {
         extensions = new ArrayList<>();
         listofextension.put(skillExt, extensions);
      }

      if (!extensions.contains(extension)) {
         extensions.add(extension);
         if (extensionAgentMap.get(extension) == null) {
            final GetCallInformationResponse response = getCallInformation(extension);
            final AvayaAgent agent = new AvayaAgent(extension, null, null);
            if (response != null && response.getAgentLoginID() != null) {
               agent.setAgentID(response.getAgentLoginID());
               agent.setName(response.getAgentName());
            }
            extensionAgentMap.put(extension, agent);
         }
      }
      logger.trace(getString("AvayaAdapter.listofextension ", listofextension));
   }

   /**
    * Removes the extension from one skill's list, but drops its AvayaAgent from extensionAgentMap
    * even when other skills still list it. An unknown skill only affects the agent map.
    */
   public synchronized void removeExtension(String skillExt, String extension) {
      logger.debug("removeExtension " + skillExt + " " + extension);

      List<String> extensions = listofextension.get(skillExt);
      if (extensions != null) {
         extensions.remove(extension);
      }
      extensionAgentMap.remove(extension);
      logger.trace(getString("AvayaAdapter.listofextension ", listofextension));
   }

   /**
    * Linear, case-insensitive search of the configured skills; returns an empty string when no
    * skill has the extension.
    */
   public String getSkillName(String extension) {
      String name = "";
      for (AvayaSkillInfo i : skillExtensions) {
         if (i.getExtension().equalsIgnoreCase(extension)) {
            name = i.getName();
            break;
         }
      }
      logger.debug("getSkillName [" + extension + "] returnning [" + name + "]");
      return name;
   }

   public IVRDataExchange getGlobalIVRDataExchange() {
      return globalIVRDataExchange;
   }

   public void setGlobalIVRDataExchange(IVRDataExchange globalIVRDataExchange) {
      this.globalIVRDataExchange = globalIVRDataExchange;
   }

   public static String getLogOutStatus() {
      return logOutStatus;
   }

   /**
    * Static setter, so the value is shared by every adapter instance.
    */
   public static void setLogOutStatus(String logOutStatus) {
      AvayaAdapter.logOutStatus = logOutStatus;
   }

   public static String getLogInStatus() {
      return logInStatus;
   }

   public static void setLogInStatus(String logInStatus) {
      AvayaAdapter.logInStatus = logInStatus;
   }

   /**
    * Sends the digits as DTMF on the call handle's stored connection with a GenerateDigits
    * request, using 100 as the tone duration and 50 as the pause. Failures, and a user with no
    * extension, are logged and not thrown.
    */
   @Override
   public void sendDTMF(AvayaCall callHandle, User user, String dtmf) {

      Extension extension = super.getAnyExtension(user);
      if (extension != null) {
         try {
            GenerateDigits request = new GenerateDigits();
            request.setConnectionToSendDigits(callHandle.getConnection());
            String digitsToSend = dtmf;
            request.setCharactersToSend(digitsToSend);
            long toneDuration = 100;
            request.setToneDuration(toneDuration);
            long pauseDuration = 50;
            request.setPauseDuration(pauseDuration);
            GenerateDigitsResponse response = callControlSvcs.generateDigits(request);
            logger.debug("sendDTMF result {}", response);
         } catch (Exception e) {
            logger.error("Failed to sendDTMF Extension: {}", extension.getNumber(), e);
         }
      } else {
         logger.error("Failed sendDTMFs. Reason: Not found extension");
      }
   }

   public List<String> getOnCallExtension() {
      return onCallExtension;
   }

   /**
    * Replaces the whole on-call list with the given one.
    */
   public void setOnCallExtension(List<String> onCallExtension) {
      this.onCallExtension = onCallExtension;
   }

   /**
    * No-op when the poll algorithm has not been built or was closed by shutdown.
    */
   private void doSinglePoll(String agentId) {
      if (pollAlgorithm != null)
         pollAlgorithm.doSinglePoll(agentId);
   }

   /**
    * Records the extension as off-hook, without duplicates, and tells the poll algorithm the agent
    * went off-hook when an agent ID is known and polling is active.
    */
   public void addToOnCallExtensions(String extension, String agentId) {
      if (!onCallExtension.contains(extension))
         onCallExtension.add(extension);

      if (StringUtils.isNotEmpty(agentId) && pollAlgorithm != null) {
         pollAlgorithm.handleAgentOffHook(agentId);
      }

   }

   /**
    * Counterpart of addToOnCallExtensions: forgets the extension and reports on-hook to the poll
    * algorithm under the same conditions.
    */
   public void removeFromOnCallExtensions(String extension, String agentId) {
      onCallExtension.remove(extension);
      if (StringUtils.isNotEmpty(agentId) && pollAlgorithm != null) {
         pollAlgorithm.handleAgentOnHook(agentId);
      }
   }

   public String getCallServer() {
      return callServer;
   }

   public void setCallServer(String callServer) {
      this.callServer = callServer;
   }

   public String getSwitchname() {
      return switchname;
   }

   public void setSwitchname(String switchname) {
      this.switchname = switchname;
   }

   @Override
   protected void setCallData(AvayaCall callHandle, User agent, List<QueryParam> queryParamsList) {
   }

   public void setAesStatus(String aesStatus) {
      this.aesStatus = aesStatus;
   }

   /**
    * Exposes only the AES connection status, taken from aesStatus.
    */
   @Override
   public Map<String, String> getDetailsMap() {
      HashMap<String, String> details = new HashMap<>();
      details.put("AES connection status", aesStatus);
      return details;
   }

   /**
    * Advertises call controls in one nested group: answer, dial, hold, blind and warm transfer,
    * hangup, switch and DTMF are supported; mute, conference and recording are not. The agent leg
    * is reported unsupported with disconnect disallowed; session, directory and status are
    * supported, while reports and test calls are not.
    */
   @Override
   protected JsonObject getCapabilities() {
      final CapabilitiesBuilder callControls = new CapabilitiesBuilder();
      callControls.addSupported(CallSupportedCapability.ANSWER);
      callControls.addSupported(CallSupportedCapability.DIAL);
      callControls.addSupported(CallSupportedCapability.HOLD);
      callControls.addSupported(CallSupportedCapability.BLIND_TRANSFER);
      callControls.addSupported(CallSupportedCapability.WARM_TRANSFER);
      callControls.addSupported(CallSupportedCapability.HANGUP);
      callControls.addSupported(CallSupportedCapability.SWITCH);
      callControls.addSupported(CallSupportedCapability.SEND_DTMF);
      callControls.addNotSupported(CallSupportedCapability.MUTE);
      callControls.addNotSupported(CallSupportedCapability.CONFERENCE);
      callControls.addNotSupported(CallSupportedCapability.CALL_RECORDING);

      final CapabilitiesBuilder builder = new CapabilitiesBuilder();
      builder.add(CallSupportedCapability.CALL_CONTROLS, true, callControls.getCapabilities());
      builder.add(AgentSupportedCapability.AGENT_LEG, false,
            Collections.singletonMap("allowDisconnect", Boolean.FALSE));
      builder.addSupported(AgentSupportedCapability.AGENT_SESSION);
      builder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
      builder.addSupported(AgentSupportedCapability.AGENT_STATUS);
      builder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
      builder.addNotSupported(AgentSupportedCapability.TEST_CALL);
      return builder.toJson();
   }

   public static String getCalledPartyKey() {
      return calledPartyKey;
   }

   public static void setCalledPartyKey(String calledPartyKey) {
      AvayaAdapter.calledPartyKey = calledPartyKey;
   }

   /**
    * Keys of the snapshot map; getSnapshot writes and setSnapshot reads with these strings, so the
    * writer and the reader of a snapshot must use the same names.
    */
   private enum SnapshotData {
      LIST_OF_EXTENSION("listofextension"), EXTENSION_AGENT_MAP("extensionAgentMap"), STATIONS("stations"), IBM_IVR_CACHE(
            "ibmIvrCache"), TRANSFERORS_MAP("transferorsMap");

      private final String name;

      SnapshotData(String name) {
         this.name = name;
      }

      /**
       * Returns the map key, not the constant name, so toString() can be used directly as the
       * snapshot key.
       */
      @Override
      public String toString() {
         return name;
      }
   }
}
