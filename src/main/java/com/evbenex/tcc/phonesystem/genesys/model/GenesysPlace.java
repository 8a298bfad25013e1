package com.evbenex.tcc.phonesystem.genesys.model;

import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;

/**
 * An agent's default place: its name and the number of its (first) DN; empty when the agent has no place.
 */
public class GenesysPlace {
    private final String name;
    private final String number;

    public GenesysPlace(CfgPlace place) {
        CfgDN dn = place == null ? null : place.getDNs().stream().findFirst().orElse(null);
        this.name = place == null ? null : place.getName();
        this.number = dn == null ? null : dn.getNumber();
    }

    public boolean isEmpty() {
        return name == null;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return isEmpty() ? "no place" : name + "(" + number + ")";
    }
}
