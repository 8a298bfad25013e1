// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgPlaceQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgPlaceQuery extends CfgQuery {
    public void setName(String name) {
        setFilter("name", name);
    }
}
