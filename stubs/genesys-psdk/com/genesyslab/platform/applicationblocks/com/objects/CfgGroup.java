// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgGroup): name and annex of a group.
package com.genesyslab.platform.applicationblocks.com.objects;

import com.genesyslab.platform.commons.collections.KeyValueCollection;

public class CfgGroup {
    private final String name;
    private final KeyValueCollection userProperties;

    public CfgGroup(String name, KeyValueCollection userProperties) {
        this.name = name;
        this.userProperties = userProperties;
    }

    public String getName() {
        return name;
    }

    public KeyValueCollection getUserProperties() {
        return userProperties;
    }
}
