/*
 * Adapts the generic PhoneSystem contract to a Genesys contact centre, using a config server
 * client for agents, places, DNs, skills and action codes, a TServer client for call control and
 * agent state, and optional interaction and outbound server clients. initialize builds these
 * clients in a fixed order because each later one is wired to the earlier ones, and it builds the
 * status lists that the status getters later serve from statusCache. Most call and status commands
 * arrive with a place id as the extension number, convert it to a DN through getDnByPlaceId, and
 * then issue the TServer request for that DN. Agent directory searches gather entries from several
 * config lists, filter them by query strings and agent group permissions, and cap each category at
 * ten results. Policy checks gate logins and, for dialling, transfer and conference commands,
 * block destination numbers that match configured regexes.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.genesyslab.platform.applicationblocks.com.ConfigException;
import com.genesyslab.platform.applicationblocks.com.objects.CfgActionCode;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumeratorValue;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkill;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkillLevel;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.types.CfgActionCodeType;
import com.genesyslab.platform.outbound.protocol.outbounddesktop.CallResult;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyInfo;
import com.google.gson.Gson;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.config.capability.AgentSupportedCapability;
import com.evbenex.tcc.config.capability.CallSupportedCapability;
import com.evbenex.tcc.config.capability.CapabilitiesBuilder;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.TfCallUserData;
import com.evbenex.tcc.manager.TfQueue;
import com.evbenex.tcc.manager.TfQueueParticipant;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.AgentStatus;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.cache.AgentStatusCacheEvent;
import com.evbenex.tcc.phonesystem.cache.UsernameExtensionCacheEvent;
import com.evbenex.tcc.phonesystem.common.command.CommandHolder;
import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.phonesystem.common.command.PolicyCheckResult;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigBusinessAttribute;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerCache;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.config.CorpFavEntry;
import com.evbenex.tcc.phonesystem.genesys.gms.CallBackService;
import com.evbenex.tcc.phonesystem.genesys.interactionserver.InteractionServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgentGroup;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAllowedTypes;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysExtension;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysPlace;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysRoutingPoint;
import com.evbenex.tcc.phonesystem.genesys.outboundserver.OutboundServerClient;
import com.evbenex.tcc.phonesystem.genesys.tserver.GenesysLoginHandler;
import com.evbenex.tcc.phonesystem.genesys.tserver.RegistrationService;
import com.evbenex.tcc.phonesystem.genesys.tserver.TServerClient;
import com.evbenex.tcc.phonesystem.tool.debug.DebugCommand;
import com.evbenex.tcc.phonesystem.tool.debug.DebugResult;
import com.evbenex.tcc.setup.ConfigProperty;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.AgentDirectoryParams;
import com.evbenex.tcc.tfcloud.model.ExtensionDetails;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * The type argument GenesysCall is the call handle that the base class passes back into the
 * call-control methods; each of them reads its connection id to address the call on the TServer.
 */
public class GenesysAdapter extends PhoneSystem<GenesysCall> {

  private static final Logger logger = LoggerFactory.getLogger(GenesysAdapter.class);
  /**
   * Kept across initialize calls: a client that is still open is reused, so a refresh does not
   * drop the TServer connection.
   */
  private TServerClient tServerClient;
  private ConfigServerClient configServerClient;
  private GenesysConfig genesysConfig;
  private OutboundServerClient outboundClient;
  /**
   * Holds exactly four keys, "NotReady", "Ready", "Logout" and "AfterCallWork", each filled by
   * initializeStatuses; the status getters only read from it, so new action codes appear only
   * after initialize or reinitialize runs again.
   */
  private HashMap<String, Collection<Ccm.UserStatus>> statusCache;
  /**
   * Obtained from the TServer client and also handed to the config server client, so both talk to
   * the same registration service instance.
   */
  private RegistrationService registrationService;
  /**
   * Stays null unless an interaction server host is configured; every use below checks for null
   * first, so the adapter works without that server.
   */
  private InteractionServerClient interactionServerClient;
  private GenesysLoginHandler genesysLoginHandler;

  public GenesysAdapter() {
    super(PhoneSystem.PHONE_SYSTEM.GENESYS);
  }

  @Override
  protected boolean initialize(final Properties config) {
    try {
      // The status mapping is installed first because initializeStatuses and the login handler
      // read it through mappingHolder.
      mappingHolder.setPsStatusMapping(new GenesysStatusMapping(config));
      genesysConfig = new GenesysConfig(config);

      if (StringUtils.isNotEmpty(genesysConfig.getInteractionServerHost())) {
        // Built before the other clients so that the login handler below receives either a live
        // client or null.
        interactionServerClient = new InteractionServerClient(genesysConfig, psEventListener);
      }

      // The config server client must exist before the TServer client, whose constructor takes it,
      // and before initializeStatuses, which reads action codes from it.
      configServerClient = initializeConfigServerClient();

      // A first call creates the client; later calls keep an open client and replace a closed one,
      // closing its channel before building the new one.
      if (tServerClient == null) {
        tServerClient = initializeTServerClient();
      } else if (!tServerClient.isOpen()) {
        tServerClient.closeChannel();
        tServerClient = initializeTServerClient();
      }

      // Needs the TServer client from the step above; the registration service then reaches the
      // config server client, and registerUser uses it during autologin below.
      registrationService = tServerClient.getRegistrationService();
      configServerClient.setRegistrationService(registrationService);

      statusCache = initializeStatuses();
      // Runs after the TServer and config server clients exist, because the outbound client is
      // wired to both and registers the config server's campaign list.
      outboundClient = initializeOutboundServerClient();
      genesysLoginHandler =
          new GenesysLoginHandler(
              tServerClient,
              configServerClient,
              genesysConfig,
              mappingHolder,
              interactionServerClient);

      // Autologin
      String autoLogin = config.getProperty("app.users.autologin", "*");

      if (StringUtils.isNotEmpty(autoLogin)) {
        logger.info("Auto logging in users. Config found: {}", autoLogin);
        autologinUsers(autoLogin);
      }
      return true;
    } catch (Exception e) {
      logger.error("Failed to initialize Genesys Adapter.", e);
      return false;
    }
  }

  /**
   * Constructs, configures and opens a TServer client; on failure the half-built channel is closed
   * and the original exception is rethrown so initialize reports false.
   */
  private TServerClient initializeTServerClient()
      throws ProtocolException, InterruptedException {
    TServerClient client = null;
    try {
      client =
          new TServerClient(genesysConfig, mappingHolder, psEventListener, configServerClient);
      // The mute-hold flag is set before open so it is in place before any call events can arrive.
      client.setIfMuteHold(genesysConfig.isIfMuteHold());
      client.open();
      return client;
    } catch (Exception e) {
      logger.error("Failed to initialize TServer Connection.", e);
      if (client != null) {
        try {
          logger.warn("Trying to close TServer channel");
          client.closeChannel();
        } catch (Exception exception) {
          logger.warn("Closing TServer channel failed", e);
        }
      }
      throw e;
    }
  }

  /**
   * Sets the password before connect, then connects and loads initial data; like the TServer
   * variant it closes the channel on failure and rethrows the original exception.
   */
  private ConfigServerClient initializeConfigServerClient()
      throws InterruptedException, ProtocolException, ConfigException, TccException {
    ConfigServerClient client = null;
    try {
      client = new ConfigServerClient(genesysConfig, mappingHolder, psEventListener);
      client.setPassword(genesysConfig.getConfigPassword());

      client.connect();
      client.initialize();
      return client;
    } catch (Exception e) {
      logger.error("Failed to initialize Config Server Connection.", e);
      if (client != null) {
        try {
          logger.warn("Trying to close Config Server channel");
          client.closeChannel();
        } catch (Exception exception) {
          logger.warn("Closing Config Server channel failed", e);
        }
      }
      throw e;
    }
  }

  /**
   * Returns null when the outbound server is not enabled; when it is, the outbound and TServer
   * clients are linked to each other and all config campaigns are registered. Errors are logged
   * rather than thrown, so initialize continues without outbound support.
   */
  private OutboundServerClient initializeOutboundServerClient() {
    OutboundServerClient outboundClient = null;
    try {
      if (genesysConfig.isIfUseOutboundServer()) {
        outboundClient = new OutboundServerClient(genesysConfig, psEventListener);
        outboundClient.setTserverClient(tServerClient);
        outboundClient.open();
        outboundClient.registerAllCampaign(configServerClient.getCampaignList());
        tServerClient.setOutboundClient(outboundClient);
        outboundClient.setConfigServerClient(configServerClient);
      }
    } catch (Exception e) {
      logger.error("Error initializing outboundClient connection {} ", e);
    }
    return outboundClient;
  }

  /**
   * Treats a value of four or more characters as a comma separated DN list: "1001,1002" registers
   * two users with extensions 1001 and 1002. A shorter value must be exactly "*", which registers
   * every agent extension known to the config server; anything else, such as "123" or "ab", only
   * logs a warning.
   */
  private void autologinUsers(String autoLoginConfig) {
    if (autoLoginConfig.length() >= 4) { // treated as a comma separated list of DNs
      for (String ext : autoLoginConfig.split(",")) {
        logger.debug("autologin with:" + ext);
        // The built user carries only an extension number and no username, which is all
        // registerUser reads, since it resolves the first extension to a DN.
        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(ext).build();
        Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
        registerUser(user);
        logger.info("autologin done");
      }
    } else {
      if (autoLoginConfig.equalsIgnoreCase("*")) {
        Collection<GenesysExtension> agentExtensions = configServerClient.getAgentExtensions();
        int count = 0;
        for (GenesysExtension agentExtension : agentExtensions) {
          logger.debug("autologin with {}", agentExtension.getNumber());
          Ccm.Extension extension =
              Ccm.Extension.newBuilder().setNumber(agentExtension.getNumber()).build();
          Ccm.User user = Ccm.User.newBuilder().addExtensions(extension).build();
          registerUser(user);
          logger.info("autologin count {}", count);
          logger.debug("autologin done for user {}", agentExtension.getNumber());
        }
      } else {
        logger.warn("Skipping Auto login due to bad config: {}", autoLoginConfig);
      }
    }
  }

  /**
   * Builds every status list eagerly; the map keys match the names used by the four status
   * getters, so a renamed key makes its getter return null.
   */
  private HashMap<String, Collection<Ccm.UserStatus>> initializeStatuses() {
    Collection<Ccm.UserStatus> notReadyUserStatuses = initializeNotReadyStatuses();
    Collection<Ccm.UserStatus> readyUserStatuses = initializeReadyStatuses();
    Collection<Ccm.UserStatus> logoutUserStatuses = initializeLogoutStatuses();
    Collection<Ccm.UserStatus> wrapupUserStatuses = initializeWrapStatuses();

    HashMap<String, Collection<Ccm.UserStatus>> cache = new HashMap<>();
    cache.put("NotReady", notReadyUserStatuses);
    cache.put("Ready", readyUserStatuses);
    cache.put("Logout", logoutUserStatuses);
    cache.put("AfterCallWork", wrapupUserStatuses);

    return cache;
  }

  @Override
  protected boolean reinitialize(Properties config) {
    statusCache = initializeStatuses();
    return true;
  }

  @Override
  protected Collection<ConfigProperty> getPropertiesToConfigure(Properties config) {
    return null;
  }

  @Override
  public void sendOutInitialEvents() {
    // Agent login statuses are sent out on a separate thread
    Runnable statusSyncRunnable = this::sendOutAgentsLoginStatus;
    Thread statusSyncThread = new Thread(statusSyncRunnable);
    statusSyncThread.start();
  }

