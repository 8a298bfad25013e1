// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgEnumeratorValueQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgEnumeratorValueQuery extends CfgQuery {
}
