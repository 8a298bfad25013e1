package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSwitch;
import com.genesyslab.platform.configuration.protocol.types.CfgDNType;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysRoutingPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Which Configuration Server objects this TCC serves: the switches named in the configuration, the agents and
 * routing points on them, and the DNs offered in the agent directory.
 */
public class ConfigServerWhitelist {
    private final GenesysConfig config;
    private volatile List<CfgSwitch> allAllowedSwitches = new ArrayList<>();

    public ConfigServerWhitelist(GenesysConfig config) {
        this.config = config;
    }

    public Collection<CfgSwitch> getAllAllowedSwitches() {
        return allAllowedSwitches;
    }

    public void setAllAllowedSwitches(List<CfgSwitch> switches) {
        this.allAllowedSwitches = switches;
    }

    /** Whether the agent has a login on one of the switches (every agent passes an empty list). */
    public boolean shouldIncludeAgent(GenesysAgent agent, Collection<String> allowedSwitchNames) {
        if (allowedSwitchNames == null || allowedSwitchNames.isEmpty()) {
            return true;
        }
        return agent.getAgentInfo().getSwitchDBIDs().stream().map(this::switchName)
                .anyMatch(name -> name != null && allowedSwitchNames.contains(name));
    }

    /** Whether the routing point is on one of the switches (every routing point passes an empty list). */
    public boolean shouldIncludeRoutePoint(GenesysRoutingPoint routingPoint, Collection<String> allowedSwitchNames) {
        if (allowedSwitchNames == null || allowedSwitchNames.isEmpty()) {
            return true;
        }
        String name = switchName(routingPoint.getSwitchDBID());
        return name != null && allowedSwitchNames.contains(name);
    }

    /** The extensions for the agent directory's DN list; only those named in the DN whitelist, when one is set. */
    public Collection<CfgDN> whitelistDirectoryDns(Collection<CfgDN> dns) {
        String[] whitelist = config.getDirectoryDnsWhitelist();
        return dns.stream().filter(dn -> dn.getType() == CfgDNType.CFGExtension)
                .filter(dn -> ArrayUtils.isEmpty(whitelist) || ArrayUtils.contains(whitelist, dn.getNumber())
                        || ArrayUtils.contains(whitelist, dn.getName()))
                .collect(Collectors.toList());
    }

    /** The DNs that are agent queues: routing points and ACD queues. */
    public Collection<CfgDN> whitelistQueues(Collection<CfgDN> dns) {
        return dns.stream().filter(dn -> dn.getType() == CfgDNType.CFGRoutingPoint || dn.getType() == CfgDNType.CFGACDQueue)
                .collect(Collectors.toList());
    }

    private String switchName(Integer switchDBID) {
        return allAllowedSwitches.stream().filter(cfgSwitch -> Objects.equals(cfgSwitch.getDBID(), switchDBID))
                .map(CfgSwitch::getName).findFirst().orElse(null);
    }
}
