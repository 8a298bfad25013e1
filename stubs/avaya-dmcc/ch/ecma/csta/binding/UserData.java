// Stand-in for ch.ecma.csta.binding.UserData of Avaya's DMCC Java library: the user-to-user information of a call.
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class UserData extends CastorObject {
    private byte[] string;

    public byte[] getString() { return string; }
    public void setString(byte[] string) { this.string = string; }
}
