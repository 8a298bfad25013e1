// Stand-in for the Genesys Platform SDK (openmedia.protocol.interactionserver.ReasonInfo): why an agent is
// not ready for a media.
package com.genesyslab.platform.openmedia.protocol.interactionserver;

public class ReasonInfo {
    private String reasonDescription;
    private String reasonSystemName;

    private ReasonInfo() {
    }

    public static ReasonInfo create() {
        return new ReasonInfo();
    }

    public void setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
    }

    public void setReasonSystemName(String reasonSystemName) {
        this.reasonSystemName = reasonSystemName;
    }

    @Override
    public String toString() {
        return reasonSystemName + " (" + reasonDescription + ")";
    }
}
