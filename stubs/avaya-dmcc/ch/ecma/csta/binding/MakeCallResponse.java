// Stand-in for ch.ecma.csta.binding.MakeCallResponse of Avaya's DMCC Java library: the answer to MakeCall (the
// caller's connection).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class MakeCallResponse extends CastorObject {
    private ConnectionID callingDevice;

    public ConnectionID getCallingDevice() { return callingDevice; }
    public void setCallingDevice(ConnectionID callingDevice) { this.callingDevice = callingDevice; }
}
