// Stand-in for ch.ecma.csta.binding.CallLinkageData of Avaya's DMCC Java library: the linkage data of a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class CallLinkageData extends CastorObject {
    private GlobalCallData globalCallData;

    public GlobalCallData getGlobalCallData() { return globalCallData; }
    public void setGlobalCallData(GlobalCallData globalCallData) { this.globalCallData = globalCallData; }
}
