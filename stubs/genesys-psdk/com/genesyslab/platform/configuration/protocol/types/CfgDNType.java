// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgDNType).
package com.genesyslab.platform.configuration.protocol.types;

public enum CfgDNType {
    CFGExtension, CFGACDQueue, CFGRoutingPoint
}
