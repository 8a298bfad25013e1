// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPerson: a person; an agent when isAgent is set).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import java.util.Objects;

public class CfgPerson extends CfgObject {
    public CfgPerson(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGPerson;
    }

    public String getUserName() {
        return string("userName");
    }

    public String getFirstName() {
        return string("firstName");
    }

    public String getLastName() {
        return string("lastName");
    }

    public String getEmailAddress() {
        return string("emailAddress");
    }

    public String getEmployeeID() {
        return string("employeeID");
    }

    public String getExternalID() {
        return string("externalID");
    }

    public Integer getTenantDBID() {
        return integer("tenantDbid");
    }

    public String getPassword() {
        return string("password");
    }

    public KeyValueCollection getUserProperties() {
        return collection("userProperties");
    }

    /** The agent part of the person: place, agent logins and skills; null for a person that is not an agent. */
    public CfgAgentInfo getAgentInfo() {
        return flag("isAgent") ? new CfgAgentInfo(store(), string("place"), objects("agentLogins"), objects("skills")) : null;
    }

    @Override
    public boolean matchesFilter(String key, Object value) {
        switch (key) {
            case "user_name":
                return value.toString().equalsIgnoreCase(getUserName());
            case "is_agent": // CfgFlag: 1 false, 2 true
                return flag("isAgent") == Objects.equals(value, 2);
            case "switch_dbid":
                CfgAgentInfo info = getAgentInfo();
                return info != null && info.getAgentLogins().stream()
                        .anyMatch(login -> Objects.equals(login.getAgentLogin().getSwitchDBID(), value));
            default:
                return super.matchesFilter(key, value);
        }
    }
}
