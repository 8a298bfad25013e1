// Stand-in for com.avaya.csta.binding.SelectiveListeningRetrieve of Avaya's DMCC Java library: the
// SelectiveListeningRetrieve (unmute) request.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

public class SelectiveListeningRetrieve extends CastorObject {
    private SelectiveListening selectiveListening;

    public SelectiveListening getSelectiveListening() { return selectiveListening; }
    public void setSelectiveListening(SelectiveListening selectiveListening) {
        this.selectiveListening = selectiveListening;
    }
}
