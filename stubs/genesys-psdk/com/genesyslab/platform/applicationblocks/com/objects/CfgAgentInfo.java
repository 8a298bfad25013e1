// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgAgentInfo): the agent part of a
// person: default place, agent logins and skill levels.
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class CfgAgentInfo {
    private final ConfigStandIn store;
    private final String place;
    private final List<JsonObject> agentLogins;
    private final List<JsonObject> skillLevels;

    public CfgAgentInfo(ConfigStandIn store, String place, List<JsonObject> agentLogins, List<JsonObject> skillLevels) {
        this.store = store;
        this.place = place;
        this.agentLogins = agentLogins;
        this.skillLevels = skillLevels;
    }

    /** The default place; null when the agent has none. */
    public CfgPlace getPlace() {
        return place == null ? null : store.find(CfgPlace.class, "name", place);
    }

    public Collection<CfgAgentLoginInfo> getAgentLogins() {
        return agentLogins.stream().map(login -> new CfgAgentLoginInfo(new CfgAgentLogin(store, login)))
                .collect(Collectors.toList());
    }

    public Collection<CfgSkillLevel> getSkillLevels() {
        return skillLevels.stream().map(level -> new CfgSkillLevel(
                store.find(CfgSkill.class, "name", level.get("skill").getAsString()), level.get("level").getAsInt()))
                .collect(Collectors.toList());
    }
}
