// Stand-in for the Genesys Platform SDK (configuration.protocol.types.CfgObjectType).
package com.genesyslab.platform.configuration.protocol.types;

/**
 * Lists only some of the PSDK's configuration object types, each with its numeric code.
 */
public enum CfgObjectType {
    CFGSwitch(1),
    CFGDN(2),
    CFGPerson(3),
    CFGPlace(4),
    CFGAgentGroup(5),
    CFGPlaceGroup(6),
    CFGApplication(9),
    CFGSkill(13),
    CFGActionCode(14),
    CFGCampaign(27),
    CFGEnumerator(35),
    CFGEnumeratorValue(36);

    private final int value;

    CfgObjectType(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }
}
