// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgPlaceGroupQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgPlaceGroupQuery extends CfgQuery {
}
