// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgPlaceGroup: a place group, naming its places).
package com.genesyslab.platform.applicationblocks.com.objects;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonObject;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class CfgPlaceGroup extends CfgObject {
    public CfgPlaceGroup(ConfigStandIn store, JsonObject json) {
        super(store, json);
    }

    @Override
    public CfgObjectType getObjectType() {
        return CfgObjectType.CFGPlaceGroup;
    }

    public CfgGroup getGroupInfo() {
        return new CfgGroup(string("name"), collection("userProperties"));
    }

    /**
     * Places come from names in the store, with unmatched ones dropped; the SDK follows the
     * group's place DBIDs.
     */
    public Collection<CfgPlace> getPlaces() {
        return strings("places").stream().map(name -> store().find(CfgPlace.class, "name", name))
                .filter(Objects::nonNull).collect(Collectors.toList());
    }
}
