package com.evbenex.tcc.phonesystem.cache;

import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * What a phone system adapter knows of its users and agents: users by extension, the extension of each agent,
 * agent statuses, reason codes, agent groups, the extensions it may handle, the status mapping and the call data
 * keys allowed to reach the cloud.
 */
public class PSCache {

    private static final Logger logger = LoggerFactory.getLogger(PSCache.class);

    /** Comma-separated call data keys sent to the cloud, read as "&lt;phone system prefix&gt;.calldata.allowlist". */
    private static final String ALLOWED_CALL_DATA_KEY = ".calldata.allowlist";

    private final Map<String, Ccm.User> usersByExtension = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> extensionsByUsername = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, StatusReasonCodePair> statusesByAgent = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, StatusReasonCodePair> statusesByExtension = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> reasonsByReasonCode = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> reasonCodesByReason = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, Collection<AgentGroup>> groupsByAgent = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> allowedExtensions = Collections.synchronizedSet(new HashSet<>());
    private volatile PSStatusMapping psStatusMapping;
    private volatile List<CallData> userDataAllowedList;

    public void updateUserCache(Ccm.User user) {
        for (Ccm.Extension extension : user.getExtensionsList()) {
            usersByExtension.put(extension.getNumber(), user);
        }
    }

    public Ccm.User getUserByExtension(String extension) {
        return usersByExtension.get(extension);
    }

    public String getExtensionByUsername(String username) {
        return extensionsByUsername.get(username);
    }

    public StatusReasonCodePair getStatusByAgent(String username) {
        return statusesByAgent.get(username);
    }

    public StatusReasonCodePair getStatusByExtension(String extension) {
        return statusesByExtension.get(extension);
    }

    public void handleCacheEvent(UsernameExtensionCacheEvent event) {
        logger.debug("Agent {} is on extension {}", event.getUsername(), event.getExtension());
        extensionsByUsername.put(event.getUsername(), event.getExtension());
    }

    public void handleCacheEvent(AgentStatusCacheEvent event) {
        StatusReasonCodePair status = new StatusReasonCodePair(event.getStatus(), event.getReason());
        String extension = event.getExtension() != null
                ? event.getExtension() : extensionsByUsername.get(event.getUsername());
        logger.debug("Agent {} on extension {} has status {}", event.getUsername(), extension, status);
        statusesByAgent.put(event.getUsername(), status);
        if (StringUtils.isNotEmpty(extension)) {
            statusesByExtension.put(extension, status);
        }
    }

    public void addReasonCode(String reasonCode, String reason) {
        reasonsByReasonCode.put(reasonCode, reason);
        reasonCodesByReason.put(reason, reasonCode);
    }

    public String getReasonByReasonCode(String reasonCode) {
        return reasonsByReasonCode.get(reasonCode);
    }

    public String getReasonCodeByReason(String reason) {
        return reasonCodesByReason.get(reason);
    }

    public void correlateAgentWithGroup(String username, Collection<AgentGroup> agentGroups) {
        groupsByAgent.put(username, new ArrayList<>(agentGroups));
    }

    /** @return a copy of the agent's groups, or null when they are not known */
    public Collection<AgentGroup> getGroupsByAgentId(String username) {
        Collection<AgentGroup> groups = groupsByAgent.get(username);
        return groups == null ? null : new ArrayList<>(groups);
    }

    public void addToAllowedExtensions(String extension) {
        allowedExtensions.add(extension);
    }

    public boolean isExtensionAllowed(String extension) {
        return allowedExtensions.contains(extension);
    }

    public PSStatusMapping getPsStatusMapping() {
        return psStatusMapping;
    }

    public void setPsStatusMapping(PSStatusMapping psStatusMapping) {
        this.psStatusMapping = psStatusMapping;
    }

    /**
     * Reads the call data keys allowed to reach the cloud for the phone system. Without the setting there is no
     * allow list and all call data goes to the cloud.
     */
    public void loadAllowedCallData(Properties config, PHONE_SYSTEM phoneSystem) {
        String allowList = config.getProperty(phoneSystem.getConfigurationPrefix() + ALLOWED_CALL_DATA_KEY);
        if (StringUtils.isBlank(allowList)) {
            userDataAllowedList = null;
            return;
        }
        List<CallData> allowed = new ArrayList<>();
        for (String key : allowList.split(",")) {
            if (StringUtils.isNotBlank(key)) {
                allowed.add(new CallData(key.trim(), null, CallData.CallDataSource.CUSTOM));
            }
        }
        logger.info("Call data allowed for {}: {}", phoneSystem, allowList);
        userDataAllowedList = allowed;
    }

    /** @return the call data keys allowed to reach the cloud, or null when all call data is allowed */
    public List<CallData> getUserDataAllowedList() {
        return userDataAllowedList;
    }
}
