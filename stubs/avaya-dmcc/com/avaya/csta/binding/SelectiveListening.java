// Stand-in for com.avaya.csta.binding.SelectiveListening of Avaya's DMCC Java library: the parties of a selective
// listening request.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;
import ch.ecma.csta.binding.ConnectionID;

public class SelectiveListening extends CastorObject {
    private boolean allParties;
    private ConnectionID subjectConnection;

    public boolean getAllParties() { return allParties; }
    public void setAllParties(boolean allParties) { this.allParties = allParties; }
    public ConnectionID getSubjectConnection() { return subjectConnection; }
    public void setSubjectConnection(ConnectionID subjectConnection) { this.subjectConnection = subjectConnection; }
}
