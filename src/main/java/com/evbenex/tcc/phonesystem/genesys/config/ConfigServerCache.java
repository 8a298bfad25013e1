/*
 * Holds data loaded from the Configuration Server in two kinds of fields. Some are volatile
 * references that setters replace whole, so a reader sees either the old or the new collection.
 * Others are final concurrent collections that live as long as the object and are changed in place
 * by the add and reset methods, or by callers through the map getters. Getters return the live
 * objects, not copies, so a caller that changes one changes the cache. Nothing here loads data;
 * filling and refreshing are up to the callers.
 */
package com.evbenex.tcc.phonesystem.genesys.config;

import com.genesyslab.platform.applicationblocks.com.objects.CfgActionCode;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkill;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysExtension;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysRoutingPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the adapter keeps from the Configuration Server: agents by user name and by login code, agent groups,
 * skills, DNs (extensions, hunt groups, routing points, queues), action codes, places and place groups.
 */
public class ConfigServerCache {
    /**
     * Replaced whole by setAgentCache. volatile makes the new reference visible across threads,
     * but the HashMap's contents have no locking of their own.
     */
    private volatile HashMap<String, GenesysAgent> agentCache = new HashMap<>();
    private volatile HashMap<String, GenesysAgent> agentIDPersonMapping = new HashMap<>();
    /**
     * The setter copies into a new CopyOnWriteArrayList, so readers can iterate while it is
     * replaced, and later changes to the caller's list do not show here.
     */
    private volatile List<GenesysAgent> cachedAgentsForDirectory = new CopyOnWriteArrayList<>();
    private volatile Collection<CfgAgentGroup> agentGroupList = new ArrayList<>();
    /**
     * Keyed by user name. A missing key means the groups were never recorded, which is not the
     * same as an empty list.
     */
    private final Map<String, ArrayList<CfgAgentGroup>> agentAgentGroups = new ConcurrentHashMap<>();
    private volatile Collection<CfgSkill> skillList = new ArrayList<>();
    /**
     * Final and cleared in place by resetAgentExtensions, so a reference already handed out keeps
     * showing the current content.
     */
    private final Collection<GenesysExtension> agentExtensions = new CopyOnWriteArrayList<>();
    /**
     * A concurrent set, so adding the same number twice keeps one entry, unlike agentExtensions,
     * which keeps duplicates.
     */
    private final Set<String> huntgroupList = ConcurrentHashMap.newKeySet();
    private volatile Collection<CfgDN> routePoints = new ArrayList<>();
    private volatile Collection<GenesysRoutingPoint> queues = new ArrayList<>();
    private volatile Collection<CfgDN> directoryDns = new ArrayList<>();
    private volatile ArrayList<CfgActionCode> cfgActionCodes = new ArrayList<>();
    private volatile Collection<CfgPlaceGroup> placeGroupList = new ArrayList<>();
    /**
     * Together with placeDnMapping and placeCaseMapping, this has no setter; callers fill all
     * three through the getters.
     */
    private final Map<String, String> dnPlaceMapping = new ConcurrentHashMap<>();
    private final Map<String, String> placeDnMapping = new ConcurrentHashMap<>();
    private final Map<String, String> placeCaseMapping = new ConcurrentHashMap<>();
    private final Map<String, ArrayList<String>> routingPointList = new ConcurrentHashMap<>();
    private final Map<String, String> agentIDRoutingPointMapping = new ConcurrentHashMap<>();

    /** Agents by user name. */
    public HashMap<String, GenesysAgent> getAgentCache() {
        return agentCache;
    }

    public void setAgentCache(HashMap<String, GenesysAgent> agentCache) {
        this.agentCache = agentCache;
    }

    /** Agents by agent login code. */
    public HashMap<String, GenesysAgent> getAgentIDPersonMapping() {
        return agentIDPersonMapping;
    }

    public void setAgentIDPersonMapping(HashMap<String, GenesysAgent> agentIDPersonMapping) {
        this.agentIDPersonMapping = agentIDPersonMapping;
    }

