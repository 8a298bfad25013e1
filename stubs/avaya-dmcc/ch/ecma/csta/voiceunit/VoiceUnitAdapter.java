// Stand-in for ch.ecma.csta.voiceunit.VoiceUnitAdapter of Avaya's DMCC Java library: a listener of voice unit
// (play and record) events with empty methods to override; the stand-in has no media and sends none.
package ch.ecma.csta.voiceunit;

import ch.ecma.csta.binding.PlayEvent;
import ch.ecma.csta.binding.ReviewEvent;
import ch.ecma.csta.binding.SuspendPlayEvent;
import ch.ecma.csta.binding.SuspendRecordEvent;
import ch.ecma.csta.binding.VoiceAttributeChangedEvent;

public class VoiceUnitAdapter {
    public void voiceAttributeChanged(VoiceAttributeChangedEvent event) {
    }

    public void playing(PlayEvent event) {
    }

    public void reviewing(ReviewEvent event) {
    }

    public void recordSuspended(SuspendRecordEvent event) {
    }

    public void playSuspended(SuspendPlayEvent event) {
    }
}
