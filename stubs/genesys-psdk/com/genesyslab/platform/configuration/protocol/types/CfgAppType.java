// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgAppType).
package com.genesyslab.platform.configuration.protocol.types;

public enum CfgAppType {
    CFGSCE, CFGCMServer, CFGInteractionWorkspace, CFGGenericServer
}
