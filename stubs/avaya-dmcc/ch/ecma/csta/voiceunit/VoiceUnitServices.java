// Stand-in for ch.ecma.csta.voiceunit.VoiceUnitServices of Avaya's DMCC Java library: the recorded voice messages
// of the media server (the stand-in records none).
package ch.ecma.csta.voiceunit;

import ch.ecma.csta.binding.DeleteMessage;
import ch.ecma.csta.errors.CstaException;

public interface VoiceUnitServices {
    void deleteMessage(DeleteMessage request) throws CstaException;
}
