// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgAgentLogin): a login code on a
// switch, with its password; in the data file it sits inside its person: {"loginCode", "switch", "password"}.
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class CfgAgentLogin {
    private final ConfigStandIn store;
    private final JsonObject json;

    public CfgAgentLogin(ConfigStandIn store, JsonObject json) {
        this.store = store;
        this.json = json;
    }

    public String getLoginCode() {
        return json.get("loginCode").getAsString();
    }

    public String getPassword() {
        JsonElement password = json.get("password");
        return password == null ? null : password.getAsString();
    }

    public Integer getSwitchDBID() {
        CfgSwitch owner = store.find(CfgSwitch.class, "name", json.get("switch").getAsString());
        return owner == null ? null : owner.getDBID();
    }
}
