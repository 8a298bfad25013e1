/*
 * Loads contact-center configuration from a Genesys Configuration Server into ConfigServerCache
 * and answers lookups over it. The data covers agents, agent groups, skills, DNs, places, action
 * codes, business attributes, desktop application options, corporate favorites, routing points and
 * callback services. connect() must run first: it builds the protocol channel, the IConfService,
 * the cache and the event handler, then opens the channel through WarmStandby. refresh(), also
 * reached through initialize(), loads the allowed switches before anything else because the agent
 * queries and the DN XPath filter depend on them; it then fills each cache in turn and subscribes
 * to change notifications last. Most per-agent option lookups fall back from the agent annex, to
 * the agent's groups sorted by name, to the chosen desktop application, and finally to a default.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.CfgXPathBasedQuery;
import com.genesyslab.platform.applicationblocks.com.ConfServiceFactory;
import com.genesyslab.platform.applicationblocks.com.ConfigException;
import com.genesyslab.platform.applicationblocks.com.IConfService;
import com.genesyslab.platform.applicationblocks.com.NotificationQuery;
import com.genesyslab.platform.applicationblocks.com.objects.CfgActionCode;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentLoginInfo;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumerator;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumeratorValue;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkill;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkillLevel;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSwitch;
import com.genesyslab.platform.applicationblocks.com.queries.CfgActionCodeQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgAgentGroupQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgApplicationQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgCampaignQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgEnumeratorQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgEnumeratorValueQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgPersonQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgPlaceGroupQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgPlaceQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgSkillQuery;
import com.genesyslab.platform.applicationblocks.com.queries.CfgSwitchQuery;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.connection.configuration.ClientADDPOptions;
import com.genesyslab.platform.commons.connection.configuration.PropertyConfiguration;
import com.genesyslab.platform.commons.protocol.Endpoint;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.ProtocolException;
import com.genesyslab.platform.configuration.protocol.ConfServerProtocol;
import com.genesyslab.platform.configuration.protocol.confserver.events.EventAuthenticated;
import com.genesyslab.platform.configuration.protocol.confserver.requests.security.RequestAuthenticate;
import com.genesyslab.platform.configuration.protocol.types.CfgActionCodeType;
import com.genesyslab.platform.configuration.protocol.types.CfgAppType;
import com.genesyslab.platform.configuration.protocol.types.CfgDNType;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectState;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.genesyslab.platform.outbound.protocol.outbounddesktop.CallResult;
import com.genesyslab.platform.standby.WarmStandby;
import com.google.common.base.MoreObjects;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.StatusUtil;
import com.evbenex.tcc.phonesystem.genesys.WarmStandByMessageHandler;
import com.evbenex.tcc.phonesystem.genesys.config.CorpFavEntry.CorpFavType;
import com.evbenex.tcc.phonesystem.genesys.gms.CallBackService;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgentGroup;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysExtension;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysPlace;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysRoutingPoint;
import com.evbenex.tcc.phonesystem.genesys.tserver.RegistrationService;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state for one server connection; the collections below are rebuilt by refresh() and
 * read by the public lookup methods, with no synchronization in this class.
 */
