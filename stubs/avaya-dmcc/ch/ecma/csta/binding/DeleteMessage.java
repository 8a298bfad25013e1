// Stand-in for ch.ecma.csta.binding.DeleteMessage of Avaya's DMCC Java library: the DeleteMessage request of the voice
// unit services.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class DeleteMessage extends CastorObject {
    private String messageToBeDeleted;

    public String getMessageToBeDeleted() { return messageToBeDeleted; }
    public void setMessageToBeDeleted(String messageToBeDeleted) { this.messageToBeDeleted = messageToBeDeleted; }
}