    /** The agents offered in the agent directory (those of the users whitelist). */
    public List<GenesysAgent> getCachedAgentsForDirectory() {
        return cachedAgentsForDirectory;
    }

    public void setCachedAgentsForDirectory(List<GenesysAgent> agents) {
        // Throws NullPointerException for a null list, since the copy constructor needs one.
        this.cachedAgentsForDirectory = new CopyOnWriteArrayList<>(agents);
    }

    public Collection<CfgAgentGroup> getAgentGroupList() {
        return agentGroupList;
    }

    public void setAgentGroupList(Collection<CfgAgentGroup> agentGroupList) {
        // Only this setter turns null into an empty list, so getAgentGroupList never returns null;
        // the other collection setters store null as given.
        this.agentGroupList = agentGroupList == null ? new ArrayList<>() : agentGroupList;
    }

    /** The agent groups of an agent, once looked up; null before. */
    public ArrayList<CfgAgentGroup> getAgentGroups(String username) {
        return agentAgentGroups.get(username);
    }

    public void addAgentGroupsForAgent(String username, ArrayList<CfgAgentGroup> agentGroups) {
        // ConcurrentHashMap rejects null keys and values, so a null user name or group list throws
        // NullPointerException.
        agentAgentGroups.put(username, agentGroups);
    }

    public void resetAgentAgentGroups() {
        // Afterwards getAgentGroups returns null for every user until groups are added again.
        agentAgentGroups.clear();
    }

    public Collection<CfgSkill> getSkillList() {
        return skillList;
    }

    public void setSkillList(Collection<CfgSkill> skillList) {
        this.skillList = skillList;
    }

    public Collection<GenesysExtension> getAgentExtensions() {
        return agentExtensions;
    }

    public void addAgentExtension(GenesysExtension extension) {
        agentExtensions.add(extension);
    }

    public void resetAgentExtensions() {
        agentExtensions.clear();
    }

    /** The numbers of the ACD queues that are hunt groups. */
    public Set<String> getHuntgroupList() {
        return huntgroupList;
    }

    public void addHuntgroup(String number) {
        huntgroupList.add(number);
    }

    public void resetHuntgroupList() {
        huntgroupList.clear();
    }

    public Collection<CfgDN> getRoutePoints() {
        return routePoints;
    }

    public void setRoutePoints(Collection<CfgDN> routePoints) {
        this.routePoints = routePoints;
    }

    public Collection<GenesysRoutingPoint> getQueues() {
        return queues;
    }

    public void setQueues(Collection<GenesysRoutingPoint> queues) {
        this.queues = queues;
    }

    public Collection<CfgDN> getDirectoryDns() {
        return directoryDns;
    }

    public void setDirectoryDns(Collection<CfgDN> directoryDns) {
        this.directoryDns = directoryDns;
    }

    public ArrayList<CfgActionCode> getCfgActionCodes() {
        return cfgActionCodes;
    }

    public void setCfgActionCodes(ArrayList<CfgActionCode> cfgActionCodes) {
        // Stored by reference, so the caller's later changes to the list show here.
        this.cfgActionCodes = cfgActionCodes;
    }

    public Collection<CfgPlaceGroup> getPlaceGroupList() {
        return placeGroupList;
    }

    public void setPlaceGroupList(Collection<CfgPlaceGroup> placeGroupList) {
        this.placeGroupList = placeGroupList;
    }

    /** DN number to place name (lower case). */
    public Map<String, String> getDnPlaceMapping() {
        return dnPlaceMapping;
    }

    /** Place name (lower case) to DN number. */
    public Map<String, String> getPlaceDnMapping() {
        return placeDnMapping;
    }

    /** Place name in lower case to the name as configured. */
    public Map<String, String> getPlaceCaseMapping() {
        return placeCaseMapping;
    }

    /** Desktop application name to its routing points (option intercommunication.voice.routing-points). */
    public Map<String, ArrayList<String>> getRoutingPointList() {
        return routingPointList;
    }

    /** User name to the routing point found for the agent. */
    public Map<String, String> getAgentIDRoutingPointMapping() {
        return agentIDRoutingPointMapping;
    }
}
