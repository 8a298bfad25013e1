// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgAgentGroupQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgAgentGroupQuery extends CfgQuery {
}
