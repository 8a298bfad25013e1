/*
 * Links a consult call, identified by the extension that starts it and the number it dials, to the
 * PBX call id of the call it comes from. The values are fixed at construction and printed joined
 * by ::.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

/**
 * A consult call from mainExtension to otherDn is started from the call parentPbxCallId.
 */
public class SetParentPbxCallIdEvent extends PSEvent {
    private final String mainExtension;
    private final String otherDn;
    private final String parentPbxCallId;

    public SetParentPbxCallIdEvent(String mainExtension, String otherDn, String parentPbxCallId) {
        this.mainExtension = mainExtension;
        this.otherDn = otherDn;
        this.parentPbxCallId = parentPbxCallId;
    }

    public String getMainExtension() {
        return mainExtension;
    }

    public String getOtherDn() {
        return otherDn;
    }

    public String getParentPbxCallId() {
        return parentPbxCallId;
    }

    @Override
    public String toString() {
        return mainExtension + "::" + otherDn + "::" + parentPbxCallId;
    }
}
