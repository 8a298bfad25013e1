// Stand-in for the Genesys Platform SDK (outbound.protocol.outbounddesktop.CallResult: the outbound call results with their GSW_CALL_RESULT codes).
package com.genesyslab.platform.outbound.protocol.outbounddesktop;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each constant, in declaration order, in a static list that valueOf searches by name
 * ignoring case, giving null when nothing matches; only some of the PSDK's call results are
 * defined here.
 */
public final class CallResult {
    private static final List<CallResult> VALUES = new ArrayList<>();

    public static final CallResult Ok = new CallResult("Ok", 0);
    public static final CallResult Transferred = new CallResult("Transferred", 1);
    public static final CallResult Conferenced = new CallResult("Conferenced", 2);
    public static final CallResult GeneralError = new CallResult("GeneralError", 3);
    public static final CallResult SystemError = new CallResult("SystemError", 4);
    public static final CallResult RemoteRelease = new CallResult("RemoteRelease", 5);
    public static final CallResult Busy = new CallResult("Busy", 6);
    public static final CallResult NoAnswer = new CallResult("NoAnswer", 7);
    public static final CallResult SitDetected = new CallResult("SitDetected", 8);
    public static final CallResult AnsweringMachine = new CallResult("AnsweringMachine", 9);
    public static final CallResult AllTrunksBusy = new CallResult("AllTrunksBusy", 10);
    public static final CallResult FaxDetected = new CallResult("FaxDetected", 17);
    public static final CallResult Abandoned = new CallResult("Abandoned", 21);
    public static final CallResult Dropped = new CallResult("Dropped", 26);
    public static final CallResult DroppedNoAnswer = new CallResult("DroppedNoAnswer", 27);
    public static final CallResult Unknown = new CallResult("Unknown", 28);
    public static final CallResult Silence = new CallResult("Silence", 32);
    public static final CallResult Answer = new CallResult("Answer", 33);
    public static final CallResult WrongParty = new CallResult("WrongParty", 40);
    public static final CallResult DoNotCall = new CallResult("DoNotCall", 51);
    public static final CallResult CancelRecord = new CallResult("CancelRecord", 52);
    public static final CallResult WrongNumber = new CallResult("WrongNumber", 53);

    private final String name;
    private final int value;

    private CallResult(String name, int value) {
        this.name = name;
        this.value = value;
        VALUES.add(this);
    }

    /** The call result of this name, ignoring case; null when there is none. */
    public static CallResult valueOf(Class<CallResult> type, String name) {
        return VALUES.stream().filter(result -> result.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public String name() {
        return name;
    }

    /** The GSW_CALL_RESULT code. */
    public int asInteger() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
