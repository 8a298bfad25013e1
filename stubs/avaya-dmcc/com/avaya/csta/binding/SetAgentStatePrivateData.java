// Stand-in for com.avaya.csta.binding.SetAgentStatePrivateData of Avaya's DMCC Java library: the Avaya private data of
// SetAgentState.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import com.avaya.csta.binding.types.WorkMode;

public class SetAgentStatePrivateData extends CastorObject {
    private boolean enablePending;
    private short reasonCode;
    private WorkMode workMode;

    public boolean getEnablePending() { return enablePending; }
    public void setEnablePending(boolean enablePending) { this.enablePending = enablePending; }
    public short getReasonCode() { return reasonCode; }
    public void setReasonCode(short reasonCode) { this.reasonCode = reasonCode; }
    public WorkMode getWorkMode() { return workMode; }
    public void setWorkMode(WorkMode workMode) { this.workMode = workMode; }
}
