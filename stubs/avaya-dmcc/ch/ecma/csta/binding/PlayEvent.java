// Stand-in for ch.ecma.csta.binding.PlayEvent of Avaya's DMCC Java library: a voice message is playing (the stand-in
// has no voice unit and sends none).
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

public class PlayEvent extends CastorObject {
    private String message;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
