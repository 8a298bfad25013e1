// Stand-in for the Genesys Platform SDK (applicationblocks.com.objects.CfgAgentLoginInfo).
package com.genesyslab.platform.applicationblocks.com.objects;

public class CfgAgentLoginInfo {
    private final CfgAgentLogin agentLogin;

    public CfgAgentLoginInfo(CfgAgentLogin agentLogin) {
        this.agentLogin = agentLogin;
    }

    public CfgAgentLogin getAgentLogin() {
        return agentLogin;
    }
}
