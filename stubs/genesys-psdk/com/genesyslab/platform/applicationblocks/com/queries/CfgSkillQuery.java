// Stand-in for the Genesys Platform SDK (applicationblocks.com.queries.CfgSkillQuery).
package com.genesyslab.platform.applicationblocks.com.queries;

import com.genesyslab.platform.applicationblocks.com.CfgQuery;

public class CfgSkillQuery extends CfgQuery {
}
