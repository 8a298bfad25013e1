/*
 * Keeps the number, name and switch DBID of a routing point or queue DN, copied from the
 * configuration object when built, for display and lookup.
 */
package com.evbenex.tcc.phonesystem.genesys.model;

import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;

/**
 * A routing point or queue DN, offered as an agent queue in the agent directory.
 */
public class GenesysRoutingPoint {
    private final String number;
    private final String name;
    private final Integer switchDBID;

    public GenesysRoutingPoint(CfgDN dn) {
        this.number = dn.getNumber();
        this.name = dn.getName();
        this.switchDBID = dn.getSwitchDBID();
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Integer getSwitchDBID() {
        return switchDBID;
    }

    @Override
    public String toString() {
        // A null name is left out, so name null, number 5000 and switch 101 give "5000 (switch
        // 101)".
        return (name == null ? "" : name + " ") + number + " (switch " + switchDBID + ")";
    }
}
