// Stand-in for ch.ecma.csta.binding.GlobalCallLinkageID of Avaya's DMCC Java library: the UCID of a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class GlobalCallLinkageID extends CastorObject {
    private String globallyUniqueCallLinkageID;

    public String getGloballyUniqueCallLinkageID() { return globallyUniqueCallLinkageID; }
    public void setGloballyUniqueCallLinkageID(String globallyUniqueCallLinkageID) {
        this.globallyUniqueCallLinkageID = globallyUniqueCallLinkageID;
    }
}
