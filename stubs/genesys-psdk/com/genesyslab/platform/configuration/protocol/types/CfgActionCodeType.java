// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgActionCodeType).
package com.genesyslab.platform.configuration.protocol.types;

public enum CfgActionCodeType {
    CFGNotReady, CFGReady, CFGLogin, CFGLogout
}