public class ConfigServerClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigServerClient.class);
    /**
     * Client name sent to the server, read once when the class loads from the application config
     * key genesys.configserver.name, with "default" when the key is unset.
     */
    private static final String CONFIG_CLIENT_NAME = MainVerticle.appConfig.getString("genesys.configserver.name", "default");

    /**
     * Shared cache where checkIfUserBelongsToThisServerAndFixMapping records an agent's group
     * membership through correlateAgentWithGroup.
     */
    private PSCache mappingHolder;
    private GenesysConfig genesysConfig;
    private String host;
    private int port;
    private ConfServerProtocol cServer;
    private IConfService service;
    private String username;
    /**
     * Set only by the host/port constructors or by setPassword; the GenesysConfig constructor
     * leaves it null, so setPassword must be called before connect() copies it into the protocol.
     */
    private String password;

    private String warmStandyHost;
    private Integer warmStandbyPort;

    /**
     * Warm standby tuning passed to WarmStandby.getConfig() in initializeStandby; these defaults
     * apply only to the host/port constructors, because the GenesysConfig constructor overwrites
     * all four.
     */
    private Integer serverBackupDelay = 2000;
    private Integer serverReconnectionRandomDelayRange = 5000;
    private Integer serverRetryDelay = 5000;
    private Integer serverTimeout = 10000;
    private WarmStandby ws;

    /**
     * Applications of type CFGInteractionWorkspace, or applications with an interaction-workspace
     * options section; getApplication(Object) and getApplicationName pick the one named by
     * GenesysConfig.getDefaultWorkspaceName(), or else the first.
     */
    private ArrayList<CfgApplication> desktopApplicationList = null;
    /**
     * Applications of type CFGCMServer; getOCSDBID reports the DBID of the first one.
     */
    private ArrayList<CfgApplication> ocsList = null;

    /**
     * Corporate favorites defined in each desktop application's options and annex, keyed by
     * application name; an application gets a key only when it defines at least one entry.
     */
    private Map<String, ArrayList<CorpFavEntry>> corpFavList = null;
    /**
     * Favorite definitions merged from the annexes of all agent groups; getCorpFavEntry searches
     * this list before the application list when isIfCorpFavWWE is set.
     */
    private ArrayList<CorpFavEntry> agentGroupLevelCorpFavList = null;
    /**
     * Business attribute values grouped by the name of their enumerator, so every value of an
     * enumerator named DispositionCode sits under the key DispositionCode.
     */
    private Map<String, ArrayList<CfgEnumeratorValue>> businessAttributesValueList = null;
    /**
     * Enumerators keyed by DBID, so that each value can reach its enumerator through
     * getEnumeratorDBID.
     */
    private Map<Integer, CfgEnumerator> businessAttributesList = null;
    /**
     * Option sections whose _service is callback, keyed by the section name minus its service.
     * prefix; each section carries an added baseURL pair.
     */
    private Map<String, KeyValueCollection> callbackConfigServices = null;
    /**
     * Callback services built by setCallBackServices, keyed by business attribute value name; null
     * until that method runs.
     */
    private Map<String, CallBackService> callbackServices = null;
    /**
     * Remains null until getCampaignList first loads campaigns; refresh() reloads campaigns only
     * once the list is non-null.
     */
    private ArrayList<CfgCampaign> campaignList = null;
    
    private ConfigServerWhitelist whitelist;
    private ConfigServerEventHandler configServerEventHandler;
    private ConfigServerCache configServerCache;
    private PSEventListener psEventListener;

    /**
     * Result of getTransferType, which tests AGENT, then SKILL, then AGENTGROUP, then ROUTEPOINT,
     * and falls back to OTHER.
     */
    public enum TransferType {
        AGENT,
        AGENTGROUP,
        SKILL,
        ROUTEPOINT,
        OTHER
    }

    /**
     * Leaves genesysConfig, whitelist, mappingHolder and psEventListener null, so connect() skips
     * the protocol timeout and passes nulls to the event handler; refresh() reads genesysConfig
     * and whitelist and therefore needs the GenesysConfig constructor.
     */
    public ConfigServerClient(String host, Integer port, String warmStandbyHost, Integer warmStandbyPort, String username, String password) {
        this.host = host;
        this.port = port;
        this.warmStandyHost = warmStandbyHost;
        this.warmStandbyPort = warmStandbyPort;
        this.username = username;
        this.password = password;
    }

    /**
     * Takes every connection and warm standby setting from GenesysConfig except the password,
     * which must be supplied through setPassword before connect().
     */
    public ConfigServerClient(GenesysConfig config, PSCache mappingHolder, PSEventListener psEventListener) {
        this.host = config.getConfigServerHost();
        this.port = config.getConfigServerPort();
        this.warmStandyHost = config.getConfigServerWarmstandbyHost();
        this.warmStandbyPort = config.getConfigServerWarmstandbyPort();
        this.username = config.getConfigUserName();
        this.serverBackupDelay = config.getConfigServerBackupDelay();
        this.serverReconnectionRandomDelayRange = config.getConfigServerReconnectionRandomDelayRange();
        this.serverRetryDelay = config.getConfigServerRetryDelay();
        this.serverTimeout = config.getConfigServerTimeout();
        this.genesysConfig = config;
        this.whitelist = new ConfigServerWhitelist(config);
        this.mappingHolder = mappingHolder;
        this.psEventListener = psEventListener;
    }

    /**
     * Replaces the config service used by all queries; connect() creates its own service, so a
     * service set here is kept only if connect() is not called afterwards.
     */
    public void setIconfService(IConfService service) {
        this.service = service;
    }

    /**
     * Builds the channel, the service and the cache, then opens the connection; ADDP uses 60 for
     * both the client and server timeouts, with local tracing.
     */
    public void connect() throws InterruptedException, ProtocolException {
        int clientTimeout = 60;
        int serverTimeout = 60;

        PropertyConfiguration propertyConfiguration = new PropertyConfiguration();

        propertyConfiguration.setUseAddp(true);
        propertyConfiguration.setAddpClientTimeout(clientTimeout);
        propertyConfiguration.setAddpServerTimeout(serverTimeout);
        propertyConfiguration.setAddpTraceMode(ClientADDPOptions.AddpTraceMode.Local);

        // The same PropertyConfiguration is reused for the backup endpoint in initializeStandby,
        // so both endpoints share the ADDP settings.
        Endpoint endpoint = new Endpoint(host, port, propertyConfiguration);
        cServer = new ConfServerProtocol(endpoint);
        cServer.setUserName(username);
        cServer.setUserPassword(password);

        // Only the GenesysConfig constructor sets genesysConfig; otherwise the protocol keeps its
        // own default timeout.
        if (genesysConfig != null) {
            cServer.setTimeout(genesysConfig.getConfigServerProtocolTimeout().intValue());
        }

        cServer.setClientName(CONFIG_CLIENT_NAME);
        cServer.setClientApplicationType(CfgAppType.CFGSCE.ordinal());

        cServer.setMessageHandler(new ConfigServerMessageHandler());
        service = ConfServiceFactory.createConfService(cServer, true);

        // Every connect() creates a new cache and drops any data loaded earlier, so refresh() must
        // follow to refill it.
        configServerCache = new ConfigServerCache();
        configServerEventHandler = new ConfigServerEventHandler(genesysConfig, whitelist, configServerCache, psEventListener);
        // Registering the handler routes change notifications to it; the subscriptions that
        // request those notifications are made only at the end of refresh().
        service.register(configServerEventHandler);

        // The channel is opened last, after the message handler and the event handler are attached
        // to it.
        initializeStandby(endpoint, propertyConfiguration);
    }

    /**
     * Primary-only variant: the warm standby host and port stay null, so initializeStandby builds
     * a WarmStandby with just the primary endpoint.
     */
    public ConfigServerClient(String host, Integer port, String username, String password) {
        this(host, port, null, null, username, password);
    }

    /**
     * Rebuilds the agent cache keyed by user name. Only agents whose SIP switch passes
     * whitelist.shouldIncludeAgent are kept, and the directory list is then derived from the
     * result.
     */
    public void populateAgentCache(Collection<CfgPerson> agents) {
        HashMap<String, GenesysAgent> tempCache = new HashMap<>();

        Collection<String> allowedSipSwitchList = genesysConfig.getAgentSipSwitchList();
        for (CfgPerson person : agents) {
            // Each person is wrapped together with the configured list of user property sections
            // to cache.
            GenesysAgent agent = new GenesysAgent(person, genesysConfig.getAgentUserPropertiesCacheList());
            if(whitelist.shouldIncludeAgent(agent, allowedSipSwitchList)) {
                LOGGER.debug("Adding Agent to cache: {}", agent);
                // A later person with the same user name replaces an earlier one in the map.
                tempCache.put(person.getUserName(), agent);
            } else {
                LOGGER.info("Ignoring agent: {} Reason: SIP Switch is not in allowed list: {}", agent.getUsername(), allowedSipSwitchList);
            }
        }

        // The new map is installed in one step, only after it is fully built.
        configServerCache.setAgentCache(tempCache);

        List<GenesysAgent> cachedAgentList;
        // When the users whitelist is null or empty, or its first entry is *, every cached agent
        // goes into the directory list. Otherwise only agents whose user name is listed are kept,
        // with a null name compared as empty text. For example, the whitelist [agent1, agent2]
        // keeps at most those two agents.
        if (genesysConfig.getUsersWhitelist() != null && genesysConfig.getUsersWhitelist().length > 0 && !genesysConfig.getUsersWhitelist()[0].equals("*")) {
            cachedAgentList = configServerCache.getAgentCache().values().stream().filter(genesysAgent ->
                    ArrayUtils.contains(genesysConfig.getUsersWhitelist(), genesysAgent.getUsername() == null ? "" : genesysAgent.getUsername())
            ).collect(Collectors.toList());
            configServerCache.setCachedAgentsForDirectory(cachedAgentList);
        } else {
            cachedAgentList = new ArrayList<>(configServerCache.getAgentCache().values());
            configServerCache.setCachedAgentsForDirectory(cachedAgentList);
        }
    }

    /**
     * Fetches enabled switches and keeps those whose name is in the configured SIP switch set. The
     * result drives the per-switch getAgents queries and the ownerDBID filter in getXPath, so this
     * must run before both in refresh().
     */
    private void setSwitches() throws ConfigException, InterruptedException {
        LOGGER.info("Retrieving list of switches");
        CfgSwitchQuery query = new CfgSwitchQuery();
        query.setState(CfgObjectState.CFGEnabled);
        Collection<CfgSwitch> allSwitches = service.retrieveMultipleObjects(CfgSwitch.class, query);

        LOGGER.info("Retrieved {} switches", allSwitches.size());

        Set<String> configuredSwitches = genesysConfig.getAllConfigServerSipSwitchList();

        whitelist.setAllAllowedSwitches(allSwitches.stream().filter(s -> configuredSwitches.contains(s.getName())).collect(Collectors.toList()));

        LOGGER.info("Saved {} switches", whitelist.getAllAllowedSwitches().size());
        for (CfgSwitch cfgSwitch : whitelist.getAllAllowedSwitches()) {
            LOGGER.debug("Saved switch {}", cfgSwitch);
        }
    }

    /**
     * Caches the agent groups and collects their corporate favorites
     */
    public void setCfgAgentGroups(Collection<CfgAgentGroup> agentGroups) {
        if (agentGroups != null) {
            LOGGER.debug("Total Agent Groups retrieved from Config Server: {} ", agentGroups.size());
        }
        configServerCache.setAgentGroupList(agentGroups);

        // Favorite definitions from all groups are merged into one fresh list; a group whose annex
        // fails is logged and skipped so the remaining groups still load.
        if (configServerCache.getAgentGroupList() != null) {
            agentGroupLevelCorpFavList = new ArrayList<>();
            for (CfgAgentGroup cfgObj : configServerCache.getAgentGroupList()) {
                try {
                    setCorpFavListFromOptions(cfgObj.getGroupInfo().getUserProperties(), agentGroupLevelCorpFavList);
                } catch (Exception e) {
                    LOGGER.error("setCfgAgentGroups error setting corpfav reason ", e);
                }

            }
        }

        LOGGER.info("Total Corporate Favorites retrieved from Config Server: {}", agentGroupLevelCorpFavList.size());
        LOGGER.debug("agentGroupLevelCorpFavList {}", agentGroupLevelCorpFavList);
    }

    /**
     * Rebuilds the extension and hunt group caches. Extension DNs become GenesysExtension entries;
     * an ACD queue counts as a hunt group only when its annex TServer section has an hg-type
     * value.
     */
    public void setAgentExtensions(Collection<CfgDN> dns) {
        configServerCache.resetAgentExtensions();
        configServerCache.resetHuntgroupList();

        // A DN that throws is logged and skipped, so one bad object does not stop the rest of the
        // scan.
        for (CfgDN cfgObj : dns) {
            LOGGER.debug("dn {}", cfgObj);
            try {
                if (cfgObj.getType().equals(CfgDNType.CFGExtension)) {
                    configServerCache.addAgentExtension(new GenesysExtension(cfgObj));
                } else if (cfgObj.getType().equals(CfgDNType.CFGACDQueue)) {
                    if (cfgObj.getUserProperties() != null && cfgObj.getUserProperties().getList("TServer") != null &&
                            cfgObj.getUserProperties().getList("TServer").getString("hg-type") != null) {
                        LOGGER.debug("hunt group dn identified {}", cfgObj.getNumber());
                        configServerCache.addHuntgroup(cfgObj.getNumber());
                    }
                }
            } catch (Exception e) {
                LOGGER.error("setExtensions error ", e);
            }
        }

        LOGGER.info("Total Agent Extensions retrieved from Config Server: {}", configServerCache.getAgentExtensions().size());
        LOGGER.info("Total Hunt Group lists retrieved from Config Server: {}", configServerCache.getHuntgroupList().size());
    }

    /**
     * Keeps only routing point DNs; refresh() stores the result, which isRoutePoint then reads.
     */
    private Collection<CfgDN> getRoutePoints(Collection<CfgDN> dns) {
        Collection<CfgDN> cfgServerRoutePoints = new ArrayList<>();
        for (CfgDN cfgObj : dns) {
            try {
                if (cfgObj.getType().equals(CfgDNType.CFGRoutingPoint)) {
                    cfgServerRoutePoints.add(cfgObj);
                }
            } catch (Exception e) {
                LOGGER.error("setCfgRoutePoints error ", e);
            }
        }

        return cfgServerRoutePoints;
    }

    /**
     * Queries all enabled applications from the server on every call instead of reading
     * desktopApplicationList. Returns the first application that is a CFGInteractionWorkspace or
     * has an interaction-workspace options section, and null when the query fails or nothing
     * matches.
     */
    public CfgApplication getApplication() {
        Collection<CfgApplication> applications = null;
        try {
            applications = getCfgApplications();
        } catch (Exception e) {
            LOGGER.error("getCfgApplications error ", e);
        }

        if (applications == null) return null;
        for (CfgApplication cfgObj : applications) {
            try {
                if (cfgObj.getType() == CfgAppType.CFGInteractionWorkspace || cfgObj.getOptions().containsKey("interaction-workspace")) {
                    return cfgObj;
                }
            } catch (Exception e) {
                LOGGER.error("get application error ", e);
            }
        }

        return null;
    }

    /**
     * Reads agent-status.not-ready-reasons from the interaction-workspace section. For example,
     * "Break, Lunch;Training" is split on commas and semicolons and trimmed into Break, Lunch and
     * Training. An empty array is returned when the application, the section or the option is
     * missing.
     */
    public String[] getAppLevelNotReadyReasonCodes() {
        String[] notReadyReasonNames = null;

        CfgApplication application = getApplication();
        KeyValueCollection options = application == null ? null : application.getOptions();
        if(options != null) {
            KeyValueCollection interactionWorkspaceList = options.getList("interaction-workspace");

            if(interactionWorkspaceList != null) {
                String notReadyReasonsString = interactionWorkspaceList.getString("agent-status.not-ready-reasons");
                if(!StringUtils.isEmpty(notReadyReasonsString)) {
                    notReadyReasonNames = notReadyReasonsString.split("[,;]");
                }
            }
        }

        if(notReadyReasonNames == null) {
            return new String[0];
        }

        for (int i = 0; i < notReadyReasonNames.length; i++) {
            notReadyReasonNames[i] = notReadyReasonNames[i].trim();
        }

        return notReadyReasonNames;
    }

    /**
     * Sorts enabled applications into the desktop and CFGCMServer lists and builds favorites and
     * routing points for desktop applications. It also collects callback service sections from the
     * options of any application. All four collections are replaced before the loop.
     */
    private void setApplicationList(Collection<CfgApplication> applications) {
        desktopApplicationList = new ArrayList<>();
        ocsList = new ArrayList<>();
        corpFavList = new HashMap<>();
        callbackConfigServices = new HashMap<>();

        for (CfgApplication cfgAppObj : applications) {
            try {
                if (cfgAppObj != null) {
                    // Callback sections can sit on any application, so the options scan below runs
                    // for every application, not only for the two types matched here.
                    if (cfgAppObj.getType() == CfgAppType.CFGInteractionWorkspace || cfgAppObj.getOptions().containsKey("interaction-workspace")) {
                        desktopApplicationList.add(cfgAppObj);
                        setCorpFavList(cfgAppObj);
                        setRoutingPointList(cfgAppObj);
                    } else if (cfgAppObj.getType() == CfgAppType.CFGCMServer) {
                        LOGGER.debug("CFGContactServer \n{}", cfgAppObj);
                        ocsList.add(cfgAppObj);
                    }

                    if (cfgAppObj.getOptions() != null) {
                        // The configured default base URL takes priority; only when it is empty is
                        // the application's server/external_url_base used, and that value is read
                        // separately for each application.
                        String baseurl = genesysConfig.getDefaultGMSBaseURL();
                        if (StringUtils.isEmpty(baseurl) && cfgAppObj.getOptions().getList("server") != null) {
                            baseurl = cfgAppObj.getOptions().getList("server").getString("external_url_base");
                        }
                        // collect callback services ("service.*" sections with _service=callback)
                        for (Object option : cfgAppObj.getOptions()) {
                            KeyValuePair kvp = (KeyValuePair) option;
                            // The prefix is matched ignoring case. For example, the section
                            // service.callback-usa with _service=callback is stored under
                            // callback-usa, holding its own options plus baseURL.
                            if (kvp.getStringKey().toLowerCase().startsWith("service.")) {
                                String key = kvp.getStringKey();
                                Object value = kvp.getValue();
                                if (value instanceof KeyValueCollection) {
                                    String serviceType = ((KeyValueCollection) value).getString("_service");
                                    if (!StringUtils.isEmpty(serviceType) && serviceType.equalsIgnoreCase("callback")) {
                                        if (!StringUtils.isEmpty(baseurl)) {
                                            key = key.replaceFirst("service.", "");
                                            ((KeyValueCollection) value).addPair(new KeyValuePair("baseURL", baseurl));
                                            callbackConfigServices.put(key, (KeyValueCollection) value);
                                            LOGGER.debug("adding to callbackConfigServices list {} values {}", key, value);
                                        } else {
                                            LOGGER.error("failed to find default gms url, try to config in properties file genesys.gms.base.url");
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } catch (Exception e) {
                LOGGER.error("setCfgActionCodes error ", e);
            }
        }

        // An empty result is only logged here, but getApplication(Object) and getApplicationName
        // later need at least one entry.
        if (desktopApplicationList == null || desktopApplicationList.size() == 0) {
            LOGGER.error("Error find a desktop Application");
        }

        LOGGER.debug("RoutingPointList list {}", configServerCache.getRoutingPointList());
        LOGGER.debug("CorpFavList list {}", corpFavList);
    }

    /**
     * Indexes enumerators by DBID, then groups each value under its enumerator's name; values
     * whose enumerator was not returned by the query are logged and dropped.
     */
    private void setBusinessAttributesList(Collection<CfgEnumerator> businessAttributes, Collection<CfgEnumeratorValue> businessAttributesValues) {
        LOGGER.debug("setBusinessAttributesList entered");
        businessAttributesList = new HashMap<>();
        businessAttributesValueList = new HashMap<>();

        for (CfgEnumerator cfgObj : businessAttributes) {
            try {
                businessAttributesList.put(cfgObj.getDBID(), cfgObj);
                LOGGER.trace("CfgEnumerator business attribute  {}", cfgObj);

            } catch (Exception e) {
                LOGGER.error("setBusinessAttributesList error ", e);
            }
        }

        for (CfgEnumeratorValue baValue : businessAttributesValues) {
            try {
                if (baValue != null) {
                    // Only enumerators from the same refresh are known, so a value whose
                    // enumerator is disabled lands in the error branch.
                    if (businessAttributesList.containsKey(baValue.getEnumeratorDBID())) {
                        String baName = businessAttributesList.get(baValue.getEnumeratorDBID()).getName();
                        ArrayList<CfgEnumeratorValue> bavList = businessAttributesValueList.get(baName);
                        if (bavList == null) {
                            bavList = new ArrayList<CfgEnumeratorValue>();
                            businessAttributesValueList.put(baName, bavList);
                        }
                        bavList.add(baValue);
                        LOGGER.trace("Adding business attribute name {} value  {}", baName, baValue);
                    } else {
                        LOGGER.error("failed to find CfgEnumerator for CfgEnumeratorValue   {}", baValue);
                    }
                }
            } catch (Exception e) {
                LOGGER.error("setBusinessAttributesList error ", e);
            }
        }
        LOGGER.debug("setBusinessAttributesList exit with businessAttributesValueList {}", businessAttributesValueList);
    }

    public void setCfgCampaignList(Collection<CfgCampaign> campaignlist) {
        campaignList = new ArrayList<CfgCampaign>();
        for (CfgCampaign campaign : campaignlist) {
            campaignList.add(campaign);
        }
        LOGGER.info("setCfgCampaignList \n{}", campaignList);
    }

    /**
     * Resolves the option interaction.disposition.value-business-attribute, default
     * DispositionCode, for the matching agent. It then returns that business attribute together
     * with all of its values, or null when the attribute has no values. User names match ignoring
     * case, and the last match in the cache wins.
     */
    public ConfigBusinessAttribute getDispositionCodebyAgentID(String agentID) {
        LOGGER.debug("getDispositionCodebyAgentID enter with agentID {}", agentID);
        ConfigBusinessAttribute dispositionCodeList = null;
        ArrayList<CfgEnumeratorValue> dpList = null;
        String key = "";
        for (GenesysAgent agent : configServerCache.getAgentCache().values()) {
            if (agent.getUsername().equalsIgnoreCase(agentID)) {
                key = getInteractionOptionForAgent(agent, "interaction.disposition.value-business-attribute", "DispositionCode");
            }
        }
        // businessAttributesValueList is filled by refresh(), so this method must not run before
        // the first refresh.
        dpList = businessAttributesValueList.get(key);
        if (dpList != null && dpList.size() > 0) {
            dispositionCodeList = new ConfigBusinessAttribute(businessAttributesList.get(dpList.get(0).getEnumeratorDBID()), dpList);
        }
        LOGGER.debug("getDispositionCodebyAgentID exit with  {}", dispositionCodeList);
        return dispositionCodeList;
    }

    /**
     * Creates a CallBackService for each business attribute value whose interaction-workspace
     * annex names a callback.service-name found in callbackConfigServices. Values that name an
     * unknown service are logged and skipped. This must run after both setApplicationList and
     * setBusinessAttributesList, and it always returns null.
     */
    private ConfigBusinessAttribute setCallBackServices() {
        LOGGER.info("setCallBackServices entered");
        callbackServices = new HashMap<String, CallBackService>();
        for (Map.Entry<String, ArrayList<CfgEnumeratorValue>> bavl : businessAttributesValueList.entrySet()) {
            if (bavl.getValue() != null && bavl.getValue().size() > 0) {
                for (CfgEnumeratorValue bav : bavl.getValue()) {
                    String serviceName = getOptionFromKVC(bav.getUserProperties(), null, "callback.service-name");
                    if (!StringUtils.isEmpty(serviceName)) {
                        String name = bav.getName();
                        String displayName = StringUtils.isEmpty(bav.getDisplayName()) ? name : bav.getDisplayName();
                        KeyValueCollection callbackConfig = callbackConfigServices.get(serviceName);
                        if (callbackConfig != null) {
                            String baseUrl = callbackConfig.getString("baseURL");
                            CallBackService service = new CallBackService(baseUrl, null, serviceName, displayName);
                            service.setConfigServerClient(this);
                            String duration = getOptionFromKVC(bav.getUserProperties(), null, "callback.time-slot-duration");
                            if (!StringUtils.isEmpty(duration)) {
                                // A duration that is not an integer throws NumberFormatException
                                // out of this method, and therefore out of refresh().
                                int durationMins = Integer.parseInt(duration);
                                service.setDurationMin(durationMins);
                            }
                            LOGGER.info("adding callback service name {}, service {} ", name, service.getDisplayName());
                            // The key is the value's name, not the service name, so several values
                            // may point at the same GMS service section.
                            callbackServices.put(name, service);

                        } else {
                            LOGGER.error("Error finding gms service for {}", serviceName);
                        }
                    }
                }
            }
        }
        LOGGER.info("setCallBackServices exit with  ");
        return null;
    }

    /**
     * Same agent match as getDispositionCodebyAgentID, but it reads
     * interaction.disposition.key-name and returns an empty string when no agent matches.
     */
    public String getDispositionKeybyAgentID(String agentID) {
        LOGGER.debug("getDispositionKeybyAgentID enter with  {}", agentID);
        String key = "";
        for (GenesysAgent agent : configServerCache.getAgentCache().values()) {
            if (agent.getUsername().equalsIgnoreCase(agentID)) {
                key = getInteractionOptionForAgent(agent, "interaction.disposition.key-name", "DispositionCode");
            }
        }
        LOGGER.debug("getDispositionKeybyAgentID exit with  {}", key);
        return key;
    }

    /**
     * Looks for optionName in the interaction-workspace section of the agent annex, then in each
     * agent group annex in name order, where the first hit wins. After that it tries the desktop
     * application's annex, then its options, and finally returns defaultValue. A group value is
     * returned whole, not cut at the first comma.
     */
    public String getInteractionOptionForAgent(GenesysAgent agent, String optionName, String defaultValue) {
        LOGGER.debug("getInteractionOptionForAgent enter with username {}, optionName{}, defaultValue {}", agent.getUsername(), optionName, defaultValue);
        String value = "";
        if (agent != null) {
            value = getOptionFromKVC(agent.getUserProperties(), agent, optionName);
            LOGGER.debug("getInteractionOptionForAgent from agent {}", value);
            if (value == null) {
                ArrayList<CfgAgentGroup> agentGroups = getAgentGroupfromAgent(agent);
                if (agentGroups != null && agentGroups.size() > 0) {
                    // Sorting by group name makes the result deterministic when several groups set
                    // the option; for example, if groups Beta and Alpha both set it, Alpha's value
                    // is used.
                    agentGroups.sort(new Comparator<CfgAgentGroup>() {
                        @Override
                        public int compare(CfgAgentGroup agentg1, CfgAgentGroup agentg2) {
                            return agentg1.getGroupInfo().getName().compareTo(agentg2.getGroupInfo().getName());
                        }
                    });
                }
                for (CfgAgentGroup ag : agentGroups) {
                    value = getOptionFromKVC(ag.getGroupInfo().getUserProperties(), agent, optionName);
                    if (value != null)
                        break;
                }
                LOGGER.debug("getInteractionOptionForAgent from agentGroups {}", value);
            }
        }
        if (value == null) {
            value = getOptionFromKVC(getApplication(agent).getUserProperties(), agent, optionName);
            LOGGER.debug("getInteractionOptionForAgent from application annex {}", value);
            if (value == null) {
                value = getOptionFromKVC(getApplication(agent).getOptions(), agent, optionName);
                LOGGER.debug("getInteractionOptionForAgent from application options {}", value);
            }
            if (value == null) {
                value = defaultValue;
                LOGGER.debug("getInteractionOptionForAgent using default {}", value);

            }
        }
        LOGGER.debug("getInteractionOptionForAgent exit with {}", value);
        return value;
    }

    /**
     * Returns the option from the interaction-workspace sub-section of the given collection, or
     * null when the section or the option is absent; the collection itself must be non-null.
     */
    private String getOptionFromKVC(KeyValueCollection keyValueCollection, GenesysAgent agent, String option) {
        LOGGER.debug("getOptionFromKVC entered");
        KeyValueCollection kvc = null;
        String value = null;
        if (keyValueCollection.containsKey("interaction-workspace"))
            kvc = keyValueCollection.getList("interaction-workspace");

        if (kvc != null && kvc.containsKey(option) && kvc.getString(option) != null) {
            value = kvc.getString(option);
        }

        LOGGER.debug("getOptionFromKVC returnning {}", value);
        return value;
    }

    /**
     * Resolves the names listed in interaction-workspace/teamcommunicator.corporate-favorites
     * against defined entries. Agent group definitions are searched first when isIfCorpFavWWE is
     * set, then the selected application's list. Returns null when the option is missing, which
     * lets callers fall back, but an empty list when the option is present and nothing matches.
     */
    private ArrayList<CorpFavEntry> getCorpFavEntry(KeyValueCollection keyValueCollection, Object obj) {

        LOGGER.debug("getCorpFavEntry enter with {}", keyValueCollection);
        KeyValueCollection kvc = null;
        ArrayList<CorpFavEntry> favLst = null;
        ArrayList<CorpFavEntry> appFavList = null;
        // The application list comes from getApplicationName, which selects the default workspace
        // or else the first desktop application.
        if (corpFavList != null && corpFavList.size() > 0) {
            if (getApplicationName(obj) != null) {
                appFavList = corpFavList.get(getApplicationName(obj));
            } else {
                appFavList = corpFavList.values().iterator().next();
            }
        }
        if (keyValueCollection.containsKey("interaction-workspace"))
            kvc = keyValueCollection.getList("interaction-workspace");

        if (kvc != null && kvc.getString("teamcommunicator.corporate-favorites") != null) {
            favLst = new ArrayList<CorpFavEntry>();
            // Splitting on runs of commas and semicolons skips empty items, and names are trimmed
            // when compared; for example, "Sales;; Support" yields Sales and Support.
            for (String favName : kvc.getString("teamcommunicator.corporate-favorites").split("[,;]+")) {
                CorpFavEntry corpFavEntry = null;
                if (genesysConfig.isIfCorpFavWWE() && agentGroupLevelCorpFavList != null) {
                    // The loop has no break, so when several group definitions share a name, the
                    // last one in the list wins.
                    for (CorpFavEntry fav : agentGroupLevelCorpFavList) {
                        if (favName != null && fav != null) {
                            if (fav.getName().equalsIgnoreCase(favName.trim()))
                                corpFavEntry = fav;
                        }
                    }
                }
                if (appFavList != null && corpFavEntry == null) {
                    for (CorpFavEntry fav : appFavList) {
                        if (favName != null && fav != null) {
                            if (fav.getName().equalsIgnoreCase(favName.trim())) {
                                if (!favLst.contains(fav))
                                    corpFavEntry = fav;
                                else
                                    LOGGER.info("duplicate corpfav entry, ignore {}", fav.getName());
                            }
                        }
                    }
                }
                // Each favorite appears only once in the result, even when the option lists it
                // twice.
                if (corpFavEntry != null) {
                    if (!favLst.contains(corpFavEntry)) {
                        favLst.add(corpFavEntry);
                    } else {
                        LOGGER.info("duplicate corpfav entry, ignore {}", corpFavEntry.getName());
                    }
                } else {
                    LOGGER.info("Failed to find a matching corpFavEntry defined for {}", favName);
                }
            }
        }
        return favLst;
    }

    /**
     * Returns the default workspace name when a desktop application has that name, ignoring case,
     * or else the first desktop application's name. With an empty list the error is logged and
     * get(0) then throws IndexOutOfBoundsException.
     */
    private String getApplicationName(Object obj) {
        String appName = null;

        if (desktopApplicationList == null || desktopApplicationList.size() == 0) {
            LOGGER.error("Error find a desktop Application");
        }

        for (CfgApplication app : desktopApplicationList) {
            if (app.getName().equalsIgnoreCase(GenesysConfig.getDefaultWorkspaceName())) {
                appName = GenesysConfig.getDefaultWorkspaceName();
            }
        }
        if (StringUtils.isEmpty(appName)) {
            LOGGER.error("no default app name found, setting to {}", desktopApplicationList.get(0).getName());
            appName = desktopApplicationList.get(0).getName();
        }
        LOGGER.debug("getApplicationName returnning {}", appName);
        return appName;
    }

    /**
     * Starts from the first desktop application and switches to the one named like the default
     * workspace, ignoring case, when such an application exists.
     */
    private CfgApplication getApplication(Object obj) {
        CfgApplication application = null;

        if (desktopApplicationList == null || desktopApplicationList.size() == 0) {
            LOGGER.error("Error find a desktop Application");
        }
        application = desktopApplicationList.get(0);

        for (CfgApplication app : desktopApplicationList) {
            if (app.getName().equalsIgnoreCase(GenesysConfig.getDefaultWorkspaceName())) {
                application = app;
            }
        }
        LOGGER.debug("getApplication returnning {}", application.getName());
        return application;
    }

    /**
     * Memoizes group membership per user name in configServerCache. On a miss it scans every
     * cached group's agent list, comparing names ignoring case, and stores the result even when it
     * is empty. refresh() clears these entries through resetAgentAgentGroups.
     */
    private ArrayList<CfgAgentGroup> getAgentGroupfromAgent(GenesysAgent agent) {
        ArrayList<CfgAgentGroup> agentGroups = configServerCache.getAgentGroups(agent.getUsername());
        if (agentGroups != null) {

            return agentGroups;
        }
        ArrayList<CfgAgentGroup> agentG = new ArrayList<CfgAgentGroup>();
        for (CfgAgentGroup ag : configServerCache.getAgentGroupList()) {
            for (CfgPerson person : ag.getAgents()) {
                if (person.getUserName().equalsIgnoreCase(agent.getUsername())) {
                    agentG.add(ag);
                    break;
                }
            }
        }
        configServerCache.addAgentGroupsForAgent(agent.getUsername(), agentG);
        return agentG;
    }

    /**
     * Favorites of the selected desktop application, or null when no application defined any.
     */
    public ArrayList<CorpFavEntry> getDefaultCorpFavList() {
        LOGGER.debug("getDefaultCorpFavList enter");
        ArrayList<CorpFavEntry> corplist = null;
        if (corpFavList != null && corpFavList.size() > 0) {
            corplist = corpFavList.get(getApplicationName(null));
        }
        return corplist;
    }

    // get the list of corpfav for a specific CfgAgentGroup
    public ArrayList<CorpFavEntry> getCorpFavList(CfgAgentGroup group) {
        // Uses the group annex list when the group sets the favorites option, or else the selected
        // application's list.
        LOGGER.debug("getCorpFavList for CfgAgentGroup enter with {}", group.getGroupInfo().getName());
        ArrayList<CorpFavEntry> corplist = null;
        if (group != null) {
            corplist = getCorpFavEntry(group.getGroupInfo().getUserProperties(), group);
        }
        if (corplist == null && corpFavList != null && corpFavList.size() > 0) {
            corplist = corpFavList.get(getApplicationName(group));
        }

        LOGGER.debug("getCorpFavList for CfgAgentGroup exit with {} entries", (corplist != null ? corplist.size() : 0));
        return corplist;
    }

    // get the list of corpfav by agengGroup name
    public Collection<CorpFavEntry> getCorpFavListbyAgentGroupName(String agentGroupName) {
        // The loop has no break, so when names repeat (ignoring case) the last matching group
        // wins; null when no group matches.
        ArrayList<CorpFavEntry> copList = null;
        for (CfgAgentGroup agentG : configServerCache.getAgentGroupList()) {
            if (agentG.getGroupInfo().getName().equalsIgnoreCase(agentGroupName)) {
                copList = getCorpFavList(agentG);
            }
        }
        return copList;
    }

    // get the list of corpfav by agentID
    public Collection<CorpFavEntry> getCorpFavListbyAgentID(String agentID) {
        // The loop has no break, so the last agent whose user name matches ignoring case decides
        // the result; null when no agent matches.
        ArrayList<CorpFavEntry> copList = null;
        for (GenesysAgent agent : configServerCache.getAgentCache().values()) {
            if (agent.getUsername().equalsIgnoreCase(agentID)) {
                copList = getCorpFavList(agent);
            }
        }
        return copList;
    }

    /**
     * Looks up the agent cache by exact user name, unlike most lookups here, which ignore case; an
     * unknown agent gives an empty list.
     */
    public Collection<CfgAgentGroup> getAgentGroupsByAgentID(String agentID) {
        GenesysAgent agent = configServerCache.getAgentCache().get(agentID);
        if(agent != null) {
            return getAgentGroupfromAgent(agent);
        }
        return new ArrayList<>();
    }

    /**
     * Converts the agent's config groups into generic AgentGroup objects that carry only the group
     * name.
     */
    public Collection<AgentGroup> getGenericAgentGroupsByAgentID(String agentID) {
        return getAgentGroupsByAgentID(agentID).stream()
                .map(group -> new AgentGroup(group.getGroupInfo().getName()))
                .collect(Collectors.toList());
    }

    /**
     * Requires a status agent group include list. It walks all cached groups in cache order and
     * returns the first one that GenesysAgentGroup.shouldSkip does not reject and whose name
     * equals one of the agent's groups. Otherwise it logs a warning and returns null.
     */
    public GenesysAgentGroup getConfGenesysAgentGroupByAgentID(String agentID) {
        Collection<CfgAgentGroup> allAgentGroupsForAgent = getAgentGroupsByAgentID(agentID);
        if(!ArrayUtils.isEmpty(genesysConfig.getStatusAgentGroupIncludeList())) {
            String[] agIncludeList = genesysConfig.getStatusAgentGroupIncludeList();
            for (CfgAgentGroup agentGroup : configServerCache.getAgentGroupList()) {
                GenesysAgentGroup genesysAgentGroup = new GenesysAgentGroup(agentGroup);
                if(!GenesysAgentGroup.shouldSkip(genesysAgentGroup.getName(), agIncludeList) &&
                        allAgentGroupsForAgent.stream().anyMatch(group -> group.getGroupInfo().getName().equals(genesysAgentGroup.getName()))) {
                    LOGGER.info("Found agent group {} for agentID: {}", genesysAgentGroup.getName(), agentID);
                    return genesysAgentGroup;
                }
            }
        } else {
            LOGGER.warn("Not found agent group for agentID: {} because field {} is not set", agentID, "genesys.status.agentgroup.include");
        }
        LOGGER.warn("Not found agent group for agentID: {}", agentID);
        return null;
    }

    // get the list of corpfav for a specific CfgPerson
    public ArrayList<CorpFavEntry> getCorpFavList(GenesysAgent person) {
        // Tries the agent annex first, then the agent groups in name order, where the first group
        // that sets the option wins, then the selected application's list.
        LOGGER.debug("getCorpFavList for CfgPerson enter with {}", person.getUsername());
        ArrayList<CorpFavEntry> corplist = null;
        if (person != null) {
            corplist = getCorpFavEntry(person.getUserProperties(), person);
            LOGGER.debug("get corp for agent {}", person.getUsername());
            if (corplist == null) { // not finding corpfav at agent level

                ArrayList<CfgAgentGroup> agentGroups = getAgentGroupfromAgent(person);
                if (agentGroups.size() > 0) {
                    agentGroups.sort(new Comparator<CfgAgentGroup>() {
                        @Override
                        public int compare(CfgAgentGroup agentg1, CfgAgentGroup agentg2) {
                            return agentg1.getGroupInfo().getName().compareTo(agentg2.getGroupInfo().getName());
                        }
                    });
                }
                for (CfgAgentGroup ag : agentGroups) {
                    ArrayList<CorpFavEntry> corplistForGroup = getCorpFavEntry(ag.getGroupInfo().getUserProperties(), person);
                    if (corplistForGroup != null) {
                        corplist = corplistForGroup;
                        break;
                    }
                }
            }
        }
        if (corplist == null && corpFavList != null && corpFavList.size() > 0) {

            corplist = corpFavList.get(getApplicationName(person));
        }
        LOGGER.debug("getCorpFavList for CfgPerson exit with {} entries", (corplist != null ? corplist.size() : 0));
        return corplist;
    }

    /**
     * Adds an entry for each option section that has both category and type, where type names a
     * CorpFavType constant. CustomContact entries take firstname, lastname, phonenumber and
     * emailaddress; other types need an id or are dropped. A display-name overrides the display
     * name, duplicates found by contains are skipped, and a failing section is logged without
     * stopping the others.
     */
    private void setCorpFavListFromOptions(KeyValueCollection options, ArrayList<CorpFavEntry> corpList) {
        try {
            if (options != null) {
                for (Object op : options) {
                    KeyValuePair kvp = (KeyValuePair) op;

                    try {
                        if (kvp.getTKVValue() != null) {
                            if (kvp.getTKVValue().containsKey("category") && kvp.getTKVValue().containsKey("type")) {

                                String type = kvp.getTKVValue().getString("type");
                                CorpFavEntry entry = null;
                                if (EnumUtils.isValidEnum(CorpFavType.class, type)) {
                                    if (CorpFavType.valueOf(type) == CorpFavType.CustomContact) {
                                        entry = new CorpFavEntry(kvp.getStringKey(), CorpFavType.CustomContact, kvp.getTKVValue().getString("category"),
                                                kvp.getTKVValue().getString("firstname"), kvp.getTKVValue().getString("lastname"),
                                                kvp.getTKVValue().getString("phonenumber"), kvp.getTKVValue().getString("emailaddress"));
                                    } else {
                                        String id = kvp.getTKVValue().getString("id");
                                        if (id != null) {
                                            entry = new CorpFavEntry(kvp.getStringKey(), CorpFavType.valueOf(type), id, kvp.getTKVValue().getString("category"));
                                        }
                                    }
                                }

                                String displayName = kvp.getTKVValue().getString("display-name");
                                if (!StringUtils.isEmpty(displayName)) {
                                    if (entry != null) {
                                        entry.setDisplayName(displayName);
                                    }
                                }


                                if (entry != null) {
                                    if (!corpList.contains(entry)) {
                                        corpList.add(entry);
                                    } else {
                                        LOGGER.info("duplicate entry in corpList, ignore  {} ", entry);
                                    }
                                }

                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("setCorpFavListFromOptions error reason ", e);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("setCorpFavListFromOptions error reason ", e);
        }
    }

    /**
     * Options are read before the annex, so when both define the same entry, the one from the
     * options is kept.
     */
    private void setCorpFavList(CfgApplication cfgAppObj) {
        ArrayList<CorpFavEntry> corpList = new ArrayList<CorpFavEntry>();
        try {
            setCorpFavListFromOptions(cfgAppObj.getOptions(), corpList);
            setCorpFavListFromOptions(cfgAppObj.getUserProperties(), corpList);
            if (corpList != null && corpList.size() > 0) {
                corpFavList.put(cfgAppObj.getName(), corpList);
            }
        } catch (Exception e) {
            LOGGER.error("setCfgActionCodes error ", e);
        }
    }

    /**
     * Collects interaction-workspace/intercommunication.voice.routing-points from the options,
     * then from the annex. Items are not trimmed, so "7001, 7002" stores 7001 and " 7002".
     */
    private void setRoutingPointList(CfgApplication cfgAppObj) {
        ArrayList<String> routingList = new ArrayList<String>();
        try {
            // A missing interaction-workspace section gives null, which
            // setRoutingPointListFromOptions skips; a null options or annex object throws and is
            // logged.
            setRoutingPointListFromOptions(cfgAppObj.getOptions().getList("interaction-workspace"), routingList);
            setRoutingPointListFromOptions(cfgAppObj.getUserProperties().getList("interaction-workspace"), routingList);

            if (routingList.size() > 0) {
                configServerCache.getRoutingPointList().put(cfgAppObj.getName(), routingList);
            }
        } catch (Exception e) {
            LOGGER.error("setCfgActionCodes error ", e);
        }
    }

    private void setRoutingPointListFromOptions(KeyValueCollection options, ArrayList<String> routingList) {
        try {

            if (options != null && !StringUtils.isEmpty(options.getString("intercommunication.voice.routing-points"))) {
                for (String rp : options.getString("intercommunication.voice.routing-points").split("[,;]")) {
                    routingList.add(rp);
                }
            }
        } catch (Exception e) {
            LOGGER.error("setRoutingPointListFromOptions error ", e);
        }
    }

    /**
     * Initialization is exactly one refresh, so it needs connect() to have run first.
     */
    public void initialize() throws ConfigException, InterruptedException, TccException {
        refresh();
    }

    /**
     * Looks up an enabled place by name and adds its DN mappings; a missing place or a failed
     * query is only logged.
     */
    public void refreshPlaceExtensionMapping(String placeId) {
        try {
            Collection<CfgPlace> places = getCfgPlaces(placeId);
            if (places == null || places.isEmpty()) {
                LOGGER.error("Place {} not found", placeId);
            } else {
                setPlacesDnMapping(places);
            }
        } catch (ConfigException | InterruptedException e) {
            LOGGER.error("Error while getting place for {}", placeId, e);
        }
    }

    /**
     * Adds one user on demand and returns false when the agent is absent, filtered out, or a query
     * fails. It finds the enabled agent on an allowed switch, checks its SIP switch and refreshes
     * the place named by the user's first extension number. Finally it adds the agent to the agent
     * cache, the directory list and the login mapping, and correlates its groups in mappingHolder.
     */
    public boolean checkIfUserBelongsToThisServerAndFixMapping(Ccm.User user) {
        Optional<CfgPerson> person;
        try {
            LOGGER.debug("Checking if {} belongs to this TCC", user.getUsername());

            Collection<CfgPerson> agents = getAgents(user.getUsername());
            if (agents.isEmpty()) {
                LOGGER.info("CfgPerson for {} not found.", user.getUsername());
                return false;
            }

            // Only the first person found is used when more than one switch returns a match.
            person = agents.stream().findFirst();

            Collection<String> allowedSipSwitchList = genesysConfig.getAgentSipSwitchList();
            GenesysAgent agent = new GenesysAgent(person.get(), genesysConfig.getAgentUserPropertiesCacheList());

            if (!whitelist.shouldIncludeAgent(agent, allowedSipSwitchList)) {
                LOGGER.warn("Ignoring agent: {} Reason: SIP Switch is not in allowed list: {}", agent.getUsername(), allowedSipSwitchList);
                return false;
            }

            // The first extension's number is used as the place name in the place query.
            refreshPlaceExtensionMapping(user.getExtensions(0).getNumber());

            LOGGER.debug("Adding Agent to cache: {}", agent);
            configServerCache.getAgentCache().put(person.get().getUserName(), agent);
            configServerCache.getCachedAgentsForDirectory().add(agent);

            if (agent.getAgentInfo() != null && agent.getAgentInfo().getLoginCodes() != null) {
                for (String agentlogin : agent.getAgentInfo().getLoginCodes()) {
                    LOGGER.debug("adding to agentIDPersonMapping agentlogin {}, wdeLogin {}", agentlogin, agent.getUsername());
                    configServerCache.getAgentIDPersonMapping().put(agentlogin, agent);
                }

            }

            // Group correlation runs after the agent is in the cache, because
            // getAgentGroupsByAgentID reads the cache.
            Collection<AgentGroup> agentGroups = getGenericAgentGroupsByAgentID(user.getUsername());
            mappingHolder.correlateAgentWithGroup(user.getUsername(), agentGroups);
        } catch (ConfigException | InterruptedException e) {
            LOGGER.error("Getting agents error", e);
            return false;
        }

        return true;
    }

    /**
     * Order matters here. Switches come first because the agent and DN queries filter on them, and
     * agents come before the login mapping. DNs are fetched once and reused for extensions, route
     * points, queues and the directory. Applications and business attributes are loaded before
     * callback services are built.
     */
    public void refresh() throws ConfigException, InterruptedException, TccException {
        LOGGER.debug("Starting Refresh Cycle: Querying ConfigServer for information");

        setSwitches();
        // Clears memoized group memberships so they are recomputed against the new group list.
        configServerCache.resetAgentAgentGroups();
        Collection<CfgPerson> agents = getAgents(null);
        LOGGER.info("Total agents retrieved from ConfigServer: {}", agents.size());
        populateAgentCache(agents);
        LOGGER.info("Total agents saved in Agent Cache: {}", configServerCache.getAgentCache().size());

        // Built from the freshly populated agent cache, so it must follow populateAgentCache.
        configServerCache.setAgentIDPersonMapping(setAgentIDPersonMapping(configServerCache.getAgentCache()));

        // Get agent Groups
        Collection<CfgAgentGroup> agentsGroups = getAgentGroup();
        LOGGER.info("Total Agent Groups retrieved from Config Server: {}", agentsGroups.size());
        setCfgAgentGroups(agentsGroups);

        // Get agent Skills
        configServerCache.setSkillList(getSkills());
        LOGGER.info("Total Agent Skills retrieved from Config Server: {}", configServerCache.getSkillList().size());

        // Get Agent Extensions
        Collection<CfgDN> DNs = getDNs();
        LOGGER.info("Total DNs retrieved from Config Server: {}", DNs.size());
        setAgentExtensions(DNs);

        // Get Route Points
        configServerCache.setRoutePoints(getRoutePoints(DNs));

        // Get Agent Queues
        populateAgentQueueCache(DNs);

        // Filter output directory for agentdesktop
        configServerCache.setDirectoryDns(whitelist.whitelistDirectoryDns(DNs));

        // Get ActionCodes
        configServerCache.setCfgActionCodes(getCfgActionCode());
        LOGGER.info("Total Action codes retrieved from Config Server: {}", configServerCache.getCfgActionCodes().size());

        // Get Places
        Collection<CfgPlace> places = getCfgPlaces(null);
        setPlacesDnMapping(places);
        LOGGER.info("Total Dn -> Place mappings found: {}", configServerCache.getDnPlaceMapping().size());
        LOGGER.info("Total Place -> Dn mappings found: {}", configServerCache.getPlaceDnMapping().size());

        // Get Application Options
        Collection<CfgApplication> applications = getCfgApplications();
        // Rebuilds the desktop applications, favorites, routing points and callback sections that
        // the favorite and option lookups read.
        setApplicationList(applications);

        Collection<CfgEnumerator> businessAttributes = getBusinessAttributes();
        Collection<CfgEnumeratorValue> businessAttributesValues = getBusinessAttributesValues();
        setBusinessAttributesList(businessAttributes, businessAttributesValues);
        // callbackConfigServices is non-null here because setApplicationList always replaces it.
        if (callbackConfigServices.size() > 0) {
            setCallBackServices();
        }

        // Campaigns are reloaded only if getCampaignList has loaded them before.
        if (campaignList != null) {
            setCfgCampaignList(getCampaigns());
        }
        Collection<CfgPlaceGroup> placeGroups = getPlaceGroup();
        setPlaceGroupList(placeGroups);

        // Subscriptions come last, after the caches are filled; they are repeated on every
        // refresh, and a failed subscription is only logged.
        subscribeToEvents(CfgObjectType.CFGDN);
        subscribeToEvents(CfgObjectType.CFGPerson);
        subscribeToEvents(CfgObjectType.CFGPlace);
        subscribeToEvents(CfgObjectType.CFGAgentGroup);
        subscribeToEvents(CfgObjectType.CFGActionCode);
        subscribeToEvents(CfgObjectType.CFGSkill);
    }

    private void subscribeToEvents(CfgObjectType objectType) {
        NotificationQuery notificationQuery = new NotificationQuery();
        notificationQuery.setObjectType(objectType);
        try {
            service.subscribe(notificationQuery);
        } catch (ConfigException e) {
            LOGGER.error("Config server subscribe error: {} for query: {}", e, notificationQuery);
        }
    }

    public String getAgentCacheSizeDescription() {
        return StatusUtil.getCollectionSizeDescription(configServerCache.getAgentCache());
    }

    public String getAgentExtensionsSizeDescription() {
        return StatusUtil.getCollectionSizeDescription(configServerCache.getAgentExtensions());
    }

    public String getPlaceMappingSizeDescription() {
        return StatusUtil.getCollectionSizeDescription(configServerCache.getPlaceDnMapping());
    }

    public Collection<CfgDN> getDirectoryDns() {
        return configServerCache.getDirectoryDns();
    }

    /**
     * Applies whitelistQueues, then keeps the DNs whose switch passes shouldIncludeRoutePoint
     * against the route point switch include list; the queue list is replaced on each call.
     */
    private void populateAgentQueueCache(Collection<CfgDN> dns) {
        LOGGER.info("Total DNs found when setting Agent Queue: {}", dns.size());
        dns = whitelist.whitelistQueues(dns);
        Collection<String> allowedSipSwitchList = genesysConfig.getRouingPointSwitchIncludeList();
        configServerCache.setQueues(new ArrayList<>());
        for (CfgDN dn : dns) {
            GenesysRoutingPoint rp = new GenesysRoutingPoint(dn);
            if (whitelist.shouldIncludeRoutePoint(rp, allowedSipSwitchList)) {
                LOGGER.debug("Adding Routepoint to Agent Queue cache: {}", rp);
                configServerCache.getQueues().add(rp);
            }
        }

        LOGGER.info("Total Agent Queues: {}", configServerCache.getQueues().size());
    }

    public Collection<GenesysRoutingPoint> getQueues() {
        return configServerCache.getQueues();
    }

    /**
     * Adds mappings without clearing old ones: DN to lowercase place name, lowercase place name to
     * DN, and lowercase name to original name. A place with several DNs keeps only its last DN in
     * the place-to-DN map. For example, place Desk_A with DN 5001 maps 5001 to desk_a and desk_a
     * to 5001.
     */
    private void setPlacesDnMapping(Collection<CfgPlace> places) {
        for (CfgPlace place : places) {
            Collection<CfgDN> dns = place.getDNs();
            if (dns != null) {
                String placeName = place.getName();
                for (CfgDN dn : dns) {
                    String dnNumber = dn.getNumber();
                    configServerCache.getDnPlaceMapping().put(dnNumber, placeName.toLowerCase());
                    configServerCache.getPlaceDnMapping().put(placeName.toLowerCase(), dnNumber);
                    configServerCache.getPlaceCaseMapping().put(placeName.toLowerCase(), placeName);
                }
            }
        }
    }

    /**
     * Expects the lowercase key produced by setPlacesDnMapping; returns null when the place is
     * unknown.
     */
    public String getCaseSensitivePlaceName(String placeLowerCase) {
        return configServerCache.getPlaceCaseMapping().get(placeLowerCase);
    }

    /**
     * Maps every login code of each agent to that agent. Agents without login codes are skipped,
     * and a code shared by two agents keeps whichever agent is iterated last.
     */
    private HashMap<String, GenesysAgent> setAgentIDPersonMapping(HashMap<String, GenesysAgent> agents) {
        HashMap<String, GenesysAgent> tempAgentCache = new HashMap<>();

        LOGGER.debug("Creating Agent Login to Person mapping. Total Agents: {}", agents.size());

        for (GenesysAgent person : agents.values()) {
            if (person.getAgentInfo() != null && person.getAgentInfo().getLoginCodes() != null) {
                for (String agentlogin : person.getAgentInfo().getLoginCodes()) {
                    LOGGER.debug("adding to agentIDPersonMapping agentlogin {}, wdeLogin {}", agentlogin, person.getUsername());
                    tempAgentCache.put(agentlogin, person);
                }
            } else {
                LOGGER.info("Skipping agent: {} Reason: No Login Code found", person);
            }
        }
        return tempAgentCache;
    }

    public boolean isSkill(String transferDest) {

        for (CfgSkill skill : configServerCache.getSkillList()) {
            if (skill.getName().equalsIgnoreCase(transferDest))
                return true;
        }
        return false;

    }

    public boolean isAgent(String transferDest) {

        for (GenesysAgent agent : configServerCache.getAgentCache().values()) {
            if (agent.getUsername().equalsIgnoreCase(transferDest))
                return true;
        }
        return false;

    }

    public boolean isAgentGroup(String transferDest) {

        for (CfgAgentGroup agentgroup : configServerCache.getAgentGroupList()) {
            if (agentgroup.getGroupInfo().getName().equalsIgnoreCase(transferDest))
                return true;
        }
        return false;

    }

    /**
     * Compares against the routing point DN numbers from the last refresh, ignoring case.
     */
    public boolean isRoutePoint(String transferDest) {
        boolean isRoutePoint = false;

        for (CfgDN routePoint : configServerCache.getRoutePoints()) {
            if (routePoint.getNumber().equalsIgnoreCase(transferDest)) {
                isRoutePoint = true;
                break;
            }
        }

        LOGGER.info("isRoutePoint {} exit with {}", transferDest, isRoutePoint);

        return isRoutePoint;
    }

    /**
     * Checks in a fixed order, so the first category that matches wins; a name that is both an
     * agent user name and a skill name gives AGENT. Route points are compared by DN number, and
     * the other categories by name, all ignoring case.
     */
    public TransferType getTransferType(String transferDest) {
        LOGGER.debug("getTransferType {}", transferDest);
        TransferType transferType = TransferType.OTHER;
        if (isAgent(transferDest))
            transferType = TransferType.AGENT;
        else if (isSkill(transferDest))
            transferType = TransferType.SKILL;
        else if (isAgentGroup(transferDest))
            transferType = TransferType.AGENTGROUP;
        else if (isRoutePoint(transferDest))
            transferType = TransferType.ROUTEPOINT;
        else
            transferType = TransferType.OTHER;

        LOGGER.debug("getTransferType returnning {}", transferType);
        return transferType;

    }

    /**
     * Initializing Standby
     **/
    private void initializeStandby(Endpoint endpoint, PropertyConfiguration propertyConfiguration) {
        LOGGER.info("configserver start initializeStandby");
        // A backup endpoint is added only when the standby host is non-empty and the port is set;
        // both endpoints drive the same cServer protocol object.
        if (warmStandyHost != null && !warmStandyHost.isEmpty() && warmStandbyPort != null) {
            Endpoint backupEndpoint = new Endpoint(warmStandyHost, warmStandbyPort, propertyConfiguration);
            LOGGER.debug("initializeStandby endpoint: {} backupEndpoint: {} serverBackupDelay: {} serverReconnectionRandomDelayRange: {} serverRetryDelay: {} serverTimeout: {}",
                    endpoint, backupEndpoint, serverBackupDelay, serverReconnectionRandomDelayRange, serverRetryDelay, serverTimeout);
            ws = new WarmStandby(cServer, endpoint, backupEndpoint);
            LOGGER.info("connect with primary and standby");
        } else {
            LOGGER.debug("initializeStandby endpoint: {} serverBackupDelay: {} serverReconnectionRandomDelayRange: {} serverRetryDelay: {} serverTimeout: {}",
                    endpoint, serverBackupDelay, serverReconnectionRandomDelayRange, serverRetryDelay, serverTimeout);
            ws = new WarmStandby(cServer, endpoint);
            LOGGER.info("connect with primary only");
        }

        // Failures while opening are logged and not rethrown, so connect() returns normally even
        // when the server cannot be reached; getWSStatus and getConfigServerStatus show the
        // outcome.
        try {
            ws.setHandler(new WarmStandByMessageHandler());
            ws.autoRestore(true);
            ws.getConfig()
                    .setBackupDelay(serverBackupDelay)
                    .setReconnectionRandomDelayRange(serverReconnectionRandomDelayRange)
                    .setRetryDelay(serverRetryDelay)
                    .setTimeout(serverTimeout);
            ws.open();

        } catch (Exception e) {
            LOGGER.error("error initializeStandby reason", e);
        }
        LOGGER.info("configserver initializeStandby exit");
    }

    /**
     * Returns all enabled places from the server; nothing here filters for extensions.
     */
    public Collection<CfgPlace> getExtensions() throws ConfigException, InterruptedException {
        CfgPlaceQuery query = new CfgPlaceQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgPlace.class, query);
    }

    /**
     * Get all agents
     */
    private Collection<CfgPerson> getAgents(String username) throws ConfigException, InterruptedException {
        Collection<CfgPerson> allAgents = new ArrayList<>();

        LOGGER.debug("Retrieving agents from Config Server");

        // Queries once per allowed switch, so an empty allowed list yields no agents; a non-null
        // username narrows every query to that one user.
        for(CfgSwitch allowedSwitch : whitelist.getAllAllowedSwitches()) {
            Collection<CfgPerson> agents = getAgents(allowedSwitch.getDBID(), username);
            if(agents != null && !agents.isEmpty()) {
                LOGGER.info("Found {} agents for switch {}", agents.size(), allowedSwitch.getName());
                allAgents.addAll(agents);
            } else {
                LOGGER.warn("Not found any agents for switch {}", allowedSwitch.getName());
            }
        }

        return allAgents;
    }

    /**
     * Drops persons whose employee ID or user name ends with _DEL, with null treated as not ending
     * with it; a null server response becomes an empty list.
     */
    private Collection<CfgPerson> getAgents(int switchId, String username) throws ConfigException, InterruptedException {
        LOGGER.debug("Retrieving agents from Config Server for switch id: {}", switchId);

        CfgPersonQuery query = new CfgPersonQuery();
        query.setIsAgent(0);
        query.setSwitchDbid(switchId);
        query.setState(CfgObjectState.CFGEnabled);
        if (username != null) {
            query.setUserName(username);
        }

        final Collection<CfgPerson> agents = service.retrieveMultipleObjects(CfgPerson.class, query);
        if (agents == null) {
            LOGGER.warn("No response for query: {}", query);
            return Collections.emptyList();
        }

        return agents.stream()
                .filter(agent -> !MoreObjects.firstNonNull(agent.getEmployeeID(), "").endsWith("_DEL") &&
                        !MoreObjects.firstNonNull(agent.getUserName(), "").endsWith("_DEL"))
                .collect(Collectors.toList());
    }

    /**
     * Unlike getAgents, this does not filter by switch or by the _DEL suffix, and it returns null
     * when the server gives no response.
     */
    public Collection<CfgPerson> getAgentUsingUserName(String userName) throws ConfigException, InterruptedException {
        LOGGER.debug("getAgentUsingUserName enter with {}", userName);
        CfgPersonQuery query = new CfgPersonQuery();
        query.setIsAgent(0);
        query.setUserName(userName);
        query.setState(CfgObjectState.CFGEnabled);
        final Collection<CfgPerson> agents = service.retrieveMultipleObjects(CfgPerson.class, query);

        if (agents != null) {
            LOGGER.info("getAgentUsingUserName with username {} found  {} agents", userName, agents.size());
        } else {
            LOGGER.warn("getAgentUsingUserName no agent found for {}", userName);
        }

        return agents;
    }

    public Collection<GenesysAgent> getCachedAgents() {
        return configServerCache.getAgentCache().values();
    }

    public GenesysAgent getAgentByUsername(String username) {
        return configServerCache.getAgentCache().get(username);
    }

    public Collection<GenesysAgent> getAgentsForAgentDirectory() {
        return configServerCache.getCachedAgentsForDirectory();
    }

    /**
     * Get Agent Groups
     */
    public Collection<CfgAgentGroup> getAgentGroup() throws ConfigException, InterruptedException {
        CfgAgentGroupQuery query = new CfgAgentGroupQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgAgentGroup.class, query);
    }

    public Collection<CfgPlaceGroup> getPlaceGroup() throws ConfigException, InterruptedException {
        CfgPlaceGroupQuery query = new CfgPlaceGroupQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgPlaceGroup.class, query);
    }

    /**
     * Get Agent Skills
     */
    public Collection<CfgSkill> getSkills() throws ConfigException, InterruptedException {
        Collection<CfgSkill> skills = new ArrayList<>();

        CfgSkillQuery query = new CfgSkillQuery();
        query.setState(CfgObjectState.CFGEnabled);
        Collection<CfgSkill> tempSkills = service.retrieveMultipleObjects(CfgSkill.class, query);
        if (tempSkills != null) {
            skills.addAll(tempSkills);
        }

        return skills;
    }

    /**
     * Get dns
     */
    public Collection<CfgDN> getDNs() throws ConfigException, InterruptedException, TccException {
        // Uses an XPath query so the switch filter is applied on the server. A null response
        // aborts initialization with INITIALIZATION_FAILED, and DNs whose number or name ends with
        // _DEL are dropped.
        String xPath = getXPath(CfgDN.class.getSimpleName());
        CfgXPathBasedQuery<CfgDN> query = new CfgXPathBasedQuery<>(CfgObjectType.CFGDN.asInteger(), xPath);

        final Collection<CfgDN> dns = service.retrieveMultipleObjects(CfgDN.class, query);
        if (dns == null) {
            LOGGER.error("DNs not found - No response for query: {}", query);
            throw new TccException("No DNs were found", TccException.ErrorCode.INITIALIZATION_FAILED);
        }

        return dns.stream()
                .filter(dn -> !MoreObjects.firstNonNull(dn.getNumber(), "").endsWith("_DEL") &&
                        !MoreObjects.firstNonNull(dn.getName(), "").endsWith("_DEL"))
                .collect(Collectors.toList());
    }

    private String getXPath(String typeName) {
        StringBuilder xpathBuilder = new StringBuilder(typeName).append("[");
        if (!whitelist.getAllAllowedSwitches().isEmpty()) {
            xpathBuilder.append("(");
            xpathBuilder.append(whitelist.getAllAllowedSwitches()
                    .stream()
                    .map(allowedSwitch -> "@ownerDBID=" + allowedSwitch.getDBID())
                    .collect(Collectors.joining(" or ")));
            xpathBuilder.append(") and ");
        }

        xpathBuilder.append("@state=").append(CfgObjectState.CFGEnabled.ordinal());
        xpathBuilder.append("]");

        return xpathBuilder.toString();
    }

    public ArrayList<CfgActionCode> getCfgActionCode() throws ConfigException, InterruptedException {
        ArrayList<CfgActionCode> tempActionCodes = new ArrayList<CfgActionCode>();
        CfgActionCodeQuery query = new CfgActionCodeQuery();
        query.setState(CfgObjectState.CFGEnabled);
        Collection<CfgActionCode> actCodes = service.retrieveMultipleObjects(CfgActionCode.class, query);
        if (actCodes != null) {
            tempActionCodes.addAll(actCodes);
        }

        return tempActionCodes;
    }

    public Collection<CfgEnumerator> getBusinessAttributes() throws ConfigException, InterruptedException {
        CfgEnumeratorQuery query = new CfgEnumeratorQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgEnumerator.class, query);
    }

    public Collection<CfgEnumeratorValue> getBusinessAttributesValues() throws ConfigException, InterruptedException {
        CfgEnumeratorValueQuery query = new CfgEnumeratorValueQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgEnumeratorValue.class, query);
    }

    public Collection<CfgCampaign> getCampaigns() throws ConfigException, InterruptedException {
        CfgCampaignQuery query = new CfgCampaignQuery();
        query.setState(CfgObjectState.CFGEnabled);
        return service.retrieveMultipleObjects(CfgCampaign.class, query);
    }

    /**
     * Matches the user name exactly, with case. Returns the number of the agent's place, or null
     * when the agent is unknown or the place is empty.
     */
    public String getDnByUserName(String userName) {
        Optional<GenesysAgent> person = configServerCache.getAgentCache().values()
                .stream()
                .filter(agent -> agent.getUsername().equals(userName)).findFirst();

        if (!person.isPresent()) {
            return null;
        }

        GenesysPlace place = person.get().getAgentInfo().getPlace();
        if (place.isEmpty()) {
            return null;
        }

        return place.getNumber();
    }

    /**
     * Queries the server directly instead of the cache and builds a user from the given name plus
     * every DN of the matching person's place. With several matches the first is used. No match,
     * or any exception such as a person without agent info or place, returns null.
     */
    public Ccm.User getAgentDetails(String username) throws ConfigException, InterruptedException {
        LOGGER.info("Fetching agent info: [{}]", username);

        try {
            CfgPersonQuery query = new CfgPersonQuery();
            query.setUserName(username);
            query.setState(CfgObjectState.CFGEnabled);

            Collection<CfgPerson> persons = service.retrieveMultipleObjects(CfgPerson.class, query);
            if (persons == null || persons.isEmpty()) {
                LOGGER.error("Failed to find agent for agent: {}", username);
            } else {
                if (persons.size() > 1) {
                    LOGGER.warn("Retrieved multiple agents for the username: {}", username);
                }
                CfgPerson person = persons.iterator().next();

                Ccm.User.Builder agentBuilder = Ccm.User.newBuilder();

                CfgPlace cfgPlace = person.getAgentInfo().getPlace();
                Collection<CfgDN> dns = cfgPlace.getDNs();

                Ccm.Place.Builder placeBuilder = Ccm.Place.newBuilder();

                for (CfgDN dn : dns) {
                    placeBuilder.addDn(dn.getNumber());
                }

                agentBuilder.setUsername(username);
                agentBuilder.setPlace(placeBuilder);

                return agentBuilder.build();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to retrieve details for agent: {}", username, e);
        }

        return null;
    }

    public void setAgentList(HashMap<String, GenesysAgent> agentList) {
        configServerCache.setAgentCache(agentList);
    }

    public Collection<GenesysAgent> getAgentList() {
        return configServerCache.getAgentCache().values();
    }

    public Collection<CfgAgentGroup> getAgentGroupList() {
        return configServerCache.getAgentGroupList();
    }

    /**
     * True when the DN, ignoring case, belongs to any place in the place group with this DBID; any
     * exception gives false.
     */
    public boolean isInPlaceGroup(String dn, int dbid) {
        LOGGER.debug("isInPlaceGroup enter with dn {} dbid {} ", dn, dbid);
        try {
            if (configServerCache.getPlaceGroupList() != null) {
                for (CfgPlaceGroup placeGroup : configServerCache.getPlaceGroupList()) {
                    if (placeGroup.getDBID() != dbid)
                        continue;
                    for (CfgPlace place : placeGroup.getPlaces()) {
                        if (place.getDNs() != null) {
                            for (CfgDN cfgDn : place.getDNs()) {
                                if (cfgDn.getNumber().equalsIgnoreCase(dn)) {
                                    LOGGER.debug("isInPlaceGroup exit with true");
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("error checking isInPlaceGroup for dn {}, dbid {}", dn, dbid, e);
        }

        LOGGER.debug("isInPlaceGroup exit with false");
        return false;
    }

    /**
     * True when the agent DBID appears in the agent DBID list of the cached group with this DBID;
     * any exception gives false.
     */
    public boolean isInAgentGroup(int agentDBID, int dbid) {
        LOGGER.debug("isInAgentGroup enter with dn {} dbid {} ", agentDBID, dbid);
        try {
            if (configServerCache.getAgentGroupList() != null) {
                for (CfgAgentGroup group : configServerCache.getAgentGroupList()) {
                    if (group.getDBID() != dbid)
                        continue;
                    LOGGER.debug("group {} ", group);
                    for (Integer agentID : group.getAgentDBIDs()) {
                        if (agentDBID == agentID) {
                            LOGGER.debug("isInAgentGroup exit with true");
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("error checking isInAgentGroup for agentDBID {}, dbid {}", agentDBID, dbid, e);
        }

        LOGGER.debug("isInAgentGroup exit with false");
        return false;
    }

    public Collection<CfgSkill> getSkillList() {
        return configServerCache.getSkillList();
    }

    public void setSkillList(Collection<CfgSkill> skillList) {
        configServerCache.setSkillList(skillList);
    }

    public Collection<CfgDN> getRoutePoints() {
        return configServerCache.getRoutePoints();
    }

    public void setRoutePoints(Collection<CfgDN> routePoints) {
        configServerCache.setRoutePoints(routePoints);
    }

    public Collection<GenesysExtension> getAgentExtensions() {
        return configServerCache.getAgentExtensions();
    }

    public ArrayList<CfgActionCode> getCfgActionCodes() {
        return configServerCache.getCfgActionCodes();
    }

    /**
     * Returns the first cached action code whose name matches ignoring case, or null.
     */
    public CfgActionCode getActionCodeFromName(String name) {
        LOGGER.debug("getActionCodeFromName{}", name);
        CfgActionCode actionCode = null;
        for (CfgActionCode i : configServerCache.getCfgActionCodes()) {
            if (i.getName().equalsIgnoreCase(name)) {
                actionCode = i;
                break;
            }
        }

        LOGGER.debug("getActionCodeFromName return{}", actionCode);

        return actionCode;
    }

    /**
     * Matches by code or by name, ignoring case, and also requires the exact type. Empty input
     * returns an empty string, and null is returned when no action code of that type matches.
     */
    public String getActionCodeNameFromCode(String code, CfgActionCodeType type) {
        LOGGER.debug("getActionCodeNameFromCode{}", code);
        if (StringUtils.isEmpty(code)) {
            LOGGER.error("Failed to find actioncode. Reason: reasoncode was empty");
            return "";
        }

        String actionName = null;
        CfgActionCode actionCode = null;
        for (CfgActionCode i : configServerCache.getCfgActionCodes()) {
            if (i.getCode().equalsIgnoreCase(code) || i.getName().equalsIgnoreCase(code)) {
                if (i.getType() == type) {
                    actionCode = i;
                    break;
                }
            }
        }
        if (actionCode != null) {
            actionName = actionCode.getName();
        }
        LOGGER.debug("getActionCodeNameFromCode return{}", actionName);

        return actionName;
    }

    public void setCfgActionCodes(ArrayList<CfgActionCode> cfgActionCodes) {
        configServerCache.setCfgActionCodes(cfgActionCodes);
    }

    /**
     * The key is a login code, not a user name.
     */
    public GenesysAgent getAgentInfo(String person) {
        return configServerCache.getAgentIDPersonMapping().get(person);
    }

    /**
     * Takes effect only at the next connect(), which copies the password into the protocol.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getServerBackupDelay() {
        return serverBackupDelay;
    }

    public void setServerBackupDelay(Integer serverBackupDelay) {
        this.serverBackupDelay = serverBackupDelay;
    }

    public Integer getServerReconnectionRandomDelayRange() {
        return serverReconnectionRandomDelayRange;
    }

    public void setServerReconnectionRandomDelayRange(Integer serverReconnectionRandomDelayRange) {
        this.serverReconnectionRandomDelayRange = serverReconnectionRandomDelayRange;
    }

    public Integer getServerRetryDelay() {
        return serverRetryDelay;
    }

    public void setServerRetryDelay(Integer serverRetryDelay) {
        this.serverRetryDelay = serverRetryDelay;
    }

    public Integer getServerTimeout() {
        return serverTimeout;
    }

    public void setServerTimeout(Integer serverTimeout) {
        this.serverTimeout = serverTimeout;
    }

    /**
     * Sends an authenticate request with the given credentials on the existing channel. Only an
     * EventAuthenticated reply counts as success; any other reply or an exception returns false.
     */
    public boolean verifyPassword(String userID, String password) {
        LOGGER.debug("verifyPassword enter with {} ", userID);
        boolean verified = false;
        RequestAuthenticate request = RequestAuthenticate.create();
        request.setUserName(userID);
        request.setUserPassword(password);
        try {
            Message response = cServer.request(request);
            if (response instanceof EventAuthenticated) {
                verified = true;
            } else {
                verified = false;
            }
            LOGGER.debug("verifyPassword response received {}", response);
        } catch (Exception e) {
            LOGGER.error("Error while verifyPassword for user: {}", userID, e);
        }

        LOGGER.debug("verifyPassword exit with verify status {} ", verified);
        return verified;
    }

    /**
     * Finds the login code whose agent ID equals agentID ignoring case. The ID comes from
     * GenesysConfig.getAgentIDType: 1 user name, 2 employee ID, 3 external ID, anything else user
     * name. If nothing matches, it queries the server by user name and adds every login code of
     * the found persons to the login mapping and the agent cache. It returns the last code added,
     * or empty text when still unresolved.
     */
    public String getLoginID(String agentID) {
        LOGGER.info("getLoginID enter with {} ", agentID);
        String t_agentID = "";
        String loginID = "";
        for (String lid : configServerCache.getAgentIDPersonMapping().keySet()) {
            if (GenesysConfig.getAgentIDType().equals("1")) {
                t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getUsername();
            } else if (GenesysConfig.getAgentIDType().equals("2")) {
                t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getEmployeeID();
            } else if (GenesysConfig.getAgentIDType().equals("3")) {
                t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getExternalID();
            } else {
                LOGGER.error("unknown agentIDType setting {} default to username", GenesysConfig.getAgentIDType());
                t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getUsername();
            }

            if (t_agentID != null && t_agentID.equalsIgnoreCase(agentID)) {
                loginID = lid;
                break;
            }
        }

        if (StringUtils.isEmpty(loginID)) {
            LOGGER.warn("getLoginID for {} is null, trying to fetch from config directly", agentID);
            try {
                Collection<CfgPerson> agents = getAgentUsingUserName(agentID);
                if (agents == null) {
                    LOGGER.error("Not able to find a match agent record with username {}", agentID);
                } else {
                    if (configServerCache.getAgentIDPersonMapping() == null) {
                        configServerCache.setAgentIDPersonMapping(new HashMap<>());
                    }
                    // For example, a person with login codes 4001 and 4002 adds both mappings, and
                    // 4002 is returned.
                    for (CfgPerson person : agents) {
                        if (person.getAgentInfo() != null && person.getAgentInfo().getAgentLogins() != null && person.getAgentInfo().getAgentLogins().size() > 0) {
                            for (CfgAgentLoginInfo agentlogin : person.getAgentInfo().getAgentLogins()) {
                                loginID = agentlogin.getAgentLogin().getLoginCode();
                                LOGGER.info("adding to agentIDPersonMapping loginID {}, username {}", loginID, person.getUserName());
                                GenesysAgent agent = new GenesysAgent(person, genesysConfig.getAgentUserPropertiesCacheList());
                                configServerCache.getAgentIDPersonMapping().put(loginID, agent);
                                LOGGER.info("adding to agentCache {}", person.getUserName());
                                // Agents added on this path skip the SIP switch check that
                                // populateAgentCache applies.
                                configServerCache.getAgentCache().put(person.getUserName(), agent);
                            }
                        } else {
                            LOGGER.warn("no agentlogins assigned for username {}", person.getUserName());
                        }
                    }
                }

            } catch (Exception e) {
                LOGGER.error("Failed to retrieve agentinfo for username {}", agentID, e);
            }
        }
        LOGGER.info("getLoginID {} returning {}", agentID, loginID);
        return loginID;
    }

    public GenesysAgent getAgentByAgentLoginId(String loginId) {
        return configServerCache.getAgentIDPersonMapping().get(loginId);
    }

    /**
     * Reverse of getLoginID: finds the login code ignoring case and returns its agent's ID in the
     * configured ID type; null when the code is unknown or the selected ID is null.
     */
    public String getAgentId(String loginId) {
        LOGGER.debug("getAgentId enter with {} ", loginId);
        String t_agentID = "";
        for (String lid : configServerCache.getAgentIDPersonMapping().keySet()) {
            switch (GenesysConfig.getAgentIDType()) {
                case "1":
                    t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getUsername();
                    break;
                case "2":
                    t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getEmployeeID();
                    break;
                case "3":
                    t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getExternalID();
                    break;
                default:
                    LOGGER.error("unknown agentIDType setting {} default to username", GenesysConfig.getAgentIDType());
                    t_agentID = configServerCache.getAgentIDPersonMapping().get(lid).getUsername();
                    break;
            }
            if (t_agentID != null && lid.equalsIgnoreCase(loginId)) {
                LOGGER.debug("getAgentId {} returning {}", loginId, t_agentID);
                return t_agentID;
            }
        }

        return null;
    }

    /**
     * Delegates to the agent info's password for that login code; null for an unknown code.
     */
    public String getPassword(String loginID) {
        if (configServerCache.getAgentIDPersonMapping().containsKey(loginID)) {
            return configServerCache.getAgentIDPersonMapping().get(loginID).getAgentInfo().getPassword(loginID);
        } else {
            return null;
        }
    }

    /**
     * Returns the DN unchanged when no place is mapped to it.
     */
    public String getPlaceIdByDn(String dn) {
        String place = configServerCache.getDnPlaceMapping().get(dn);
        if (place == null) return dn;
        return place;
    }

    public boolean isPlaceInCache(String placeId) {
        return configServerCache.getPlaceDnMapping().containsKey(placeId);
    }

    /**
     * placeId must be lowercase to match the keys from setPlacesDnMapping; an unknown place id is
     * returned unchanged.
     */
    public String getDnByPlaceId(String placeId) {
        String dn = configServerCache.getPlaceDnMapping().get(placeId);
        if (dn == null) return placeId;
        return dn;
    }

    /**
     * Closes through WarmStandby; only an interruption is reported as false.
     */
    public boolean closeChannel() {
        LOGGER.info("ConfigServer Channel request to close");
        try {
            ws.close();
        } catch (InterruptedException e) {
            LOGGER.error("ConfigServer warmstandby failed to close, reason: ", e);
            return false;
        }
        LOGGER.info("ConfigServer Channel closed");
        return true;
    }

    /**
     * A null name returns all enabled places; a non-null name restricts the query to that place.
     */
    private Collection<CfgPlace> getCfgPlaces(String placeName) throws ConfigException, InterruptedException {
        CfgPlaceQuery placesQuery = new CfgPlaceQuery();
        placesQuery.setState(CfgObjectState.CFGEnabled);
        if (placeName != null) {
            placesQuery.setName(placeName);
        }
        return service.retrieveMultipleObjects(CfgPlace.class, placesQuery);
    }

    private Collection<CfgApplication> getCfgApplications() throws ConfigException, InterruptedException {
        CfgApplicationQuery applicationsQuery = new CfgApplicationQuery();
        applicationsQuery.setState(CfgObjectState.CFGEnabled);

        return service.retrieveMultipleObjects(CfgApplication.class, applicationsQuery);
    }

    /**
     * Membership test against hunt group DN numbers collected by setAgentExtensions, matched
     * exactly.
     */
    public boolean isHuntCall(String dn) {
        LOGGER.info("isHuntCall enter with dn {}", dn);
        boolean isHunt = configServerCache.getHuntgroupList().contains(dn);
        LOGGER.info("isHuntCall exit with dn {}", isHunt);
        return isHunt;
    }

    /**
     * sipID is looked up as a login code in the login mapping; when that gives no agent or no
     * routing point, defaultRP is returned.
     */
    public String getRoutPoint(String sipID, String defaultRP) {
        LOGGER.debug("getRoutPoint enter with id {} defaultRP {}", sipID, defaultRP);
        String rp;
        GenesysAgent person = this.getAgentInfo(sipID);
        rp = getRoutePointByAgent(person);
        if (StringUtils.isEmpty(rp)) {
            LOGGER.error("not able to find setting for rp, using default {}", defaultRP);
            rp = defaultRP;
        }
        LOGGER.debug("getRoutPoint exit with {}", rp);
        return rp;
    }

    /**
     * Resolves an agent's routing point. It uses the cached value first, then the first item of
     * intercommunication.voice.routing-points at the top level of the agent annex. Next come agent
     * groups in name order, then the first routing point of the selected desktop application. For
     * example, an annex value "7001;7002" gives 7001.
     */
    public String getRoutePointByAgent(GenesysAgent person) {
        LOGGER.debug("getRoutePointByAgent for CfgPerson enter with {}", person != null ? person.getUsername() : null);
        String rp = "";
        if (person != null) {
            if (!StringUtils.isEmpty(configServerCache.getAgentIDRoutingPointMapping().get(person.getUsername()))) {
                rp = configServerCache.getAgentIDRoutingPointMapping().get(person.getUsername());
                LOGGER.debug("using previously retrieved rp {}", rp);
            } else if (person.getUserProperties() != null && !StringUtils.isEmpty(person.getUserProperties().getString("intercommunication.voice.routing-points"))) {
                rp = person.getUserProperties().getString("intercommunication.voice.routing-points").split("[,;]")[0];
                LOGGER.debug("using agent level routing-point {}", rp);
            } else {
                ArrayList<CfgAgentGroup> agentGroups = getAgentGroupfromAgent(person);
                if (agentGroups != null && agentGroups.size() > 0) {
                    agentGroups.sort(new Comparator<CfgAgentGroup>() {
                        @Override
                        public int compare(CfgAgentGroup agentg1, CfgAgentGroup agentg2) {
                            return agentg1.getGroupInfo().getName().compareTo(agentg2.getGroupInfo().getName());
                        }
                    });
                }
                for (CfgAgentGroup ag : agentGroups) {

                    if (ag.getGroupInfo().getUserProperties() != null && !StringUtils.isEmpty(ag.getGroupInfo().getUserProperties().getString("intercommunication.voice.routing-points"))) {
                        rp = ag.getGroupInfo().getUserProperties().getString("intercommunication.voice.routing-points").split("[,;]")[0];
                        LOGGER.debug("using agentgroup level routing-point {}", rp);
                        break;
                    }
                }
            }
        }


        if (StringUtils.isEmpty(rp) && configServerCache.getRoutingPointList().get(getApplicationName(null)) != null) {
            if (configServerCache.getRoutingPointList().get(getApplicationName(null)).size() > 0) {
                rp = configServerCache.getRoutingPointList().get(getApplicationName(null)).get(0);
                LOGGER.debug("using app level routing-point {}", rp);
            }
        }

        if (person != null) {
            // The result is cached even when empty, but an empty cached value is recomputed on the
            // next call because the first check skips it.
            configServerCache.getAgentIDRoutingPointMapping().put(person.getUsername(), rp);
        }
        LOGGER.debug("getRoutePointByAgent for CfgPerson exit with {}", rp);
        return rp;
    }

    /**
     * Loads campaigns lazily on the first call; if that load fails it is logged and null is
     * returned until a later call succeeds.
     */
    public ArrayList<CfgCampaign> getCampaignList() {
        if (campaignList == null) {
            try {
                setCfgCampaignList(getCampaigns());
            } catch (Exception e) {
                LOGGER.error("Error getting campaign data", e);
            }
        }
        return campaignList;
    }

    /**
     * User names of the agents in the cached group with this DBID; an empty list when the group is
     * unknown.
     */
    public ArrayList<String> getUserIDListFromAgentGroupID(int agentGroupID) {
        LOGGER.debug("getUserIDFromGroupID enter with {}", agentGroupID);
        ArrayList<String> userlist = new ArrayList<String>();
        for (CfgAgentGroup group : configServerCache.getAgentGroupList()) {
            if (group.getDBID() == agentGroupID && group.getAgents() != null) {
                for (CfgPerson agent : group.getAgents()) {
                    userlist.add(agent.getUserName());
                }
            }
        }
        LOGGER.debug("getUserIDListFromAgentGroupID exit with {}", agentGroupID);
        return userlist;
    }

    /**
     * Numbers of every DN at every place in the cached place group with this DBID; an empty list
     * when the group is unknown.
     */
    public ArrayList<String> getDNListFromPlaceGroupID(int placeGroupID) {
        LOGGER.error("getDNListFromPlaceGroupID enter with {}", placeGroupID);
        ArrayList<String> dnlist = new ArrayList<String>();
        for (CfgPlaceGroup group : configServerCache.getPlaceGroupList()) {
            if (group.getDBID() == placeGroupID && group.getPlaces() != null) {
                for (CfgPlace place : group.getPlaces()) {
                    if (place.getDNs() != null) {
                        for (CfgDN dn : place.getDNs()) {
                            dnlist.add(dn.getNumber());
                        }
                    }
                }
            }
        }
        LOGGER.debug("getUserIDListFromAgentGroupID exit with {}", dnlist);
        return dnlist;
    }

    public ArrayList<String> getCampaignForAgent() {
        return null;
    }

    public Collection<CfgPlaceGroup> getPlaceGroupList() {
        return configServerCache.getPlaceGroupList();
    }

    public void setPlaceGroupList(Collection<CfgPlaceGroup> placeGroupList) {
        configServerCache.setPlaceGroupList(placeGroupList);
    }

    /**
     * The last group with a matching DBID wins; group types other than place group and agent group
     * return null.
     */
    public String getGroupName(Integer groupDBID, CfgObjectType groupType) {
        String groupName = null;
        try {
            if (groupType == CfgObjectType.CFGPlaceGroup) {
                for (CfgPlaceGroup group : configServerCache.getPlaceGroupList()) {
                    if (Objects.equals(group.getDBID(), groupDBID))
                        groupName = group.getGroupInfo().getName();
                }
            } else if (groupType == CfgObjectType.CFGAgentGroup) {
                for (CfgAgentGroup group : configServerCache.getAgentGroupList()) {
                    if (Objects.equals(group.getDBID(), groupDBID))
                        groupName = group.getGroupInfo().getName();
                }
            }
        } catch (Exception e) {
            LOGGER.error("getGroupName error for dbid {} ,groupType {}", groupDBID, groupType, e);
        }

        LOGGER.debug("getGroupName for dbid {} ,groupType {} returnning {}", groupDBID, groupType, groupName);
        return groupName;
    }

    /**
     * Returns 0 when no CFGCMServer application was found, and the first one's DBID when there are
     * several.
     */
    public int getOCSDBID() {
        int ocsDBID = 0;
        if (ocsList != null && ocsList.size() > 0) {
            ocsDBID = ocsList.get(0).getDBID();
        }
        if (ocsList != null && ocsList.size() > 1) {
            LOGGER.warn("more than 1 ocs dbid detected, default to 1st one");
        }
        return ocsDBID;
    }

    /**
     * The default key is ReasonCode; it becomes the action code's name when reasonCodeNullKey is
     * set to name, ignoring case.
     */
    private String getReasonCodeKeyForActionCode(CfgActionCode actionCode) {
        String defaultReasonCodeKey = "ReasonCode";
        if (genesysConfig != null && !StringUtils.isEmpty(genesysConfig.getReasonCodeNullKey())) {
            if (genesysConfig.getReasonCodeNullKey().equalsIgnoreCase("name")) {
                defaultReasonCodeKey = actionCode.getName();
            }
        }
        LOGGER.debug("getReasonCodeKeyForActionCode exit with ReasonCodeKey default: {}", defaultReasonCodeKey);
        return defaultReasonCodeKey;
    }

    /**
     * Same rule as getReasonCodeKeyForActionCode, but driven by reasonCodeEmptyKey and used when
     * the annex key is present but empty.
     */
    private String getEmptyReasonCodeKey(CfgActionCode actionCode) {
        String defaultReasonCodeKey = "ReasonCode";
        if (genesysConfig != null && !StringUtils.isEmpty(genesysConfig.getReasonCodeEmptyKey())) {
            if (genesysConfig.getReasonCodeEmptyKey().equalsIgnoreCase("name")) {
                defaultReasonCodeKey = actionCode.getName();
            }
        }
        LOGGER.debug("getEmptyReasonCodeKey exit with ReasonCodeKey {}", defaultReasonCodeKey);
        return defaultReasonCodeKey;
    }

    /**
     * Builds the reason pair for an action code. The key comes from getReasonCodeKeyForActionCode;
     * it is replaced by getEmptyReasonCodeKey when the annex's interaction-workspace
     * reason-extension-key is present but empty, and by that key when non-empty. The value is the
     * code, or the name when reason-extension-value is name. For example, action Lunch with code
     * 12, key Reason and value name gives Reason=Lunch.
     */
    public KeyValuePair getReasonKVPFromActionCode(CfgActionCode actionCode) {
        LOGGER.debug("getReasonKVPFromActionCode enter with {}", actionCode);
        KeyValuePair reason = null;
        if (actionCode != null) {
            String key = getReasonCodeKeyForActionCode(actionCode);
            String value = actionCode.getCode();
            if (actionCode.getUserProperties() != null && actionCode.getUserProperties().getList("interaction-workspace") != null) {
                KeyValueCollection interactionAnnex = actionCode.getUserProperties().getList("interaction-workspace");
                String key_t = interactionAnnex.getString("reason-extension-key");
                String value_t = interactionAnnex.getString("reason-extension-value");//setting name or code
                LOGGER.debug("reason-extension-key {}", key_t + "");
                if (key_t != null && key_t.equalsIgnoreCase(""))
                    key = getEmptyReasonCodeKey(actionCode);
                if (!StringUtils.isEmpty(key_t)) {
                    key = key_t;
                }
                LOGGER.debug("getReasonKVPFromActionCode using key {}", key);
                // @reason-extension-value setting:name or setting:code
                if (!StringUtils.isEmpty(value_t)) {
                    if (value_t.equalsIgnoreCase("name")) {
                        value = actionCode.getName();
                    } else if (value_t.equalsIgnoreCase("code")) {
                        value = actionCode.getCode();
                    } else {
                        // Any reason-extension-value other than name or code falls back to the
                        // code.
                        LOGGER.error("ActionCode reason-extension-value has invalid setting {} default to code", value_t);
                        value = actionCode.getCode();
                    }

                }
            }
            reason = new KeyValuePair(key, value);
        }
        LOGGER.debug("getReasonKVPFromActionCode exit with {}", reason);
        return reason;
    }

    /**
     * Reads the business attribute name from the agent's caller ID option and returns that
     * attribute's values; null when the option or the attribute is missing.
     */
    public ArrayList<CfgEnumeratorValue> getOutboundCallerIdListForAgent(String agentID) {
        LOGGER.debug("getOutboundCallerIdListForAgent enter with agentID {}", agentID);
        ArrayList<CfgEnumeratorValue> values = null;
        String callerIDAttributeName = getInteractionWorkspaceOptionForAgentID(agentID, "intercommunication.voice.make-call-caller-id-business-attribute", null);

        values = businessAttributesValueList.get(callerIDAttributeName);

        LOGGER.debug("getOutboundCallerIdListForAgent exit with {}", values);
        return values;
    }

    /**
     * The default list applies when no level sets the option; each trimmed item is converted to a
     * CallResult, and items that fail to convert are logged and skipped.
     */
    public ArrayList<CallResult> getOutboundCallResultListForAgent(String agentID) {
        LOGGER.debug("getOutboundCallResultListForAgent enter with agentID {}", agentID);
        String callresultStr = getInteractionWorkspaceOptionForAgentID(agentID, "outbound.call-result-values", "Answered,AnsweringMachine,Busy,NoAnswer,WrongNumber");
        String[] resultList = callresultStr.split("[,;]");
        ArrayList<CallResult> callResultList = new ArrayList<CallResult>();

        for (String result : resultList) {
            try {
                CallResult callResult = CallResult.valueOf(CallResult.class, result.trim());
                if (callResult != null) {
                    callResultList.add(callResult);
                } else {
                    if (result.equalsIgnoreCase("Answered"))
                        callResultList.add(CallResult.Answer);
                    else
                        LOGGER.error("Invalid call result setting  {}, ignore", result);
                }
            } catch (Exception e) {
                LOGGER.error("Invalid call result setting  {}, ignore", result);
            }

        }

        LOGGER.debug("getOutboundCallResultListForAgent exit with {}", callResultList);
        return callResultList;
    }

    /**
     * Like getInteractionOptionForAgent, but finds the agent by user name (ignoring case, first
     * match) and treats empty values as missing. An unknown agent goes straight to the application
     * level. The default applies only when the application options give null, not when they give
     * an empty string.
     */
    public String getInteractionWorkspaceOptionForAgentID(String agentID, String option, String defaultValue) {
        LOGGER.info("getInteractionWorkspaceOption for agentID {} enter with opiton {}", agentID, option);
        GenesysAgent person = null;
        String optionValue = "";

        for (GenesysAgent agent : configServerCache.getAgentCache().values()) {
            LOGGER.debug("trying to find agent agentid {} compare with {}", agentID, agent.getUsername());
            if (agent.getUsername().equalsIgnoreCase(agentID)) {
                person = agent;
                LOGGER.debug("matched agent found agentid {}", agent.getUsername());
                break;
            }
        }


        if (person != null) {
            if (person.getUserProperties() != null && person.getUserProperties().getList("interaction-workspace") != null &&
                    !StringUtils.isEmpty(person.getUserProperties().getList("interaction-workspace").getString(option))) {
                optionValue = person.getUserProperties().getList("interaction-workspace").getString(option);
                LOGGER.debug("using agent level option {} value{}", option, optionValue);

            } else {

                ArrayList<CfgAgentGroup> agentGroups = getAgentGroupfromAgent(person);
                if (agentGroups != null && agentGroups.size() > 0) {
                    agentGroups.sort(new Comparator<CfgAgentGroup>() {
                        @Override
                        public int compare(CfgAgentGroup agentg1, CfgAgentGroup agentg2) {
                            return agentg1.getGroupInfo().getName().compareTo(agentg2.getGroupInfo().getName());
                        }
                    });
                }
                for (CfgAgentGroup ag : agentGroups) {

                    if (ag.getGroupInfo().getUserProperties() != null && ag.getGroupInfo().getUserProperties().getList("interaction-workspace") != null &&
                            !StringUtils.isEmpty(ag.getGroupInfo().getUserProperties().getList("interaction-workspace").getString(option))) {
                        // Only the first comma- or semicolon-separated item of a group-level value
                        // is kept, while an agent-level value is returned whole.
                        optionValue = ag.getGroupInfo().getUserProperties().getList("interaction-workspace").getString(option).split("[,;]")[0];
                        LOGGER.debug("using agentgroup level option {} value{}", option, optionValue);
                        break;
                    }
                }
            }
        }
        if (StringUtils.isEmpty(optionValue)) {
            optionValue = getOptionFromKVC(getApplication(person).getUserProperties(), person, option);
            LOGGER.debug("getInteractionWorkspaceOption for option {} from application annex {}", option, optionValue);
            if (StringUtils.isEmpty(optionValue)) {
                optionValue = getOptionFromKVC(getApplication(person).getOptions(), person, option);
                LOGGER.debug("getInteractionWorkspaceOption for option {}from application options {}", option, optionValue);
            }
            if (optionValue == null) {
                optionValue = defaultValue;
                LOGGER.debug("getInteractionWorkspaceOption for option {} using default {}", option, defaultValue);
            }
        }

        LOGGER.info("getInteractionWorkspaceOption for agentID {} exit with opitonValue {}", agentID, optionValue);

        return optionValue;
    }

    /**
     * Returns the services built by the last refresh, or null when no callback sections were
     * found.
     */
    public Map<String, CallBackService> getCallbackServices(String agentID) {
        return callbackServices;
    }

    /**
     * Searches every business attribute value for one whose name matches the number, ignoring
     * case, and returns its display name; the number itself is returned when none matches or the
     * lookup fails.
     */
    public String getDisplayName(String number) {
        LOGGER.info("getDisplayName enter with number {}", number);
        String callerID = number;
        try {
            for (ArrayList<CfgEnumeratorValue> attributes : businessAttributesValueList.values()) {
                if (attributes != null) {
                    for (CfgEnumeratorValue attribute : attributes) {
                        if (attribute.getName().equalsIgnoreCase(callerID)) {
                            callerID = attribute.getDisplayName();
                            LOGGER.info("getDisplayName for number {} exit Value {}", number, callerID);
                            return callerID;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("error getting getDisplayName for number {} ", number, e);
        }

        LOGGER.info("getDisplayName for number {} exit Value {}", number, callerID);
        return callerID;
    }

    /**
     * Flattens the annex into section/key pairs; for example, section TServer with key hg-type
     * becomes TServer/hg-type. Top-level entries that are not sections are skipped, and values are
     * converted with toString.
     */
    public Map<String, String> getUserAttributes(GenesysAgent agent) {
        Map<String, String> userOptions = new HashMap<String, String>();
        if (agent.getUserProperties() != null) {
            try {
                KeyValueCollection userAnnex = agent.getUserProperties();
                if (userAnnex != null) {
                    for (Iterator it = userAnnex.iterator(); it.hasNext(); ) {
                        KeyValuePair kvps = (KeyValuePair) it.next();
                        String sectionName = kvps.getStringKey();
                        KeyValueCollection kvList = kvps.getTKVValue();
                        if (kvList != null) {
                            for (Iterator j = kvList.iterator(); j.hasNext(); ) {
                                KeyValuePair kvp = (KeyValuePair) j.next();
                                String key = sectionName + "/" + kvp.getStringKey();
                                String value = kvp.getValue().toString();
                                userOptions.put(key, value);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to retrieve User Annex from Genesys ", e);
            }
        }
        return userOptions;
    }

    /**
     * Maps the configured prefix plus the skill name to the level as text; for example, prefix P
     * and skill Spanish at level 5 give PSpanish=5.
     */
    public Map<String, String> getUserSkills(GenesysAgent agent) {
        Map<String, String> userOptions = new HashMap<String, String>();
        if (agent.getAgentInfo() != null) {
            try {
                Collection<CfgSkillLevel> skills = agent.getAgentInfo().getSkillLevels();
                if (skills != null) {
                    for (Iterator<CfgSkillLevel> it = skills.iterator(); it.hasNext(); ) {
                        CfgSkillLevel skill = it.next();
                        String key = genesysConfig.getUserAttributeSkillPrefix() + skill.getSkill().getName();
                        Integer value = skill.getLevel();
                        userOptions.put(key, value + "");
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Failed to retrieve User Skill for {} ", agent.getUsername());
            }
        }
        return userOptions;
    }

    public int getTotalAgentsForDirectory() {
        return configServerCache.getCachedAgentsForDirectory().size();
    }

    public String getConfigServerStatus() {
        return StatusUtil.getChannelStatus(cServer);
    }

    public String getWSStatus() {
        return StatusUtil.getWSStatus(ws);
    }

    /**
     * Compares exactly, with case, against the cached email; an empty or null email never
     * verifies.
     */
    public boolean verifyEmail(String username, String email) {
        GenesysAgent agent = configServerCache.getAgentCache().get(username);
        if (agent == null) {
            LOGGER.error("User: {} not found in agent cache", username);
            return false;
        }

        String emailFromCache = agent.getEmail() == null ? "" : agent.getEmail();
        if (StringUtils.isNotEmpty(email) && emailFromCache.equals(email)) {
            LOGGER.info("Email for user {} verified successfully", username);
            return true;
        }

        LOGGER.error("Email for user {} verification failed {cloud: {} - config server cache: {}}", username, email, emailFromCache);

        return false;
    }

    /**
     * Must be called after connect(), which creates the event handler.
     */
    public void setRegistrationService(RegistrationService registrationService) {
        configServerEventHandler.setRegistrationService(registrationService);
    }

    /**
     * Each connect() replaces this cache with a new one.
     */
    public ConfigServerCache getConfigServerCache() {
        return configServerCache;
    }
}