  /**
   * Selects agents whose lowercased username contains any of the lowercased query strings, keeps
   * at most the first ten, and builds a user with extension and live status for each. For query
   * ["jo"] and agents "John", "mary", "JOE", both "John" and "JOE" match. An empty query list
   * matches nothing, because noneMatch over no strings is true.
   */
  private Collection<Ccm.User> getUsersForDirectory(AgentDirectoryParams agentDirectoryParams) {
    Collection<Ccm.User> users = new ArrayList<Ccm.User>();

    Collection<GenesysAgent> totalAgents = configServerClient.getAgentsForAgentDirectory();
    logger.debug("Total Agents to search: {}", totalAgents.size());

    Collection<String> queryStrings = agentDirectoryParams.getQueryStringsLowercase();

    Collection<GenesysAgent> filteredAgents =
        totalAgents.stream()
            .filter(
                agent -> {
                  if (queryStrings.stream().noneMatch(agent.getUsername().toLowerCase()::contains)) {
                    return false;
                  }
                  return true;
                })
            .limit(10)
            .collect(Collectors.toList());

    logger.debug("Total Agents to search after filtering: {}", filteredAgents.size());

    long stTime = System.currentTimeMillis();

    for (GenesysAgent agent : filteredAgents) {
      try {
        String userName = agent.getUsername();

        // Extensions are read from the shared username-to-extension cache first; on a miss the
        // agent's place number is used and written back, so later searches skip the place lookup.
        String extensionString = mappingHolder.getExtensionByUsername(userName);
        if (extensionString == null) {
          GenesysPlace place = agent.getAgentInfo().getPlace();
          if (place.isEmpty()) {
            logger.info("Agent {} has no place", agent.getUsername());
            continue;
          }
          extensionString = place.getNumber();

          if (extensionString == null) {
            // An agent whose place has no number is recorded with an empty extension and left out
            // of the result.
            mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(userName, ""));
            logger.info("Skipping user {} as there is no extension", userName);
            continue;
          }
          mappingHolder.handleCacheEvent(
              new UsernameExtensionCacheEvent(userName, extensionString));
        }

        Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(extensionString).build();

        StatusReasonCodePair psStatus = tServerClient.getAgentStatusByUserName(userName);

        // A missing status is raised as an exception only to reach the per-agent catch below,
        // which drops this one agent and goes on with the rest.
        if (psStatus == null) {
          throw new TccException(
              String.format("Failed to get status for %s", userName),
              TccException.ErrorCode.STATUS_FAILED);
        }

        // The TServer status name is first mapped to the application-side status, then both are
        // combined into the user status the directory shows.
        StatusReasonCodePair tfStatus =
            mappingHolder.getPsStatusMapping().getTenfoldStatus(psStatus.getStatus());

        Ccm.UserStatus userStatus =
            mappingHolder.getPsStatusMapping().makeCcmUserStatus(tfStatus, psStatus);

        Ccm.User user =
            Ccm.User.newBuilder()
                .setUsername(agent.getUsername())
                .setFirstName(agent.getFirstName() != null ? agent.getFirstName() : "")
                .setLastName(agent.getLastName() != null ? agent.getLastName() : "")
                .setId(agent.getUsername())
                .addExtensions(extension)
                .setStatus(userStatus)
                .build();

        users.add(user);

      } catch (Exception ex) {
        logger.error("Failed to retrieve Genesys User for agent {}: {}", agent, ex);
      }
    }
    logger.debug(
        "Agent status found for {} agents: {}",
        filteredAgents.size(),
        System.currentTimeMillis() - stTime);

