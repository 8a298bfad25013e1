// Stand-in for ch.ecma.csta.binding.GlobalCallData of Avaya's DMCC Java library: the global data of a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GlobalCallData extends CastorObject {
    private GlobalCallLinkageID globalCallLinkageID;

    public GlobalCallLinkageID getGlobalCallLinkageID() { return globalCallLinkageID; }
    public void setGlobalCallLinkageID(GlobalCallLinkageID globalCallLinkageID) {
        this.globalCallLinkageID = globalCallLinkageID;
    }
}
