/*
 * Reads the genesys.* settings out of a Properties object, trimming each value and falling back to
 * a default when the key is absent or blank. Instance getters read the Properties given to this
 * object. Static getters read whichever Properties the most recently constructed GenesysConfig
 * received, so they return defaults until one is built and switch when a newer one is built.
 * Integer, boolean and list settings all go through the same blank check, so an empty value
 * behaves like a missing key everywhere except in the constructor's user data key.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.genesyslab.platform.voice.protocol.tserver.MakeCallType;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * The Genesys settings of config.properties (the genesys.* keys): the T-Server, Configuration Server and
 * Interaction Server to connect to, and the adapter's options. The settings that the static methods give are
 * those of the last configuration read.
 */
public class GenesysConfig {

    /** The user data key that holds the DN of a call's parent call. */
    public static String ParentCallExtensionUserDataField = "ParentCallExtension";

    /**
     * Shared by every static getter and replaced on each construction; volatile so a configuration
     * set on one thread is seen by the others. Starting as empty Properties means static getters
     * return their defaults before any GenesysConfig exists.
     */
    private static volatile Properties current = new Properties();

    private final Properties properties;

    public GenesysConfig(Properties properties) {
        this.properties = properties;
        // The last constructed instance wins for the static getters, even while an older instance
        // is still used for the instance getters.
        current = properties;
        // Properties.getProperty with a default falls back only when the key is absent, so a key
        // present with a blank value sets the field to that blank value; unlike get, the value is
        // not trimmed.
        ParentCallExtensionUserDataField = properties.getProperty("genesys.parentcall.userdata.key", "ParentCallExtension");
    }

