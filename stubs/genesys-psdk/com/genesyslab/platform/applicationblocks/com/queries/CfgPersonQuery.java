// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgPersonQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgPersonQuery extends CfgQuery {
    /** CfgFlag: 0 no condition, 1 not an agent, 2 an agent. */
    public void setIsAgent(int isAgent) {
        if (isAgent != 0) {
            setFilter("is_agent", isAgent);
        }
    }

    /** Persons with an agent login on this switch. */
    public void setSwitchDbid(int switchDbid) {
        setFilter("switch_dbid", switchDbid);
    }

    public void setUserName(String userName) {
        setFilter("user_name", userName);
    }
}
