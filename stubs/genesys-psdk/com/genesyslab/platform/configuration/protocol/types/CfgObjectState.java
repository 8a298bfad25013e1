// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgObjectState).
package com.genesyslab.platform.configuration.protocol.types;

public enum CfgObjectState {
    CFGNoObjectState, CFGEnabled, CFGDisabled
}