    /**
     * Blank covers null, empty and whitespace only: "  7001 " yields "7001", while "   " yields
     * defaultValue, which may itself be null.
     */
    private static String get(Properties properties, String key, String defaultValue) {
        String value = properties.getProperty(key);
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    private String get(String key, String defaultValue) {
        return get(properties, key, defaultValue);
    }

    /**
     * A value that is not a whole number, such as "70a", throws NumberFormatException. A null
     * default passes through as null, so only getters declared Integer use one; the int getters
     * have non-null defaults and unbox safely when the key is unset.
     */
    private Integer getInt(String key, Integer defaultValue) {
        String value = get(key, null);
        return value == null ? defaultValue : Integer.valueOf(value);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // Boolean.parseBoolean is true only for "true" in any case, so a value like "yes" or "1"
        // reads as false even where the default is true.
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    /** A comma separated list; empty when not set. */
    private List<String> getList(String key) {
        // Empty and blank entries are dropped, so " a, ,b ," gives [a, b], and an unset key gives
        // an empty list, because "" splits into [""], which the filter then removes.
        String value = get(key, "");
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }

    private String[] getArray(String key) {
        return getList(key).toArray(new String[0]);
    }

    /** Whether the property is a Genesys setting that has a value. */
    public boolean validateProperty(Properties config, String property) {
        // Checks the Properties passed in, not this object's own; a value of only spaces counts as
        // no value.
        return property != null && property.startsWith("genesys.") && StringUtils.isNotBlank(config.getProperty(property));
    }

    // ---- T-Server

    public String gettServerName() {
        return get("genesys.tserver.name", "TServer");
    }

    public String gettServerHost() {
        return get("genesys.tserver.host", "localhost");
    }

    public int gettServerPort() {
        return getInt("genesys.tserver.port", 7000);
    }

    public String gettServerWarmName() {
        return get("genesys.tserver.warmstandby.name", "TServerBackup");
    }

    public String gettServerWarmHost() {
        // Null when not set, as are the other warm standby host and port getters.
        return get("genesys.tserver.warmstandby.host", null);
    }

    public Integer gettServerWarmPort() {
        return getInt("genesys.tserver.warmstandby.port", null);
    }

    public Integer gettServerBackupDelay() {
        return getInt("genesys.tserver.backup.delay", 2000);
    }

    public Integer gettServerReconnectionRandomDelayRange() {
        return getInt("genesys.tserver.reconnection.random.delay.range", 5000);
    }

    public Integer gettServerRetryDelay() {
        return getInt("genesys.tserver.retry.delay", 5000);
    }

    public Integer gettServerTimeout() {
        return getInt("genesys.tserver.timeout", 10000);
    }

    public static String gettServerClientName() {
        return get(current, "genesys.tserver.client.name", "TCC");
    }

    public static boolean istServerIsUseTenantPassword() {
        return Boolean.parseBoolean(get(current, "genesys.tserver.tenant.password.enabled", "false"));
    }

    public static String gettServerTenantPassword() {
        return get(current, "genesys.tserver.tenant.password", "");
    }

    public boolean isIfMuteHold() {
        return getBoolean("genesys.mute.with.hold", false);
    }

    public boolean isIfIgnoreUnknwonReasonCode() {
        return getBoolean("genesys.reasoncode.ignore.unknown", true);
    }

    public MakeCallType getMakeCallType() {
        // MakeCallType.valueOf needs the exact constant name, with matching case, and throws
        // IllegalArgumentException for any other value.
        return MakeCallType.valueOf(get("genesys.makecall.type", MakeCallType.Regular.name()));
    }

    /** The routing point that places calls out; calls are dialed directly when not set. */
    public String getOutboundCallRoutingPoint() {
        // Null when not set, which callers can test directly, since a blank value also gives null.
        return get("genesys.outbound.call.routingpoint", null);
    }

    /**
     * The routing point for a transfer to an agent, agent group or skill: genesys.routepoint.{agent|agentgroup|skill}.{target},
     * else genesys.routepoint.{agent|agentgroup|skill}, else genesys.routepoint.default.
     */
    public static String getRoutePoint(ConfigServerClient.TransferType transferType, String target) {
        // Lower-cases the enum constant's name for the key, so each transfer type reads its own
        // family of keys.
        String typeKey = "genesys.routepoint." + transferType.name().toLowerCase();
        // The fallbacks are evaluated before the outer lookup. For target 1001 with a type whose
        // name lowers to "agent": genesys.routepoint.agent.1001, else genesys.routepoint.agent,
        // else genesys.routepoint.default, else null.
        return get(current, typeKey + "." + target, get(current, typeKey, get(current, "genesys.routepoint.default", null)));
    }

    public String getDefaultVoiceMailAccessNumber() {
        return get("genesys.voicemail.access.number", null);
    }

    public boolean isIfUseOutboundServer() {
        return getBoolean("genesys.outbound.enabled", false);
    }

    // ---- Configuration Server

    public String getConfigServerHost() {
        return get("genesys.configserver.host", "localhost");
    }

    public int getConfigServerPort() {
        return getInt("genesys.configserver.port", 2020);
    }

    public String getConfigServerWarmstandbyHost() {
        return get("genesys.configserver.warmstandby.host", null);
    }

    public Integer getConfigServerWarmstandbyPort() {
        return getInt("genesys.configserver.warmstandby.port", null);
    }

    public String getConfigUserName() {
        return get("genesys.configserver.username", null);
    }

    public String getConfigPassword() {
        return get("genesys.configserver.password", null);
    }

    public Integer getConfigServerBackupDelay() {
        return getInt("genesys.configserver.backup.delay", 2000);
    }

    public Integer getConfigServerReconnectionRandomDelayRange() {
        return getInt("genesys.configserver.reconnection.random.delay.range", 5000);
    }

    public Integer getConfigServerRetryDelay() {
        return getInt("genesys.configserver.retry.delay", 5000);
    }

    public Integer getConfigServerTimeout() {
        return getInt("genesys.configserver.timeout", 10000);
    }

    public Integer getConfigServerProtocolTimeout() {
        return getInt("genesys.configserver.protocol.timeout", 30000);
    }

    /** The switches whose agents this TCC serves. */
    public Collection<String> getAgentSipSwitchList() {
        return getList("genesys.configserver.sip.switch");
    }

    /** The switches whose routing points this TCC offers as queues; all the served switches when empty. */
    public Collection<String> getRouingPointSwitchIncludeList() {
        return getList("genesys.routingpoint.switch.include");
    }

    public Set<String> getAllConfigServerSipSwitchList() {
        // LinkedHashSet keeps the agent switches first and drops duplicates: "SIP1,SIP2" plus
        // "SIP2,SIP3" gives [SIP1, SIP2, SIP3].
        Set<String> switches = new LinkedHashSet<>(getAgentSipSwitchList());
        switches.addAll(getRouingPointSwitchIncludeList());
        return switches;
    }

    /** The annex sections kept for each agent; all of them when empty. */
    public Collection<String> getAgentUserPropertiesCacheList() {
        return getList("genesys.agent.userproperties.cache");
    }

    public String[] getUsersWhitelist() {
        // Unlike getList, this split keeps empty entries between commas, so "a,,b" gives [a, "",
        // b], though trailing empties are dropped. The default "*" gives a one-element array.
        return get("genesys.users.whitelist", "*").split("\\s*,\\s*");
    }

    public static String getAgentIDType() {
        // Returned as text, with "1" when unset.
        return get(current, "genesys.agentid.type", "1");
    }

    public static String getDefaultWorkspaceName() {
        return get(current, "genesys.workspace.application", "");
    }

    public boolean isIfCorpFavWWE() {
        return getBoolean("genesys.corpfav.wwe", false);
    }

    public String getDefaultGMSBaseURL() {
        return get("genesys.gms.base.url", null);
    }

    public String getReasonCodeNullKey() {
        return get("genesys.reasoncode.null.key", null);
    }

    public String getReasonCodeEmptyKey() {
        return get("genesys.reasoncode.empty.key", null);
    }

    public String getUserAttributeSkillPrefix() {
        return get("genesys.user.attribute.skill.prefix", "skill.");
    }

    public String[] getDirectoryDnsWhitelist() {
        // Like the other array getters, this returns an empty array when unset, never null.
        return getArray("genesys.directory.dns.whitelist");
    }

    // ---- statuses, directory and call control

    public String[] getStatusAgentGroupIncludeList() {
        return getArray("genesys.status.agentgroup.include");
    }

    public boolean ignoreAgentGroupsForGetStatuses() {
        return getBoolean("genesys.status.agentgroup.ignore", false);
    }

    /** The not-ready reason codes offered; all of them when empty. */
    public Collection<String> getAllowedReasonCodes() {
        return getList("genesys.status.reasoncodes.allowed");
    }

    public static boolean ignorePsReasoncodeWhenMapped() {
        return Boolean.parseBoolean(get(current, "genesys.reasoncode.ignore.when.mapped", "false"));
    }

    public String[] getCorpFavouritesWhitelist() {
        return getArray("genesys.corpfav.whitelist");
    }

    public String[] getQueuesWhitelist() {
        return getArray("genesys.queues.whitelist");
    }

    public boolean isDispositionRequired() {
        return getBoolean("genesys.disposition.required", false);
    }

    public boolean isAgentLoginVerifyEmail() {
        return getBoolean("genesys.agent.login.verify.email", false);
    }

    public boolean isAgentLoginVerifyPassword() {
        return getBoolean("genesys.agent.login.verify.password", false);
    }

    public String getOutboundRestrictRegex() {
        // Null when not set, as are the other restrict regex getters.
        return get("genesys.restrict.outbound.regex", null);
    }

    public String getBlindTransferRestrictRegex() {
        return get("genesys.restrict.blindtransfer.regex", null);
    }

    public String getWarmTransferRestrictRegex() {
        return get("genesys.restrict.warmtransfer.regex", null);
    }

    // ---- Interaction Server

    public String getInteractionServerHost() {
        return get("genesys.interactionserver.host", null);
    }

    public int getInteractionServerPort() {
        return getInt("genesys.interactionserver.port", 7120);
    }

    public boolean isDoNotDisturbControlledByInteractionServer() {
        return getBoolean("genesys.interactionserver.dnd", false);
    }
}
