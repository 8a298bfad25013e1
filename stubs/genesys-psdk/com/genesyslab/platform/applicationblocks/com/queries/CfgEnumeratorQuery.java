// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgEnumeratorQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgEnumeratorQuery extends CfgQuery {
}
