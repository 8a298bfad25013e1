// Stand-in for the Genesys Platform SDK (applicationblocks.com.CfgQuery): a query for Configuration Server
// objects; here a set of filters that an object must all pass.
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.configuration.protocol.types.CfgObjectState;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CfgQuery {
    private final Map<String, Object> filter = new LinkedHashMap<>();

    protected void setFilter(String key, Object value) {
        filter.put(key, value);
    }

    public void setState(CfgObjectState state) {
        setFilter("state", state);
    }

    public boolean matches(CfgObject object) {
        return filter.entrySet().stream().allMatch(entry -> object.matchesFilter(entry.getKey(), entry.getValue()));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + filter;
    }
}