    return users;
  }

  @Override
  protected Collection<Ccm.User> getUsers() {
    Collection<Ccm.User> users = new ArrayList<>();
    try {
      Collection<GenesysAgent> totalAgents = configServerClient.getCachedAgents();

      for (GenesysAgent agent : totalAgents) {
        try {
          GenesysPlace place = agent.getAgentInfo().getPlace();
          if (place.isEmpty()) {
            logger.info("Agent {} has no place", agent.getUsername());
            continue;
          }
          Ccm.Extension extension =
              Ccm.Extension.newBuilder()
                  .setNumber(place.getNumber())
                  .putExtensionDetailMap("place", place.getName())
                  .build();

          Map<String, String> userAttributes = configServerClient.getUserAttributes(agent);
          Map<String, String> skills = configServerClient.getUserSkills(agent);
          // The default place is added to the attribute map before both maps are copied into the
          // user.
          userAttributes.put("default.place", place.getName());

          logger.debug(
              "User attributes for user: {}, Attributes: {}", agent.getUsername(), userAttributes);

          Ccm.User user =
              Ccm.User.newBuilder()
                  .setUsername(agent.getUsername())
                  .setFirstName(agent.getFirstName() != null ? agent.getFirstName() : "")
                  .setLastName(agent.getLastName() != null ? agent.getLastName() : "")
                  .setId(agent.getUsername())
                  .addExtensions(extension)
                  .putAllUserDetailMap(userAttributes)
                  .putAllUserDetailMap(skills)
                  .build();

          users.add(user);

        } catch (Exception e) {
          logger.error("Failed to retrieve Genesys User for agent {}: {}", agent, e);
        }
      }
    } catch (Exception e) {
      logger.error("Failed to retrieve Genesys Users: ", e);
    }
    logger.debug("genesys getUsers returning {} users", users.size());
    return users;
  }

  @Override
  public ExtensionDetails getExtension(String extension) {
    ConfigServerCache configServerCache = configServerClient.getConfigServerCache();
    boolean isExtensionValid = configServerCache.getPlaceDnMapping().containsKey(extension);
    if (isExtensionValid) {
      return new ExtensionDetails(extension);
    }
    return null;
  }

  @Override
  protected Collection<Ccm.Extension> getExtensions() {
    Collection<Ccm.Extension> extensions = new ArrayList<>();
    try {
      configServerClient
          .getExtensions()
          .stream()
          .forEach(
              place -> {
                place
                    .getDNs()
                    .stream()
                    .forEach(
                        dn -> {
                          logger.debug("getting DN returnning {}", dn);
                          Ccm.Extension extension =
                              Ccm.Extension.newBuilder()
                                  .setNumber(dn.getNumber())
                                  .setId(dn.getNumber())
                                  .build();
                          extensions.add(extension);
                        });
              });

    } catch (Exception e) {
      logger.error("Failed to retrieve Genesys Extensions: ", e);
    }
    logger.debug("genesys getExtensions returnning {}", extensions);
    return extensions;
  }

  @Override
  protected Collection<Ccm.Device> getDevices() {
    return Collections.emptyList();
  }

  @Override
  protected Collection<String> getGroups() {
    Collection<String> groups = new ArrayList<>();
    try {
      configServerClient
          .getAgentGroup()
          .stream()
          .forEach(
              agentgroup -> {
                try {
                  groups.add(agentgroup.getGroupInfo().getName());
                } catch (Exception e1) {
                  logger.debug("Failed to retrieve getGroups for group{} ", agentgroup);
                  logger.error("Failed to retrieve getGroups", e1);
                }
              });

    } catch (Exception e) {
      logger.error("Failed to retrieve AgentGroups Reason: ", e);
    }
    logger.debug("genesys getGroups returnning {} groups", groups.size());
    return groups;
  }

  @Override
  protected HashMap<TfQueue, Collection<TfQueueParticipant>> getQueues() {
    HashMap<TfQueue, Collection<TfQueueParticipant>> queues = new HashMap<>();
    try {
      Collection<CfgSkill> skills = configServerClient.getSkillList();
      HashMap<String, String> skillDBIDMapping = new HashMap<>();
      Collection<GenesysAgent> agents = configServerClient.getAgentList();
      for (CfgSkill skill : skills) {
        // Skill DBIDs are turned into strings so the same text serves as queue id and as the
        // lookup key in skillDBIDMapping.
        TfQueue queue = new TfQueue(skill.getName());
        queue.setId(skill.getDBID() + "");
        queues.put(queue, new ArrayList<>());
        skillDBIDMapping.put(skill.getDBID() + "", skill.getName());
      }

      for (GenesysAgent agent : agents) {
        if (agent.getAgentInfo() != null && agent.getAgentInfo().getSkillLevels() != null) {
          for (CfgSkillLevel skillLevels : agent.getAgentInfo().getSkillLevels()) {
            String skillID = skillLevels.getSkill().getDBID() + "";
            String skillName = skillDBIDMapping.get(skillID);
            // Skill levels that refer to a DBID missing from the skill list are skipped silently.
            if (skillName == null || skillName.isEmpty()) {
              continue;
            } else {
              // The lookup key is a new TfQueue built from the same name and id as the one stored
              // above; when get finds nothing a fresh list is stored under it.
              TfQueue queue = new TfQueue(skillName);
              queue.setId(skillID);
              Collection<TfQueueParticipant> agentList = queues.get(queue);
              if (agentList == null) {
                agentList = new ArrayList<>();
                queues.put(queue, agentList);
              }
              TfQueueParticipant par = new TfQueueParticipant(agent.getUsername());

              agentList.add(par);
            }
          }
        }
      }

    } catch (Exception e) {
      logger.error("Failed to retrieve Queues/Skill Agent Mapping Users: ", e);
    }
    logger.debug("genesys getQueues returnning {} queues", queues.size());
    return queues;
  }

  /**
   * The inverse of getQueues: maps each agent to the queues of its skills, reusing one TfQueue
   * instance per skill. Every agent gets an entry, with an empty list when it has no skill levels,
   * and unknown skill DBIDs are logged and left out.
   */
  protected HashMap<TfQueueParticipant, Collection<TfQueue>> getAgentQueues() {
    HashMap<TfQueueParticipant, Collection<TfQueue>> agentQueues = new HashMap<>();
    try {
      Collection<CfgSkill> skills = configServerClient.getSkillList();
      HashMap<String, TfQueue> skillDBIDMapping = new HashMap<>();
      Collection<GenesysAgent> agents = configServerClient.getAgentList();

      for (CfgSkill skill : skills) {
        TfQueue queue = new TfQueue(skill.getName());
        queue.setId(skill.getDBID() + "");
        skillDBIDMapping.put(skill.getDBID() + "", queue);
      }

      for (GenesysAgent agent : agents) {
        TfQueueParticipant par = new TfQueueParticipant(agent.getUsername());
        Collection<TfQueue> queueList = new ArrayList<>();
        if (agent.getAgentInfo() != null && agent.getAgentInfo().getSkillLevels() != null) {
          for (CfgSkillLevel skillLevels : agent.getAgentInfo().getSkillLevels()) {
            String skillID = skillLevels.getSkill().getDBID() + "";
            TfQueue queue = skillDBIDMapping.get(skillID);
            if (queue != null) {
              queueList.add(queue);
            } else {
              logger.error(
                  "ignore unknown skill for agent {} skillDBID {} ", agent.getUsername(), skillID);
            }
          }
        }
        agentQueues.put(par, queueList);
      }
    } catch (Exception e) {
      logger.error("Failed to retrieve Agent Queue/Skill Mapping Reason: ", e);
    }
    logger.debug("genesys getAgentQueues returnning {}", new Gson().toJson(agentQueues));
    return agentQueues;
  }

  @Override
  protected HashMap<Object, Object> getIvrData() {
    HashMap<Object, Object> ivrData = new HashMap<Object, Object>();
    logger.debug("getIvrData returnning {}", ivrData);
    return null;
  }

  @Override
  protected byte[] getSnapshot() {
    logger.error("Need to be implemented. Not ready for sync");
    return new byte[] {};
  }

  @Override
  protected void setSnapshot(Map<String, Object> data) {
    logger.error("Need to be implemented. Not ready for sync");
  }

  /**
   * Asks the TServer for the call's party info on the extension number as given, without DN
   * conversion, and copies each user data pair into the map by its string key. Returns an empty
   * map when the query yields no call info or no user data.
   */
  protected HashMap<Object, Object> getIvrData(GenesysCall callHandle, Ccm.Extension extension) {
    HashMap<Object, Object> ivrData = new HashMap<Object, Object>();
    EventPartyInfo callInfo =
        tServerClient.requestQueryCall(extension.getNumber(), callHandle.getConnectionId());
    if (callInfo != null && callInfo.getUserData() != null) {
      Iterator it = callInfo.getUserData().iterator();
      while (it.hasNext()) {
        KeyValuePair userData = (KeyValuePair) it.next();
        ivrData.put(userData.getStringKey(), userData.getValue());
      }
    }
    logger.debug("getIvrData returnning {}", ivrData);
    return ivrData;
  }

  @Override
  protected void loginUser(Ccm.User user, boolean forceLogin) throws TccException {
    genesysLoginHandler.loginUser(user, forceLogin);
  }

  /**
   * Finds the agent's DN from the first extension, or from the manager's username mapping when the
   * user has no extension, logs the agent out on the TServer and, if configured, the interaction
   * server, and then emits an agentlogout event.
   */
  @Override
  protected void logoutUser(Ccm.User user) throws TccException {
    String thisDn;
    if (user.getExtensionsCount() == 0) {
      String place =
          PhoneSystemManager.getInstance().getExtensionByUsername(user.getUsername());
      thisDn = configServerClient.getDnByPlaceId(place);
    } else {
      thisDn = configServerClient.getDnByPlaceId(user.getExtensions(0).getNumber());
    }

    tServerClient.setAgentLogout(thisDn);

    if (interactionServerClient != null) {
      interactionServerClient.logout(user.getUsername());
    }

    GenesysAgent agent = configServerClient.getAgentByUsername(user.getUsername());
    AgentActionEvent agentActionEvent;
    // The event carries the agent's config email when one exists, so listeners get it even if the
    // incoming user lacked it.
    if (agent != null && agent.getEmail() != null) {
      Ccm.User newUser = user.toBuilder().setEmail(agent.getEmail()).build();
      agentActionEvent = new AgentActionEvent(newUser, "agentlogout", "success");
    } else {
      agentActionEvent = new AgentActionEvent(user, "agentlogout", "success");
    }

    // Only the exact value "false" keeps the user session alive; swapExtension relies on this to
    // log out and back in without ending the session.
    if (user.getUserDetailMapOrDefault("app.session.terminate", "")
        .equals("false")) {
      agentActionEvent.setTerminateUserSession(false);
    }

    psEventListener.handleEvent(agentActionEvent);
  }

  @Override
  protected void originateCall(Ccm.Extension extension, String phoneToCall) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.initiateCallAsync(thisDn, phoneToCall);
  }

  protected void originateCall(
      Ccm.Extension extension, String phoneToCall, Map<String, Ccm.TypedValue> map) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.initiateCallAsync(thisDn, phoneToCall, map);
  }

  @Override
  protected void originateCall(Ccm.Extension extension, Ccm.Device device, String phoneToCall) {
    logger.warn(
        "Making call using Bluewave from {} to {} using device {}. Device is ignored.",
        extension.getNumber(),
        phoneToCall,
        device);
    originateCall(extension, phoneToCall);
  }

  @Override
  protected void answerCall(GenesysCall callHandle, Ccm.User user) {
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.answerCallAsync(thisDn, callHandle.getConnectionId());
    } else {
      logger.error("Failed answer call. Reason: Not found extension");
    }
  }

  @Override
  protected void holdCall(GenesysCall callHandle, Ccm.User user) {
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.holdCallAsync(thisDn, callHandle.getConnectionId());
    } else {
      logger.error("Failed hold call. Reason: Not found extension");
    }
  }

  @Override
  protected void retrieveCall(GenesysCall callHandle, Ccm.User user) {
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.retrieveCallAsync(thisDn, callHandle.getConnectionId());
    } else {
      logger.error("Failed retrieve call. Reason: Not found extension");
    }
  }

  @Override
  protected void hangupCall(GenesysCall callHandle, Ccm.User user, Ccm.Endpoint endpointTarget) {
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.hangupCallAsync(thisDn, callHandle.getConnectionId());
    } else {
      logger.error("Failed hangup call. Reason: Not found extension");
    }
  }

  @Override
  protected void muteCall(GenesysCall callHandle, Ccm.Extension extension) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.muteCall(thisDn, callHandle.getConnectionId());
  }

  @Override
  protected void unmuteCall(GenesysCall callHandle, Ccm.Extension extension) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.unmuteCall(thisDn, callHandle.getConnectionId());
  }

  protected void callVoiceMail(Ccm.User user, String voiceMailNumber) {
    // Places a voicemail call from the user's DN, passing the username as the agent id.
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      String agentID = user.getUsername();
      tServerClient.callVoiceMail(thisDn, agentID, voiceMailNumber);
    } else {
      logger.error("Failed answer call. Reason: Not found extension");
    }
  }

  @Override
  public void sendDTMF(GenesysCall callHandle, Ccm.User user, String dtmf) {
    Ccm.Extension extension = super.getAnyExtension(user);

    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.sendDTMF(thisDn, callHandle.getConnectionId(), dtmf);
    } else {
      logger.error("Failed sendDTMFs. Reason: Not found extension");
    }
  }

  @Override
  protected void transferCall(GenesysCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.blindTransferAsync(
        thisDn, callHandle.getConnectionId(), endpointToTransfer.getName());
  }

  protected void startTransferCall(
      GenesysCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.transferCallSync(thisDn, callHandle.getConnectionId(), extensionToTransfer.getNumber());
  }

  @Override
  protected void conferenceCall(GenesysCall callHandle, Ccm.Extension extension, Ccm.Endpoint endpointToAdd) {
    // This client call takes the destination before the connection id, the reverse of the other
    // conference and transfer calls here.
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.conference(
        thisDn, endpointToAdd.getName(), callHandle.getConnectionId());
  }

  @Override
  protected void completeConferenceCall(
      GenesysCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.completeConference(
        thisDn, callHandle.getConnectionId(), extensionToTransfer.getNumber());
  }

  @Override
  protected void cancelConferenceCall(GenesysCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {}

  @Override
  protected void cancelTransferCall(GenesysCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {}

  @Override
  protected void completeTransferCall(GenesysCall callHandle, Ccm.Extension extension, Ccm.Extension extensionToTransfer) {
    String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
    tServerClient.completeTransfer(thisDn, callHandle.getConnectionId(), extensionToTransfer.getNumber());
  }

  @Override
  protected TfCallUserData getUserToUserInfo(GenesysCall callHandle) {
    return null;
  }

  @Override
  protected String getUserStatus(Ccm.User user) throws TccException {
    logger.info("getUserStatus for User: {}", user.getUsername());
    String thisDn = configServerClient.getDnByPlaceId(user.getExtensions(0).getNumber());
    String agentId = tServerClient.getAgentID(thisDn);

    if (agentId != null) // user is logged in at some place
    {
      String userName = configServerClient.getAgentId(agentId);
      if (userName != null && userName.equals(user.getUsername())) {
        StatusReasonCodePair psStatus = tServerClient.getAgentStatus(thisDn);

        if (psStatus == null) {
          throw new TccException(
              String.format("Failed to get status for %s", user.getUsername()),
              TccException.ErrorCode.STATUS_FAILED);
        }

        StatusReasonCodePair tfStatus =
            mappingHolder.getPsStatusMapping().getTenfoldStatus(psStatus.getStatus());

        // Falls back to the raw TServer status name when the mapping has no entry for it.
        if (tfStatus != null) {
          return tfStatus.getStatus();
        }
        return psStatus.getStatus();
      }
    }

    return mappingHolder
        .getPsStatusMapping()
        .getTenfoldStatus("Logout")
        .getStatus();
  }

  @Override
  protected void setUserStatus(Ccm.User user, Ccm.UserStatus userStatus) {
    logger.info(
        "Set User Status for User: {}, Status: {}", user.getUsername(), userStatus);
    // The place id comes from the first extension, or from the manager's username mapping when the
    // user has no extension.
    String placeId = user.getExtensionsCount() == 0 ? PhoneSystemManager.getInstance().getExtensionByUsername(user.getUsername()) : user.getExtensions(0).getNumber();
    String thisDn = configServerClient.getDnByPlaceId(placeId);
    String loginId = configServerClient.getLoginID(user.getUsername());

    String reasonCode = userStatus.getReasonCode();
    String status =
        mappingHolder.getPsStatusMapping().getPsStatus(userStatus.getStatus(), reasonCode);
    KeyValuePair reason = null;

    // A status the mapping cannot translate is only logged; nothing is sent to any server.
    if (status == null) {
      logger.error("Unknown or readonly status: {}", userStatus);
      return;
    }
    if (interactionServerClient != null) {
      if (interactionServerClient
          .getInteractionAgentStatus(user.getUsername())
          .equals("Offline")) {
        // Refreshes the place-to-extension mapping when the place is not cached yet, so the DN and
        // the interaction login use current data.
        if (!configServerClient.isPlaceInCache(placeId)) {
          configServerClient.refreshPlaceExtensionMapping(placeId);
        }
        GenesysAgent agent = configServerClient.getAgentByAgentLoginId(loginId);
        try {
          tServerClient.setAgentLogin(
              thisDn, configServerClient.getPassword(loginId), loginId);
        } catch (TccException e) {
          logger.debug("tServerClient.setAgentLogin exception: {}", e.getMessage());
        }

        interactionServerClient.login(user.getUsername(), placeId, agent.getTenantId());
      }
    }
    // Case labels must equal the names the status mapping returns; any other name, including
    // read-only ones, falls to default and is only logged.
    switch (status) {
      case "Ready":
        if (interactionServerClient != null) {
          interactionServerClient.setReadyInWebCallback(user.getUsername());
        }

        // A reason is attached only when the reason code names a known action code; otherwise the
        // status is set with a null reason.
        if (!StringUtils.isEmpty(reasonCode)) {
          CfgActionCode actionCode = configServerClient.getActionCodeFromName(reasonCode);
          if (actionCode != null) {
            reason = configServerClient.getReasonKVPFromActionCode(actionCode);
          }
        }

        tServerClient.setAgentStatusReady(thisDn, reason);
        break;

      case "Do Not Disturb":
        if (!StringUtils.isEmpty(reasonCode)) {
          CfgActionCode actionCode = configServerClient.getActionCodeFromName(reasonCode);
          if (actionCode != null) {
            reason = configServerClient.getReasonKVPFromActionCode(actionCode);
          }
        }

        tServerClient.setAgentStatusDoNotDisturbON(thisDn, reason);
        if (interactionServerClient != null) {
          interactionServerClient.enableDoNotDisturb(user.getUsername());
        }
        break;

      case "AfterCallWork":
        // After-call work is set without any reason code.
        tServerClient.setAgentAfterCallWorkStatus(thisDn);
        break;

      case "NotReady":
        // Here the reason code is looked up even when empty; a null action code simply leaves the
        // reason null.
        CfgActionCode actionCode = configServerClient.getActionCodeFromName(reasonCode);
        if (actionCode != null) {
          reason = configServerClient.getReasonKVPFromActionCode(actionCode);
        }

        tServerClient.setAgentStatusNotReady(thisDn, reason);
        if (interactionServerClient != null) {
          interactionServerClient.setNotReadyInWebCallback(user.getUsername(), reason);
        }
        break;

      default:
        logger.error("Unknown or readonly status: {}", userStatus);
    }
  }

  @Override
  protected Collection<Ccm.UserStatus> getUserNotReadyStatuses() {
    return statusCache.get("NotReady");
  }

  /**
   * Builds the Not Ready list: a plain entry first, then one custom entry per not-ready action
   * code that passes the allow list and the agent group rules, then a custom Do Not Disturb entry.
   * The agent group list and app-level reason names are read before the try, so failures there
   * propagate to initialize, while failures inside the try return the entries built so far.
   */
  private Collection<Ccm.UserStatus> initializeNotReadyStatuses() {
    Collection<Ccm.UserStatus> agentNotReadyStates = new ArrayList<>();

    // an empty allow list lets all busy reason codes through
    Collection<String> busyReasonCodeAllowList = genesysConfig.getAllowedReasonCodes();
    Collection<CfgAgentGroup> agentGroupList = configServerClient.getAgentGroupList();
    String[] appLevelNotReadyReasonNames = configServerClient.getAppLevelNotReadyReasonCodes();

    try {
      ArrayList<CfgActionCode> actionCodes = configServerClient.getCfgActionCodes();

      agentNotReadyStates.add(
          Ccm.UserStatus.newBuilder()
              .setStatus(
                  mappingHolder.getPsStatusMapping().getTenfoldStatus("NotReady").getStatus())
              .build());

      for (CfgActionCode ac : actionCodes) {
        if (ac.getType().equals(CfgActionCodeType.CFGNotReady)) {
          // Action code names are trimmed so surrounding spaces do not stop allow list and group
          // list matches.
          String reasonCode = StringUtils.trim(ac.getName());

          if (busyReasonCodeAllowList != null
              && !busyReasonCodeAllowList.isEmpty()
              && !busyReasonCodeAllowList.contains(reasonCode)) {
            logger.debug(
                "Skipping Busy Reason Code: {}. Reason: Reasoncode not specified in Allow List.");
            continue;
          }
          Ccm.UserStatus.Builder userStatusBuilder =
              Ccm.UserStatus.newBuilder()
                  .setStatus(
                      mappingHolder.getPsStatusMapping()
                          .getTenfoldStatus("NotReady")
                          .getStatus())
                  .setReasonCode(reasonCode);

          // Unless group checks are switched off, each reason is offered only to groups that
          // enable it: a group with no reason list of its own uses the app-level list, and a named
          // group uses its own list.
          if (!genesysConfig.ignoreAgentGroupsForGetStatuses()) {
            String[] agIncludeList = genesysConfig.getStatusAgentGroupIncludeList();

            for (CfgAgentGroup agentGroup : agentGroupList) {
              GenesysAgentGroup genesysAgentGroup = new GenesysAgentGroup(agentGroup);
              // Groups outside the configured include list are skipped and never counted for this
              // reason.
              if (GenesysAgentGroup.shouldSkip(genesysAgentGroup.getName(), agIncludeList)) {
                logger.debug(
                    "Skipping Agent Group: {} for Reasoncode: {}."
                        + "Reason: Configuration found to skip",
                    genesysAgentGroup.getName(),
                    reasonCode);
                continue;
              }

              String[] notReadyReasonNames = genesysAgentGroup.getNotReadyReasonNames();
              if (notReadyReasonNames == null
                  && ArrayUtils.contains(appLevelNotReadyReasonNames, reasonCode)) {
                userStatusBuilder.addAgentGroups(
                    Ccm.AgentGroup.newBuilder()
                        .setGroupId(genesysAgentGroup.getName())
                        .setGroupName(genesysAgentGroup.getName()));
              } else if (!StringUtils.isEmpty(genesysAgentGroup.getName())
                  && ArrayUtils.contains(notReadyReasonNames, reasonCode)) {
                userStatusBuilder.addAgentGroups(
                    Ccm.AgentGroup.newBuilder()
                        .setGroupId(genesysAgentGroup.getName())
                        .setGroupName(genesysAgentGroup.getName()));
              }
            }
            // A reason no group enables is dropped. One enabled by as many groups as exist is
            // stored with no groups, meaning every agent may use it: with three groups all
            // enabling "Lunch" the list is cleared, while two of three keeps those two names. A
            // skipped group can never be counted, so clearing only happens when no group was
            // skipped.
            if (userStatusBuilder.getAgentGroupsCount() == 0) {
              logger.debug(
                  "Skipping Busy Reason Code {}, it is not enabled for any agent group.",
                  reasonCode);
              continue;
            } else if (userStatusBuilder.getAgentGroupsCount() == agentGroupList.size()) {
              userStatusBuilder.clearAgentGroups();
            }
          }
          userStatusBuilder.setCustom(true);
          agentNotReadyStates.add(userStatusBuilder.build());
        }
      }
      // Do Not Disturb is always added last, using the mapped status and reason code.
      StatusReasonCodePair doNotDisturb =
          mappingHolder.getPsStatusMapping().getTenfoldStatus("Do Not Disturb");
      agentNotReadyStates.add(
          Ccm.UserStatus.newBuilder()
              .setStatus(doNotDisturb.getStatus())
              .setReasonCode(doNotDisturb.getReasonCode())
              .setCustom(true)
              .build());
    } catch (Exception e) {
      logger.error("Failed to retrieve CfgActionCodes ", e);
    }
    logger.debug("getUserNotReadyStatuses returnning {}", agentNotReadyStates);
    return agentNotReadyStates;
  }

  @Override
  protected Collection<Ccm.UserStatus> getUserReadyStatuses() {
    return statusCache.get("Ready");
  }

  /**
   * Builds the Ready list: a plain entry plus one per ready-type action code, using the name
   * untrimmed as reason code and with no allow list or group filtering.
   */
  private Collection<Ccm.UserStatus> initializeReadyStatuses() {
    ArrayList<Ccm.UserStatus> agentReadyStates = new ArrayList<>();
    try {
      ArrayList<CfgActionCode> actionCodes = configServerClient.getCfgActionCodes();

      agentReadyStates.add(
          Ccm.UserStatus.newBuilder()
              .setStatus(
                  mappingHolder.getPsStatusMapping().getTenfoldStatus("Ready").getStatus())
              .build());

      for (CfgActionCode ac : actionCodes) {
        if (ac.getType().equals(CfgActionCodeType.CFGReady)) {
          agentReadyStates.add(
              Ccm.UserStatus.newBuilder()
                  .setStatus(
                      mappingHolder.getPsStatusMapping()
                          .getTenfoldStatus("Ready")
                          .getStatus())
                  .setReasonCode(ac.getName())
                  .build());
        }
      }
    } catch (Exception e) {
      logger.error("Failed to retrieve CfgActionCodes ", e);
    }
    logger.debug("getUserReadyStatuses returnning {}", agentReadyStates);
    return agentReadyStates;
  }

  @Override
  protected Collection<Ccm.UserStatus> getUserLogoutStatuses() {
    return statusCache.get("Logout");
  }

  /**
   * Builds the Logout list: the mapped plain entry plus one per logout-type action code. The
   * reason entries use the literal status "Logout" rather than the mapped name, and a null action
   * code list is logged while the plain entry is kept.
   */
  private Collection<Ccm.UserStatus> initializeLogoutStatuses() {
    Collection<Ccm.UserStatus> logoutStatuses = new ArrayList<>();
    try {
      ArrayList<CfgActionCode> actionCodes = configServerClient.getCfgActionCodes();

      logoutStatuses.add(
          Ccm.UserStatus.newBuilder()
              .setStatus(
                  mappingHolder.getPsStatusMapping().getTenfoldStatus("Logout").getStatus())
              .build());

      if (actionCodes != null) {
        for (CfgActionCode ac : actionCodes) {
          if (ac.getType().equals(CfgActionCodeType.CFGLogout)) {
            logoutStatuses.add(
                Ccm.UserStatus.newBuilder()
                    .setStatus("Logout")
                    .setReasonCode(ac.getName())
                    .build());
          }
        }
      } else {
        logger.error(
            "Config Server has reported that the CfgActionCodes is empty. This needs to be checked."
                + " But we will limp along.");
      }
    } catch (Exception e) {
      logger.error("Failed to retrieve CfgActionCodes ", e);
    }
    logger.debug("getUserLogoutStatuses returnning {}", logoutStatuses);
    return logoutStatuses;
  }

  @Override
  protected Collection<Ccm.UserStatus> getUserWrapupStatuses() {
    return statusCache.get("AfterCallWork");
  }

  /**
   * Holds a single entry, the mapped after-call-work status with no reason codes.
   */
  private Collection<Ccm.UserStatus> initializeWrapStatuses() {
    Collection<Ccm.UserStatus> agentWrapup = new ArrayList<>();

    agentWrapup.add(
        Ccm.UserStatus.newBuilder()
            .setStatus(
                mappingHolder.getPsStatusMapping()
                    .getTenfoldStatus("AfterCallWork")
                    .getStatus())
            .build());
    logger.debug("getUserWrapupStatuses returnning {}", agentWrapup);
    return agentWrapup;
  }

  /**
   * Reads "name" as the request type and "agentid" as the agent, case-insensitively; if a key
   * repeats, the last value wins. Without a name the result is empty, and without an agent id
   * every cached agent is queried. Each agent yields one attributes record, and only when it has
   * data for that type: for name "OutboundCallerId" and agentid "jsmith", a single record with one
   * property per caller id.
   */
  protected Collection<Ccm.AgentAttributes> getAgentAttributes(List<Ccm.QueryParam> queryParamsList) {
    logger.info("Retrieving Agent Attributes. Query Param:  {}", queryParamsList);
    String requestType = null;
    String agentID = null;
    Collection<Ccm.AgentAttributes> attributes = new ArrayList<Ccm.AgentAttributes>();
    for (Ccm.QueryParam qp : queryParamsList) {
      if (qp.getKey().equalsIgnoreCase("name")) {
        requestType = qp.getValue();
      } else if (qp.getKey().equalsIgnoreCase("agentid")) {
        agentID = qp.getValue();
      }
    }

    if (!StringUtils.isEmpty(requestType)) {
      ArrayList<String> agentIDs = new ArrayList<String>();
      if (StringUtils.isEmpty(agentID)) // get All Agents if agentID is not
      // set
      {
        for (GenesysAgent agent : configServerClient.getCachedAgents()) {
          agentIDs.add(agent.getUsername());
        }
      } else {
        agentIDs.add(agentID);
      }
      // A disposition record nests the business attribute's enumerator values as properties, then
      // adds a DispositionRequired property from the agent's workspace option, which defaults to
      // the configured value.
      if (requestType.equalsIgnoreCase("DispositionCode")) {
        for (String id : agentIDs) {
          ConfigBusinessAttribute dispositionCodeSetting =
              configServerClient.getDispositionCodebyAgentID(id);
          if (dispositionCodeSetting != null) {
            ArrayList<Ccm.AgentAttributeEntry> properties =
                new ArrayList<Ccm.AgentAttributeEntry>();
            if (dispositionCodeSetting.getCfgAttributevalues() != null) // for
              // multilple
              // properties
              for (CfgEnumeratorValue attribut : dispositionCodeSetting.getCfgAttributevalues()) {
                properties.add(
                    Ccm.AgentAttributeEntry.newBuilder()
                        .setValue(attribut.getName())
                        .setLabel(attribut.getDisplayName())
                        .setType("DispositionCode")
                        .build());
              }

            String dispositionRequired =
                configServerClient.getInteractionWorkspaceOptionForAgentID(
                    id,
                    "interaction.disposition.is-mandatory",
                    Boolean.toString(genesysConfig.isDispositionRequired()));
            properties.add(
                Ccm.AgentAttributeEntry.newBuilder()
                    .setValue(dispositionRequired)
                    .setLabel("DispositionRequired")
                    .setType("DispositionRequired")
                    .build());
            attributes.add(
                Ccm.AgentAttributes.newBuilder()
                    .setAgentid(id)
                    .addAttributes(
                        Ccm.AgentAttributeEntry.newBuilder()
                            .setValue(dispositionCodeSetting.getCfgAttribute().getName())
                            .setLabel(dispositionCodeSetting.getCfgAttribute().getDisplayName())
                            .setType("DispositionCode")
                            .addAllProperties(properties)
                            .build())
                    .build());
          }
        }
      } else if (requestType.equalsIgnoreCase("CallBackService")) {
        // One property per callback service keyed by service name, each nesting its duration in
        // minutes as both value and label; a duration of 15 shows as "15".
        for (String id : agentIDs) {
          Map<String, CallBackService> callbackServices =
              configServerClient.getCallbackServices(id);
          if (callbackServices != null && callbackServices.size() > 0) {
            ArrayList<Ccm.AgentAttributeEntry> properties =
                new ArrayList<Ccm.AgentAttributeEntry>();
            for (Map.Entry<String, CallBackService> entry : callbackServices.entrySet()) {
              int durationMin = entry.getValue().getDurationMin();
              Ccm.AgentAttributeEntry attribute =
                  Ccm.AgentAttributeEntry.newBuilder()
                      .setValue(durationMin + "")
                      .setLabel(durationMin + "")
                      .setType("DurationMin")
                      .build();

              properties.add(
                  Ccm.AgentAttributeEntry.newBuilder()
                      .setValue(entry.getKey())
                      .setLabel(entry.getValue().getDisplayName())
                      .setType("CallBackService")
                      .addProperties(attribute)
                      .build());
            }
            attributes.add(
                Ccm.AgentAttributes.newBuilder()
                    .setAgentid(id)
                    .addAttributes(
                        Ccm.AgentAttributeEntry.newBuilder()
                            .setValue("CallBackService")
                            .setLabel("CallBackService")
                            .setType("CallBackService")
                            .addAllProperties(properties)
                            .build())
                    .build());
          }
        }
      } else if (requestType.equalsIgnoreCase("OutboundCallerId")) {
        for (String id : agentIDs) {
          ArrayList<CfgEnumeratorValue> callerIDs =
              configServerClient.getOutboundCallerIdListForAgent(id);
          if (callerIDs != null && callerIDs.size() > 0) {
            ArrayList<Ccm.AgentAttributeEntry> properties =
                new ArrayList<Ccm.AgentAttributeEntry>();
            for (CfgEnumeratorValue callerID : callerIDs) {
              properties.add(
                  Ccm.AgentAttributeEntry.newBuilder()
                      .setValue(callerID.getName())
                      .setLabel(callerID.getDisplayName())
                      .setType("OutboundCallerId")
                      .build());
            }
            attributes.add(
                Ccm.AgentAttributes.newBuilder()
                    .setAgentid(id)
                    .addAttributes(
                        Ccm.AgentAttributeEntry.newBuilder()
                            .setValue("OutboundCallerId")
                            .setLabel("OutboundCallerId")
                            .setType("OutboundCallerId")
                            .addAllProperties(properties)
                            .build())
                    .build());
          }
        }
      } else if (requestType.equalsIgnoreCase("OutboundCallResult")) {
        // Call results use the enum constant name as value and its toString text as label.
        for (String id : agentIDs) {
          ArrayList<CallResult> callerResults = configServerClient.getOutboundCallResultListForAgent(id);
          if (callerResults != null && callerResults.size() > 0) {
            ArrayList<Ccm.AgentAttributeEntry> properties =
                new ArrayList<Ccm.AgentAttributeEntry>();
            for (CallResult callResult : callerResults) {
              properties.add(
                  Ccm.AgentAttributeEntry.newBuilder()
                      .setValue(callResult.name())
                      .setLabel(callResult.toString())
                      .setType("OutboundCallResult")
                      .build());
            }
            attributes.add(
                Ccm.AgentAttributes.newBuilder()
                    .setAgentid(id)
                    .addAttributes(
                        Ccm.AgentAttributeEntry.newBuilder()
                            .setValue("OutboundCallResult")
                            .setLabel("OutboundCallResult")
                            .setType("OutboundCallResult")
                            .addAllProperties(properties)
                            .build())
                    .build());
          }
        }
      }
    }
    logger.info("Retrieving Agent Attributes. exit with {}", attributes);
    return attributes;
  }

  @Override
  protected Ccm.CcmResponse.Builder getAgentDirectories(AgentDirectoryParams agentDirectoryParams) {

    GenesysAgentGroup agentGroup =
        configServerClient.getConfGenesysAgentGroupByAgentID(agentDirectoryParams.getAgentId());

    Ccm.CcmResponse.Builder response = Ccm.CcmResponse.newBuilder();

    if (StringUtils.isEmpty(agentDirectoryParams.getType())
        && StringUtils.isEmpty(agentDirectoryParams.getQuery())) {
      return response.addAllAgentDirectories(getRootDirectories(agentGroup));
    }

    // The same counts builder is reused across categories; each use sets both matched and total
    // before build, so no value carries over.
    Ccm.Counts.Builder counts = Ccm.Counts.newBuilder();
    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    String queryParams = agentDirectoryParams.getQuery();
    Collection<String> queryStrings = agentDirectoryParams.getQueryStrings();

    if (!StringUtils.isEmpty(agentDirectoryParams.getType())
        && !agentDirectoryParams.getType().equalsIgnoreCase("agent-directory")) {
      // A typed request without a query returns an empty response instead of listing the whole
      // category.
      if (StringUtils.isEmpty(queryParams)) {
        return response;
      }

      dirs = getAgentDirectoryEntriesByType(agentDirectoryParams.getAgentId(), agentDirectoryParams);

      int totalSize;
      // Agent entries are already capped at ten by getUsersForDirectory, so the agent total comes
      // from the config server's directory count instead of the list size.
      if (agentDirectoryParams.getType().equals("agent")) {
        totalSize = configServerClient.getTotalAgentsForDirectory();
      } else {
        totalSize = dirs.size();
      }

      dirs = super.filterDirectories(dirs, queryStrings);
      response.putCounts(
          agentDirectoryParams.getType(), counts.setTotal(totalSize).setMatched(dirs.size()).build());

    } else if (queryParams != null) {
      if (agentGroup == null || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.AGENT)) {
        // Agent entries are filtered by username inside getAgentDirs and are not passed through
        // filterDirectories again; the matched count is taken before the cap of ten.
        Collection<Ccm.AgentDirectoryEntry> filteredDirectories = getAgentDirs(agentDirectoryParams);
        dirs.addAll(findMatchingAgentDirectories(filteredDirectories));
        response.putCounts(
            "agent",
            counts
                .setMatched(filteredDirectories.size())
                .setTotal(configServerClient.getTotalAgentsForDirectory())
                .build());
      }

      // Skill and DN categories are searched only when that option is on; DNs also need a group
      // with no directory restrictions.
      if (searchForSkillsAndDnsInDirectory) {
        if (agentGroup == null || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.SKILL)) {
          Collection<Ccm.AgentDirectoryEntry> agentSkillDirs = getAgentSkillDirs();
          Collection<Ccm.AgentDirectoryEntry> filteredDirectories =
              filterDirectories(agentSkillDirs, queryStrings);
          dirs.addAll(findMatchingAgentDirectories(filteredDirectories));
          response.putCounts(
              "agentskill",
              counts.setMatched(filteredDirectories.size()).setTotal(agentSkillDirs.size()).build());
        }

        if (agentGroup == null || agentGroup.isThereNoRestrictionsOnDirectory()) {
          Collection<Ccm.AgentDirectoryEntry> agentDnsDirs = getDnsDirs();
          Collection<Ccm.AgentDirectoryEntry> filteredDirectories =
              filterDirectories(agentDnsDirs, queryStrings);
          dirs.addAll(findMatchingAgentDirectories(filteredDirectories));
          response.putCounts(
              "dns",
              counts.setMatched(filteredDirectories.size()).setTotal(agentDnsDirs.size()).build());
        }
      }
      if (agentGroup == null || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.ROUTINGPOINT)) {
        Collection<Ccm.AgentDirectoryEntry> agentQueueDirs = getQueueEntries();
        Collection<Ccm.AgentDirectoryEntry> filteredDirectories =
            filterDirectories(agentQueueDirs, queryStrings);
        dirs.addAll(findMatchingAgentDirectories(filteredDirectories));
        response.putCounts(
            "agentqueue",
            counts.setMatched(filteredDirectories.size()).setTotal(agentQueueDirs.size()).build());
      }

      // Corporate favourites are searched for every caller, with no agent group check.
      Collection<Ccm.AgentDirectoryEntry> agentCorporateFavouriteDirs =
          getCorporateFavouriteEntries(agentDirectoryParams.getAgentId());
      Collection<Ccm.AgentDirectoryEntry> filteredDirectories =
          filterDirectories(agentCorporateFavouriteDirs, queryStrings);
      dirs.addAll(findMatchingAgentDirectories(filteredDirectories));
      response.putCounts(
          "corporatefavorite",
          counts
              .setMatched(filteredDirectories.size())
              .setTotal(agentCorporateFavouriteDirs.size())
              .build());
    } else if (agentDirectoryParams.getType() == null
        || agentDirectoryParams.getType().equalsIgnoreCase("agent-directory")) {
      return response.addAllAgentDirectories(getRootDirectories(agentGroup));
    }

    return response.addAllAgentDirectories(dirs);
  }

  /**
   * Caps a category at ten entries by taking a subList view, which assumes an ArrayList; if the
   * cast or subList throws, an empty list is returned.
   */
  private Collection<Ccm.AgentDirectoryEntry> findMatchingAgentDirectories(
      Collection<Ccm.AgentDirectoryEntry> filteredDirectories) {
    try {
      if (filteredDirectories.size() > 10) {
        filteredDirectories = ((ArrayList<Ccm.AgentDirectoryEntry>) filteredDirectories).subList(0, 10);
      }
      return filteredDirectories;
    } catch (Exception e) {
      logger.debug("findMatchingAgentDirectories error", e);
      return new ArrayList<Ccm.AgentDirectoryEntry>();
    }
  }

  /**
   * Returns the entries of one category; an unknown type, or skill and DN types while that option
   * is off, yields an empty list.
   */
  private Collection<Ccm.AgentDirectoryEntry> getAgentDirectoryEntriesByType(
      String queryIDValue, AgentDirectoryParams agentDirectoryParams) {
    String type = agentDirectoryParams.getType();
    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    logger.debug("getAgentDirectoryEntriesByType {} {}", queryIDValue, type);
    if (type.equalsIgnoreCase("agent")) {
      dirs = getAgentDirs(agentDirectoryParams);
    } else if (searchForSkillsAndDnsInDirectory
        && type.equalsIgnoreCase("agentskill")) {
      dirs = getAgentSkillDirs();
    } else if (type.equalsIgnoreCase("agentqueue")) {
      dirs = getQueueEntries();
    } else if (searchForSkillsAndDnsInDirectory && type.equalsIgnoreCase("dns")) {
      dirs = getDnsDirs();
    } else if (type.equalsIgnoreCase("corporatefavorite")) {
      dirs = getCorporateFavouriteEntries(queryIDValue);
    }

    return dirs;
  }

  /**
   * One extension entry per directory DN, labelled by DN name, or by number when the name is null.
   */
  private Collection<Ccm.AgentDirectoryEntry> getDnsDirs() {
    logger.info("Received request for Agent Directory -> DN.");
    ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    Collection<CfgDN> dns = configServerClient.getDirectoryDns();
    for (CfgDN dn : dns) {
      List<Ccm.Endpoint> phoneNumberList = new ArrayList<Ccm.Endpoint>();
      phoneNumberList.add(
          Ccm.Endpoint.newBuilder().setName(dn.getNumber()).setType(Ccm.Endpoint.Type.Extension).build());
      String label = dn.getName() == null ? dn.getNumber() : dn.getName();
      Ccm.AgentDirectoryEntry entry =
          Ccm.AgentDirectoryEntry.newBuilder()
              .setLabel(label)
              .addAllEndpoints(phoneNumberList)
              .setType("extension")
              .build();
      dirs.add(entry);
    }
    return dirs;
  }

  /**
   * One skill entry per queue from the base class's queue list, using the queue name as both label
   * and endpoint.
   */
  private Collection<Ccm.AgentDirectoryEntry> getAgentSkillDirs() {
    logger.info("Received request for Agent Directory -> Agent Skill.");
    ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    Collection<Ccm.UserQueue> queues = getAllQueues();
    for (Ccm.UserQueue queue : queues) {
      List<Ccm.Endpoint> phoneNumberList = new ArrayList<Ccm.Endpoint>();
      phoneNumberList.add(
          Ccm.Endpoint.newBuilder()
              .setName(queue.getName())
              .setType(Ccm.Endpoint.Type.AgentSkill)
              .build());
      Ccm.AgentDirectoryEntry entry =
          Ccm.AgentDirectoryEntry.newBuilder()
              .setLabel(queue.getName())
              .addAllEndpoints(phoneNumberList)
              .setType("skill")
              .build();
      dirs.add(entry);
    }
    return dirs;
  }

  /**
   * Wraps each found user as an agent entry with its live status and one endpoint per extension;
   * these endpoints get no type.
   */
  private Collection<Ccm.AgentDirectoryEntry> getAgentDirs(
      AgentDirectoryParams agentDirectoryParams) {
    logger.info("Received request for Agent Directory -> Agent.");
    ArrayList<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    Collection<Ccm.User> users = getUsersForDirectory(agentDirectoryParams);
    for (Ccm.User user : users) {
      List<Ccm.Endpoint> phoneNumberList = new ArrayList<Ccm.Endpoint>();
      user.getExtensionsList()
          .forEach(
              extension -> {
                phoneNumberList.add(Ccm.Endpoint.newBuilder().setName(extension.getNumber()).build());
              });
      Ccm.AgentDirectoryEntry entry =
          Ccm.AgentDirectoryEntry.newBuilder()
              .setLabel(user.getUsername())
              .addAllEndpoints(phoneNumberList)
              .setType("agent")
              .setStatus(user.getStatus())
              .build();
      dirs.add(entry);
    }

    return dirs;
  }

  /**
   * With an agent id, returns that agent's favourites; without one, merges the favourites of every
   * agent group. If either yields nothing, the default list is returned. Merged entries are
   * deduplicated by label, keeping the first, so two groups both listing "Help Desk" give one
   * entry; the result order follows the map, not the input.
   */
  private Collection<Ccm.AgentDirectoryEntry> getCorporateFavouriteEntries(String queryIDValue) {
    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    logger.info("Received request for Agent Directory -> Corporate Favorite.");
    Collection<CfgAgentGroup> groups = null;
    if (queryIDValue != null && !queryIDValue.isEmpty()) {
      dirs.addAll(getCorporateFavourites("agentID", queryIDValue));
    } else {
      groups = configServerClient.getAgentGroupList();
      for (CfgAgentGroup group : groups) {
        dirs.addAll(getCorporateFavourites("agentgroupid", group.getGroupInfo().getName()));
      }
    }
    if (dirs.isEmpty()) {
      return getCorporateFavourites(null, null);
    } else {
      return dirs
          .stream()
          .collect(
              Collectors.toMap(
                  Ccm.AgentDirectoryEntry::getLabel, p -> p, (p, q) -> p))
          .values();
    }
  }

  @Override
  protected boolean validateConfigProperty(Properties config, String value) {
    return genesysConfig.validateProperty(config, value);
  }

  @Override
  protected String getPhoneSystemDetails() {
    throw new NotImplementedException();
  }

  /**
   * Builds the top-level directory folders in a fixed order: Agent, Agent Queue, Skills, Corporate
   * Favorite, DNs. Corporate Favorite is always present, and the others follow the same agent
   * group and option rules as the search in getAgentDirectories.
   */
  private Collection<Ccm.AgentDirectoryEntry> getRootDirectories(GenesysAgentGroup agentGroup) {
    Ccm.AgentDirectoryEntry agent =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Agent")
            .setChildrenpath("agent")
            .setType("directory")
            .build();
    Ccm.AgentDirectoryEntry routePoint =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Agent Queue")
            .setChildrenpath("agentqueue")
            .setType("directory")
            .build();
    Ccm.AgentDirectoryEntry skills =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Skills")
            .setChildrenpath("agentskill")
            .setType("directory")
            .build();
    Ccm.AgentDirectoryEntry corpFavorites =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("Corporate Favorite")
            .setChildrenpath("corporatefavorite")
            .setType("directory")
            .build();
    Ccm.AgentDirectoryEntry dns =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel("DNs")
            .setChildrenpath("dns")
            .setType("directory")
            .build();

    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<>();
    if (agentGroup == null || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.AGENT)) {
      dirs.add(agent);
    }
    if (agentGroup == null
        || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.ROUTINGPOINT)) {
      dirs.add(routePoint);
    }
    if (searchForSkillsAndDnsInDirectory) {
      if (agentGroup == null || agentGroup.isDirectoryTypeAllowed(GenesysAllowedTypes.SKILL)) {
        dirs.add(skills);
      }
    }

    dirs.add(corpFavorites);

    if (searchForSkillsAndDnsInDirectory) {
      if (agentGroup == null || agentGroup.isThereNoRestrictionsOnDirectory()) {
        dirs.add(dns);
      }
    }
    return dirs;
  }

  @Override
  protected boolean shutdown(boolean beforeRefresh) {
    logger.info("Genesys Adaptor request to shutdown");
    boolean tServerTerminate = true;
    if (!beforeRefresh) { // tserver is not restarted on a refresh
      tServerTerminate = tServerClient.closeChannel();
      logger.info("TServer Terminate status " + tServerTerminate);
    } else {
      logger.info(
          "Not restarting tserver as it is expected to maintain connection indefinitely");
    }

    boolean configServerTerminate = configServerClient.closeChannel();
    logger.info("ConfigServer Terminate status: " + configServerTerminate);
    return tServerTerminate && configServerTerminate;
  }

  @Override
  public boolean reconnect() {
    return shutdown(false) && initialize(MainVerticle.appConfig.toProperties());
  }

  @Override
  protected DebugResult executeDebugCommand(DebugCommand debugCommand) {
    logger.warn("Not implemented yet");
    return null;
  }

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
    builder.add(
        AgentSupportedCapability.AGENT_LEG,
        false,
        Collections.singletonMap("allowDisconnect", false));

    builder.addSupported(AgentSupportedCapability.AGENT_SESSION);
    builder.addSupported(AgentSupportedCapability.AGENT_DIRECTORY);
    builder.addSupported(AgentSupportedCapability.AGENT_STATUS);
    builder.addNotSupported(AgentSupportedCapability.AGENT_REPORTS);
    builder.addNotSupported(AgentSupportedCapability.TEST_CALL);

    return builder.toJson();
  }

  /**
   * Checks run in order: the username must be present, the config server client and its agent list
   * must exist, and the user must be in that list. A user not in the list is still permitted when
   * the config server confirms it belongs to this server and repairs its mapping; otherwise the
   * refusal names this instance id.
   */
  private PolicyCheckResult checkUserLoginPolicy(Ccm.User user) {
    if (StringUtils.isEmpty(user.getUsername())) {
      logger.error("User with no username tried to log in.");
      return new PolicyCheckResult(
          PolicyCheckResult.Result.COMMAND_RESTRICTED, "User with no username tried to log in.");
    }
    if (configServerClient == null) {
      logger.error(
          "TCC is stuck in a bad state. When possible, execute TCC restart at the earliest");
      return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_RESTRICTED, "Config server client is null");
    }
    if (configServerClient.getAgentList() == null) {
      logger.error("Agent list is null");
      return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_RESTRICTED, "Agent list is null");
    }
    if (!configServerClient
        .getAgentList()
        .stream()
        .map(ga -> ga.getUsername())
        .collect(Collectors.toList())
        .contains(user.getUsername())) {
      if (!configServerClient.checkIfUserBelongsToThisServerAndFixMapping(user)) {
        logger.info("Agent {} not serviced by this TCC", user.getUsername());
        return new PolicyCheckResult(
            PolicyCheckResult.Result.COMMAND_RESTRICTED,
            "Agent not serviced by this TCC - "
            + MainVerticle.appConfig.getString("app.instanceid", "ERROR: <BLANK>"));
      }
    }
    logger.info("Agent {} serviced by this TCC", user.getUsername());
    return new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
  }

  @Override
  protected PolicyCheckResult checkPolicy(CommandHolder cmdHolder) {

    PolicyCheckResult result = new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    Ccm.Command command = cmdHolder.getCommand();

    if (commandNeedsPolicyCheck(command.getCommand())) {
      logger.debug(
          "Checking if Command: {} should be forwarded to Genesys servers.",
          command.getCommand());

      if (command.getCommand().equals(Ccm.Command.Type.UserLogin)) {
        result = checkUserLoginPolicy(command.getUser());
      }
    } else {
      logger.debug(
          "No check needed to execute command: {}, This command will not be blocked.",
          command.getCommand());
    }
    return result;
  }

  @Override
  public PolicyCheckResult checkPolicy(Ccm.Command.Type command, TenfoldCall<GenesysCall> call, Ccm.Extension extension, Ccm.Endpoint endpointToTransfer) {
    PolicyCheckResult result = new PolicyCheckResult(PolicyCheckResult.Result.COMMAND_PERMITTED);
    if (commandNeedsPolicyCheck(command)) {
      logger.debug("Checking if Command should be forwarded to Genesys servers.");

      if (endpointToTransfer != null && StringUtils.isNotEmpty(endpointToTransfer.getName())) {
        String number = endpointToTransfer.getName();
        String regex = null;

        switch (command) {
          case UserCallInitiate:
            regex = genesysConfig.getOutboundRestrictRegex();
            break;

          case UserCallBlindTransfer:
            regex = genesysConfig.getBlindTransferRestrictRegex();
            break;

          case UserCallConference:
          case UserCallCancelConference:
            regex = genesysConfig.getWarmTransferRestrictRegex();
            break;

          default:
            logger.debug("Do not restrict for command: {}", command);
            break;
        }

        if (StringUtils.isNotEmpty(regex)) {
          // The regex is trimmed before compiling, so surrounding spaces in the configured value
          // do not change the match.
          Pattern p = Pattern.compile(regex.trim());
          Matcher m = p.matcher(number);
          if (m.find()) {
            logger.debug(
                "Blocking call command: {} "
                + "Reason: This is restricted based on configured regex rule: {}",
                command,
                regex);
            result.setResult(PolicyCheckResult.Result.COMMAND_RESTRICTED);
            result.setReason("Command: " + command + " is restricted");
          } else {
            logger.debug(
                "Regex {} pattern did not match: {}, Command: {}, ", regex, number, command);
          }
        } else {
          logger.debug("No regex found for command: {}, This command will not be blocked.", command);
        }
      } else {
        logger.error("No endpoint found. Call Control Policy check will allow");
      }
    } else {
      logger.debug("No check needed to execute command: {}, This command will not be blocked.", command);
    }
    return result;
  }

  private boolean commandNeedsPolicyCheck(Ccm.Command.Type command) {

    switch (command) {
      case UserCallInitiate:
      case UserCallBlindTransfer:
      case UserCallConference:
      case UserCallCancelConference:
      case UserLogin:
        return true;
      default:
        return false;
    }
  }

  /**
   * Starts with "Login" and adds one entry per login-type action code; on failure returns what was
   * built.
   */
  protected Collection<String> getUserLoginStatuses() {

    ArrayList<String> agentLogin = new ArrayList<>();
    try {
      ArrayList<CfgActionCode> actionCodes = configServerClient.getCfgActionCodes();

      agentLogin.add("Login");

      for (CfgActionCode ac : actionCodes) {
        if (ac.getType().equals(CfgActionCodeType.CFGLogin)) {
          agentLogin.add("Logout:" + ac.getName());
        }
      }
    } catch (Exception e) {
      logger.error("Failed to retrieve CfgActionCodes ", e);
    }
    logger.debug("getUserLoginStatuses returning {}", agentLogin);
    return agentLogin;
  }

  protected void registerUser(Ccm.User user) {
    // Resolves the user's first extension, a place id, to a DN and registers that DN
    // asynchronously; the user must carry at least one extension.
    try {
      String thisDn = configServerClient.getDnByPlaceId(user.getExtensions(0).getNumber());
      registrationService.registerDnAsync(thisDn);
    } catch (ProtocolException e) {
      logger.error("error registerUser {} ", e);
    }
  }

  protected void unRegisterUser(Ccm.User user) {
    // Mirrors registerUser, unregistering the DN of the user's first extension.
    try {
      String thisDn = configServerClient.getDnByPlaceId(user.getExtensions(0).getNumber());
      registrationService.unregisterDnAsync(thisDn);
    } catch (ProtocolException e) {
      logger.error("error unregisterUser {} ", e);
    }
  }

  // type=agentID,agentgroupID,default
  private Collection<Ccm.AgentDirectoryEntry> getCorporateFavourites(
      String queryIDType, String queryIDValue) {
    // Starts from the default list and replaces it for "agentID" or "agentGroupID", compared
    // case-insensitively, so the "agentgroupid" passed by getCorporateFavouriteEntries matches. A
    // null list counts as empty. With a whitelist, entries follow whitelist order and match on
    // exact name or case-insensitive display name, id or id without switch; names with no match
    // are logged and left out.
    logger.info(
        "Received request for Agent Directory -> Corporate Favorite."
            + "  queryIDType {}  queryIDValue {}",
        queryIDType,
        queryIDValue);
    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    Collection<CorpFavEntry> corporateFav = configServerClient.getDefaultCorpFavList();
    String[] corpFavouritesWhitelist = genesysConfig.getCorpFavouritesWhitelist();

    if (queryIDType != null && queryIDType.equalsIgnoreCase("agentID")) {
      corporateFav = configServerClient.getCorpFavListbyAgentID(queryIDValue);
    } else if (queryIDType != null && queryIDType.equalsIgnoreCase("agentGroupID")) {
      corporateFav = configServerClient.getCorpFavListbyAgentGroupName(queryIDValue);
    }
    if (corporateFav == null) {
      corporateFav = new ArrayList<CorpFavEntry>();
    }
    if (ArrayUtils.isEmpty(corpFavouritesWhitelist)) {
      for (CorpFavEntry corpfav : corporateFav) {
        dirs.add(getEntryFromCorpFav(corpfav));
      }
    } else {
      for (String corpfavName : corpFavouritesWhitelist) {
        Optional<CorpFavEntry> corpfav =
            corporateFav
                .stream()
                .filter(
                    q ->
                        q.getName().equals(corpfavName)
                            || q.getDisplayName().equalsIgnoreCase(corpfavName)
                            || q.getId().equalsIgnoreCase(corpfavName)
                            || q.getIdWithoutSwitch().equalsIgnoreCase(corpfavName))
                .findFirst();
        if (corpfav.isPresent()) {
          dirs.add(getEntryFromCorpFav(corpfav.get()));
        } else {
          logger.warn(
              "Corporate favourite {} from whitelist does not exist on phone system.", corpfavName);
        }
      }
    }
    logger.debug(
        "getCorporateFavourites for queryIDType {}  queryIDValue {} exit with result.size {}",
        queryIDType,
        queryIDValue,
        dirs.size());
    return dirs;
  }

  private Ccm.AgentDirectoryEntry getEntryFromCorpFav(CorpFavEntry corpfav) {
    // Maps a favourite's type to an endpoint type and entry type; agent favourites also get a live
    // status when the TServer provides one. Agent groups keep the entry type "corporatefavorite",
    // and custom contacts use their phone number instead of the id.
    Ccm.Endpoint endPoint = null;
    Ccm.UserStatus userStatus = null;
    String type = "corporatefavorite";
    if (corpfav.getType() == CorpFavEntry.CorpFavType.Agent) {
      try {
        StatusReasonCodePair psStatus = tServerClient.getAgentStatusByUserName(corpfav.getId());
        if (psStatus != null) {
          StatusReasonCodePair tfStatus =
              mappingHolder.getPsStatusMapping().getTenfoldStatus(psStatus.getStatus());
          userStatus = mappingHolder.getPsStatusMapping().makeCcmUserStatus(tfStatus, psStatus);
        }
      } catch (TccException tccException) {
        logger.warn(
            "Could not get status for agent: {}, message: {}",
            corpfav.getId(),
            tccException.getMessage());
      }
      type = "agent";
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.AgentName).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.AgentGroup) {
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.AgentGroup).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.Skill) {
      type = "skill";
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.AgentSkill).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.Queue) {
      type = "queue";
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.AgentQueue).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.InteractionQueue) {
      type = "queue";
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.Extension).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.RoutingPoint) {
      type = "queue";
      endPoint =
          Ccm.Endpoint.newBuilder().setName(corpfav.getId()).setType(Ccm.Endpoint.Type.Extension).build();
    } else if (corpfav.getType() == CorpFavEntry.CorpFavType.CustomContact) {
      type = "extension";
      endPoint =
          Ccm.Endpoint.newBuilder()
              .setName(corpfav.getPhonenumber())
              .setType(Ccm.Endpoint.Type.Extension)
              .build();
    }
    Ccm.AgentDirectoryEntry.Builder entryBuilder =
        Ccm.AgentDirectoryEntry.newBuilder()
            .setLabel(corpfav.getDisplayName())
            .addEndpoints(endPoint)
            .setType(type);
    if (userStatus != null) {
      entryBuilder.setStatus(userStatus);
    }
    return entryBuilder.build();
  }

  private Collection<Ccm.AgentDirectoryEntry> getQueueEntries() {
    // Lists routing points as queue entries labelled by name, or by number when the name is null.
    // With a whitelist, each name yields an entry in whitelist order, matched case-sensitively
    // against that label; a name with no routing point still yields a label-only entry with no
    // endpoint.
    logger.info("Received request for Agent Directory -> Agent Queue.");
    Collection<Ccm.AgentDirectoryEntry> dirs = new ArrayList<Ccm.AgentDirectoryEntry>();
    Collection<GenesysRoutingPoint> queues = configServerClient.getQueues();
    logger.info("Retrieved Agent Queues from Genesys: {}", queues.size());

    String[] queuesWhitelist = genesysConfig.getQueuesWhitelist();
    logger.info("Agent Queue Whitelist configured: {}", queuesWhitelist);

    if (ArrayUtils.isEmpty(queuesWhitelist)) {
      for (GenesysRoutingPoint queue : queues) {
        List<Ccm.Endpoint> phoneNumberList = new ArrayList<Ccm.Endpoint>();
        phoneNumberList.add(
            Ccm.Endpoint.newBuilder().setName(queue.getNumber()).setType(Ccm.Endpoint.Type.Extension).build());
        String label = queue.getName() == null ? queue.getNumber() : queue.getName();
        Ccm.AgentDirectoryEntry entry =
            Ccm.AgentDirectoryEntry.newBuilder()
                .setLabel(label)
                .addAllEndpoints(phoneNumberList)
                .setType("queue")
                .build();
        dirs.add(entry);
      }
    } else {
      for (String queueName : queuesWhitelist) {
        Optional<GenesysRoutingPoint> queue =
            queues
                .stream()
                .filter(q -> (q.getName() == null ? q.getNumber() : q.getName()).equals(queueName))
                .findFirst();
        Ccm.AgentDirectoryEntry.Builder builder = Ccm.AgentDirectoryEntry.newBuilder();
        builder.setLabel(queueName).setType("queue");
        if (queue.isPresent()) {
          List<Ccm.Endpoint> phoneNumberList = new ArrayList<Ccm.Endpoint>();
          phoneNumberList.add(
              Ccm.Endpoint.newBuilder().setName(queue.get().getNumber()).setType(Ccm.Endpoint.Type.Extension)
                  .build());
          builder.addAllEndpoints(phoneNumberList);
        } else {
          logger.warn("Queue {} from whitelist does not exist on phone system.", queueName);
        }
        dirs.add(builder.build());
      }
    }
    logger.info("Total Agent Queue in Agent Directory found: {}", dirs.size());
    return dirs;
  }

  /**
   * Reports every cached agent's state once: each agent extension's DN is asked which agent is
   * logged in, and that agent gets a login or logout event with its groups correlated. Cached
   * agents not found at any DN are then reported as logged out, without extensions, and marked
   * offline in the status cache.
   */
  private void sendOutAgentsLoginStatus() {
    // For loginned agents
    Collection<GenesysAgent> loggedoutAgents = new ArrayList<>(configServerClient.getCachedAgents());

    for (GenesysExtension dn : configServerClient.getAgentExtensions()) {
      AgentStatus agentStatus = tServerClient.getAgentIdAndStatus(dn.getNumber());

      if (agentStatus == null || agentStatus.getStatusReasonCodePair() == null) {
        logger.error("Status not found for dn: {}", dn.getNumber());
        continue;
      }

      String agentId = agentStatus.getAgentId();
      if (StringUtils.isEmpty(agentId)) {
        logger.warn("Agent id not found for: {}", dn.getNumber());
        continue;
      }

      GenesysAgent genesysAgent = configServerClient.getAgentByAgentLoginId(agentId);
      if (genesysAgent == null) {
        continue;
      }

      String userName = genesysAgent.getUsername();

      // Every cached agent with this username is removed, so each agent found at a DN receives
      // only the event from this loop.
      loggedoutAgents.removeIf(agent -> agent.getUsername().equals(userName));

      Ccm.User user =
          Ccm.User.newBuilder()
              .setId(userName)
              .setUsername(userName)
              .addExtensions(
                  Ccm.Extension.newBuilder()
                      .setNumber(configServerClient.getPlaceIdByDn(dn.getNumber()))
                      .build())
              .setEmail(genesysAgent.getEmail() != null ? genesysAgent.getEmail() : "")
              .build();

      Collection<AgentGroup> agentGroups = configServerClient.getGenericAgentGroupsByAgentID(userName);
      mappingHolder.correlateAgentWithGroup(userName, agentGroups);
      AgentActionEvent agentActionEvent;

      // A DN whose agent reports "Logout" still yields a logout event and marks the user offline.
      if (agentStatus.getStatusReasonCodePair().getStatus().equals("Logout")) {
        agentActionEvent = new AgentActionEvent(user, "agentlogout", "success");
        addOfflineUserToCache(user.getUsername());
      } else {
        agentActionEvent = new AgentActionEvent(user, "agentlogin", "success");
        agentActionEvent.setAgentGroups(agentGroups);
      }
      psEventListener.handleEvent(agentActionEvent);
    }

    // For logout agents
    for (GenesysAgent agent : loggedoutAgents) {
      Ccm.User user =
          Ccm.User.newBuilder()
              .setUsername(agent.getUsername())
              .setId(agent.getUsername())
              .setEmail(agent.getEmail() != null ? agent.getEmail() : "")
              .build();
      AgentActionEvent agentActionEvent =
          new AgentActionEvent(user, "agentlogout", "success");
      Collection<AgentGroup> agentGroups =
          configServerClient.getGenericAgentGroupsByAgentID(agent.getUsername());
      mappingHolder.correlateAgentWithGroup(user.getUsername(), agentGroups);
      psEventListener.handleEvent(agentActionEvent);
      addOfflineUserToCache(user.getUsername());
    }
  }

  @Override
  protected void setCallData(
      GenesysCall callHandle, Ccm.User user, List<Ccm.QueryParam> queryParamsList) {
    logger.info("setCallData enter with queryParams {}", queryParamsList);
    String dispositionCode = null;
    String outboundCallResult = null;
    for (Ccm.QueryParam qp : queryParamsList) {
      if (qp.getKey().equalsIgnoreCase("DispositionCode")) {
        dispositionCode = qp.getValue();
      } else if (qp.getKey().equalsIgnoreCase("OutboundCallResult")) {
        outboundCallResult = qp.getValue();
      }
    }

    Map<Object, Object> data = new HashMap<Object, Object>();

    KeyValueCollection kv = new KeyValueCollection();

    if (!StringUtils.isEmpty(dispositionCode)) {
      // The disposition key comes from the agent's configuration, so different agents may store
      // the code under different keys.
      String key = configServerClient.getDispositionKeybyAgentID(user.getUsername());
      data.put(key, dispositionCode);
      kv.addString(key, dispositionCode);
    }
    if (!StringUtils.isEmpty(outboundCallResult)) {
      // The result name is trimmed and upper-cased before the enum lookup, so " answered "
      // resolves to ANSWERED and is sent as its integer code; an unknown name makes valueOf throw
      // IllegalArgumentException, which propagates to the caller.
      int callResult = CallResult.valueOf(CallResult.class, outboundCallResult.trim().toUpperCase()).asInteger();

      // set callresult and add reusable keys
      data.put("GSW_CALL_RESULT", callResult);
      kv.addInt("GSW_CALL_RESULT", callResult);
      data.put("GSW_AGENT_REQ_TYPE", "RecordProcessed");
      kv.addString("GSW_AGENT_REQ_TYPE", "RecordProcessed");

      // Copies only the listed outbound record keys from the stored per-connection user data, so
      // the record is identified when marked processed; the stored data is removed afterwards.
      KeyValueCollection kvp =
          tServerClient.getConnIDUserDataMapping(callHandle.getConnectionId().toString());
      Iterator it = kvp.iterator();
      while (it.hasNext()) {
        KeyValuePair pair = (KeyValuePair) it.next();
        switch (pair.getStringKey()) {
          case "GSW_APPLICATION_ID":
          case "GSW_CAMPAIGN_NAME":
          case "GSW_CALLING_LIST":
          case "GSW_RECORD_HANDLE":
          case "GSW_PHONE":
          case "GSW_PHONE_TYPE":
            data.put(pair.getStringKey(), pair.getValue());
            kv.addPair(pair);
            break;
        }
      }
      tServerClient.removeFromConnIDUserDataMapping(callHandle.getConnectionId().toString());
    }

    data.put("AttributeConnectionID", callHandle.getConnectionId());
    kv.addString("AttributeConnectionID", callHandle.getConnectionId());
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
      tServerClient.setUserData(thisDn, callHandle.getConnectionId(), data);
      tServerClient.distributeUserEvent(thisDn, callHandle.getConnectionId(), kv);
    } else {
      logger.error("Failed setUserData. Reason: Not found extension");
    }
  }

  protected void requestResourceControl(
      Ccm.User user, Ccm.Resource resource, String control, GenesysCall callHandle) {
    logger.info(
        "Request Resource Control with control {}",
        user,
        resource,
        control);
    Ccm.Extension extension = super.getAnyExtension(user);
    if (extension != null) {
      if (resource.getType().equalsIgnoreCase("callRecording")) {
        String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
        tServerClient.setRecordingStatus(thisDn, callHandle.getConnectionId(), control);
      } else if (resource.getType().equalsIgnoreCase("outboundCampaign")
          && control.equalsIgnoreCase("PreviewRecordRequest")) {
        String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
        String campaignName = resource.getName();
        tServerClient.requestPreviewRecord(campaignName, thisDn);
      } else if (resource.getType().equalsIgnoreCase("previewRecord")
          && (control.equalsIgnoreCase("RejectRecord")
          || control.equalsIgnoreCase("CancelRecord"))) {
        String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());

        // "RejectRecord" and "CancelRecord" map to the "RecordReject" and "RequestRecordCancel"
        // request types, each passing the resource details through.
        if (control.equalsIgnoreCase("RejectRecord")) {
          tServerClient.requestRejectRecord(
              thisDn, "RecordReject", resource.getResourceDetailsMap());
        } else {
          tServerClient.requestRejectRecord(
              thisDn, "RequestRecordCancel", resource.getResourceDetailsMap());
        }
      } else if (resource.getType().equalsIgnoreCase("CallBackService")) {
        // The callback service is found by the resource name among the user's services; a schedule
        // needs "phoneNumber", a reschedule needs "serviceID", and both take "datetime".
        String callbackName = resource.getName();
        String datetime =
            resource.getResourceDetailsOrDefault("datetime", null).getStringValue();
        HttpResponse<JsonNode> result = null;
        CallBackService callbackService =
            configServerClient.getCallbackServices(user.getUsername()).get(callbackName);

        String phoneNumber = null;
        String serviceID = null;
        String errorMsg = null;
        try {
          if (callbackService != null && control.equalsIgnoreCase("ScheduleRequest")) {
            phoneNumber =
                resource.getResourceDetailsOrDefault("phoneNumber", null).getStringValue();
            result =
                callbackService.sendScheduleRequest(phoneNumber, CallBackService.parseDate(datetime), null);

          } else if (callbackService != null && control.equalsIgnoreCase("RescheduleRequest")) {
            serviceID =
                resource.getResourceDetailsOrDefault("serviceID", null).getStringValue();

            result =
                callbackService.sendRescheduleRequest(serviceID, CallBackService.parseDate(datetime), null);
          } else {
            logger.error(
                "Failed to schedule/reschedule CallBack."
                    + " Not able to find any CallBackService or unknown request {}",
                control);
          }
        } catch (Exception e) {
          logger.error("Failed to schedule/reschedule CallBack. Exception {}", e);

          // A failed request is not rethrown; its message is placed in the callback event so
          // listeners still learn of the attempt.
          errorMsg = e.getMessage();
        }

        // With no matching service no event is sent at all.
        if (callbackService == null) {
          return;
        }
        String thisDn = configServerClient.getDnByPlaceId(extension.getNumber());
        ResourceChangeEvent event =
            callbackService.getCallbackEvent(
                thisDn,
                user.getUsername(),
                callbackName,
                phoneNumber,
                serviceID,
                control,
                datetime,
                result,
                errorMsg);
        psEventListener.handleEvent(event);
      }
    } else {
      logger.error("Failed request resource control. Reason: Not found extension");
    }
  }

  public void getCampaignStatus(
      String userID, int campaignId, int agentgroupID, int campaignGroupId) {
    outboundClient.getCampaignStatusAsync(userID, campaignId, agentgroupID, campaignGroupId);
  }

  public OutboundServerClient getOutboundClient() {
    return outboundClient;
  }

  @Override
  public Map<String, String> getDetailsMap() {

    HashMap<String, String> details = new HashMap<>();

    if (tServerClient != null) {
      details.put("tServerClient", GenesysComponentStatus.INITIALIZED.getName());
      details.put("TServerProtocol", tServerClient.getTServerStatus());
      details.put("TServerProtocol WarmStandby", tServerClient.getWSStatus());
    } else {
      details.put("tServerClient", GenesysComponentStatus.UNINITIALIZED.getName());
    }

    if (configServerClient != null) {
      details.put("configServerClient", GenesysComponentStatus.INITIALIZED.getName());
      details.put("ConfServerProtocol", configServerClient.getConfigServerStatus());
      details.put("ConfServerProtocol WarmStandby", configServerClient.getWSStatus());
      details.put("Number of agents", configServerClient.getAgentCacheSizeDescription());
      details.put("Number of agent extensions", configServerClient.getAgentExtensionsSizeDescription());
      details.put("Number of places", configServerClient.getPlaceMappingSizeDescription());
    } else {
      details.put("configServerClient", GenesysComponentStatus.UNINITIALIZED.getName());
    }

    return details;
  }

  private void addOfflineUserToCache(String username) {
    // Marks the user as logged out with an empty reason in the shared agent status cache.
    mappingHolder.handleCacheEvent(new AgentStatusCacheEvent(username, "Logout", ""));
  }

  @Override
  public CommandResult updateAgentProperties(Ccm.User user, Map<String, String> commandArgumentMap) {
    if (commandArgumentMap.containsKey("primaryExtension")) {
      return swapExtension(user, commandArgumentMap);
    }
    return new CommandResult(CommandResult.Status.FAIL, "No parameter");
  }

  /**
   * Moves a logged-in agent to a new primary extension by logging out and back in without ending
   * the user session. Given primaryExtension "2002", the user's extensions are replaced by a
   * single 2002 before the login; a failed logout stops the swap before any login is attempted.
   */
  private CommandResult swapExtension(Ccm.User user, Map<String, String> commandArgumentMap) {
    // add user to the tserver before issuing a logout request
    tServerClient.addSwappingExtensionAgent(user.getUsername());
    // keep the user session alive while logging out
    boolean logoutResult =
        logoutPsUser(
            user.toBuilder().putUserDetailMap("app.session.terminate", "false").build());
    if (!logoutResult) {
      return new CommandResult(CommandResult.Status.FAIL, "Logout failed");
    }
    // Perform login with new extension
    String newPrimaryExtension = commandArgumentMap.get("primaryExtension");
    // Clearing the extensions first ensures the login uses only the new extension and not the old
    // one.
    Ccm.User updatedUser =
        user.toBuilder()
            .clearExtensions()
            .addExtensions(Ccm.Extension.newBuilder().setNumber(newPrimaryExtension))
            .build();
    try {
      genesysLoginHandler.loginVerifiedAgent(updatedUser, false);
    } catch (TccException tccException) {
      logger.error("Login failed", tccException);
      return new CommandResult(
          CommandResult.Status.FAIL, "Login failed", tccException.getMessage());
    }
    return new CommandResult(CommandResult.Status.SUCCESS);
  }
}
