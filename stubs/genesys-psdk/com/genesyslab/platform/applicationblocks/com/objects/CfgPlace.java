// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPlace: a place, with the DNs an agent works on).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class CfgPlace extends CfgObject {
    public CfgPlace(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGPlace;
    }

    public String getName() {
        return string("name");
    }

    /**
     * Resolves DN numbers in the store and drops unmatched ones; the SDK follows the place's DN
     * DBIDs.
     */
    public Collection<CfgDN> getDNs() {
        return strings("dns").stream().map(number -> store().find(CfgDN.class, "number", number))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
