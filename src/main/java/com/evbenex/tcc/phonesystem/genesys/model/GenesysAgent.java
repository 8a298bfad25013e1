/*
 * Copies a CfgPerson into plain fields when the agent is built, so later reads do not go back to
 * the configuration object. The nested AgentInfo turns the person's agent info into a default
 * place, a map from login code to password, a map from login code to switch DBID, and a copy of
 * the skill levels. The annex can be cut down to chosen sections.
 */
package com.evbenex.tcc.phonesystem.genesys.model;

import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentInfo;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentLogin;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentLoginInfo;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkillLevel;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An agent (CfgPerson) as the adapter caches it: identity, the annex sections it keeps and its agent info.
 */
public class GenesysAgent {
    private final Integer dbid;
    private final String username;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String employeeID;
    private final String externalID;
    private final Integer tenantId;
    private final KeyValueCollection userProperties;
    private final AgentInfo agentInfo;

    /**
     * The agent part of a person: default place, agent login codes with their passwords and switches, skills.
     */
    public static class AgentInfo {
        private final GenesysPlace place;
        /**
         * Keeps login codes in configuration order; its key set also serves as the list of login
         * codes.
         */
        private final Map<String, String> passwords = new LinkedHashMap<>();
        /**
         * Keyed by login code like passwords, so a login code listed twice keeps only the last
         * switch.
         */
        private final Map<String, Integer> switchDBIDs = new HashMap<>();
        private final Collection<CfgSkillLevel> skillLevels;

        AgentInfo(CfgAgentInfo info) {
            // A person without agent info still gets a place, built from null.
            this.place = new GenesysPlace(info == null ? null : info.getPlace());
            if (info != null) {
                for (CfgAgentLoginInfo loginInfo : info.getAgentLogins()) {
                    CfgAgentLogin login = loginInfo.getAgentLogin();
                    passwords.put(login.getLoginCode(), login.getPassword());
                    switchDBIDs.put(login.getLoginCode(), login.getSwitchDBID());
                }
            }
            // Copied into a new list; a person without agent info has no skills.
            this.skillLevels = info == null ? Collections.emptyList() : new ArrayList<>(info.getSkillLevels());
        }

        public GenesysPlace getPlace() {
            return place;
        }

        /**
         * A live view of the password map's keys, in login order.
         */
        public Collection<String> getLoginCodes() {
            return passwords.keySet();
        }

        public String getPassword(String loginCode) {
            return passwords.get(loginCode);
        }

        /** The DBIDs of the switches the agent's login codes belong to. */
        public Collection<Integer> getSwitchDBIDs() {
            return switchDBIDs.values();
        }

        public Collection<CfgSkillLevel> getSkillLevels() {
            return skillLevels;
        }
    }

    /**
     * @param person              the person from the Configuration Server
     * @param userPropertiesCache the annex sections to keep; all of them when empty
     */
    public GenesysAgent(CfgPerson person, Collection<String> userPropertiesCache) {
        this.dbid = person.getDBID();
        this.username = person.getUserName();
        this.firstName = person.getFirstName();
        this.lastName = person.getLastName();
        this.email = person.getEmailAddress();
        this.employeeID = person.getEmployeeID();
        this.externalID = person.getExternalID();
        this.tenantId = person.getTenantDBID();
        // Only the annex sections named in userPropertiesCache are kept; all of them are kept when
        // that list is empty.
        this.userProperties = keptSections(person.getUserProperties(), userPropertiesCache);
        this.agentInfo = new AgentInfo(person.getAgentInfo());
    }

    private static KeyValueCollection keptSections(KeyValueCollection annex, Collection<String> sections) {
        // When there is no annex or no section list, the person's own annex object is kept, not a
        // copy.
        if (annex == null || sections == null || sections.isEmpty()) {
            return annex;
        }
        KeyValueCollection kept = new KeyValueCollection();
        // Each top-level pair is one annex section; for example, with the list ["TServer"] only
        // the TServer section and its options are kept.
        for (Object item : annex) {
            KeyValuePair section = (KeyValuePair) item;
            if (sections.contains(section.getStringKey())) {
                kept.addPair(section);
            }
        }
        return kept;
    }

    public Integer getDBID() {
        return dbid;
    }

    public String getUsername() {
        return username;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getEmployeeID() {
        return employeeID;
    }

    public String getExternalID() {
        return externalID;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public KeyValueCollection getUserProperties() {
        return userProperties;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    @Override
    public String toString() {
        // Copies the login codes into a list so they print in bracket form, for example [1001,
        // 1002].
        List<String> logins = new ArrayList<>(agentInfo.getLoginCodes());
        return "GenesysAgent{" + username + ", dbid=" + dbid + ", place=" + agentInfo.getPlace() + ", logins=" + logins + "}";
    }
}
