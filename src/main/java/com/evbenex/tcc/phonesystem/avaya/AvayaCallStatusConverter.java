/*
 * Maps the CSTA local connection state of a call leg to the program's own call status through the
 * static toTenfoldStatus method; the private constructor keeps the class from being instantiated.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.types.LocalConnectionState;

import com.evbenex.tcc.manager.psevents.CallEvent;

/**
 * Turns the state of an Avaya connection into the Tenfold call status.
 */
public class AvayaCallStatusConverter {

    private AvayaCallStatusConverter() {
    }

    public static CallEvent.PSCallStatus toTenfoldStatus(LocalConnectionState state) {
        if (state == null) {
            return CallEvent.PSCallStatus.InLimbo;
        }
        // INITIATED and ALERTING both count as Ringing, and NULL and FAIL both count as Hangup; a
        // null argument and any state not listed here fall back to InLimbo.
        switch (state) {
        case INITIATED:
        case ALERTING:
            return CallEvent.PSCallStatus.Ringing;
        case CONNECTED:
            return CallEvent.PSCallStatus.Connected;
        case HOLD:
            return CallEvent.PSCallStatus.Held;
        case NULL:
        case FAIL:
            return CallEvent.PSCallStatus.Hangup;
        default:
            return CallEvent.PSCallStatus.InLimbo;
        }
    }
}
