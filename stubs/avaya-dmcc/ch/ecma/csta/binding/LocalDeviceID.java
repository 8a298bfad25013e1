// Stand-in for ch.ecma.csta.binding.LocalDeviceID of Avaya's DMCC Java library: the device part of a connection, given
// as text or as a device ID.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class LocalDeviceID extends CastorObject {
    private String content;
    private DeviceID staticID;

    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public DeviceID getStaticID() { return staticID; }
    public void setStaticID(DeviceID staticID) { this.staticID = staticID; }
}
