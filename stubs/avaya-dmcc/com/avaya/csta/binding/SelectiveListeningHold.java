// Stand-in for com.avaya.csta.binding.SelectiveListeningHold of Avaya's DMCC Java library: the SelectiveListeningHold
// (mute) request.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class SelectiveListeningHold extends CastorObject {
    private SelectiveListening selectiveListening;

    public SelectiveListening getSelectiveListening() { return selectiveListening; }
    public void setSelectiveListening(SelectiveListening selectiveListening) {
        this.selectiveListening = selectiveListening;
    }
}
