package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A call on one line appearance of a Bluewave extension (resource AOR), as the CTI monitor reports it: the call
 * handle of the Bluewave adapter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlueWaveCall {

    public static final String INCOMING = "incoming";

    /** States of a call in the CTI monitor events. */
    public static final String RINGING = "ringing";
    public static final String CONNECTED = "connected";
    public static final String HELD = "held";
    public static final String CLEARED = "cleared";

    private String resourceId;
    private String aor;
    private int lineAppearance;
    private String userLogin;
    private String direction;
    private String state;
    private String callingNumber;
    private String calledNumber;

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    /** The extension (resource AOR) the call is on. */
    public String getAor() {
        return aor;
    }

    public void setAor(String aor) {
        this.aor = aor;
    }

    public int getLineAppearance() {
        return lineAppearance;
    }

    public void setLineAppearance(int lineAppearance) {
        this.lineAppearance = lineAppearance;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    /** "ringing", "connected", "held" or "cleared". */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCallingNumber(String callingNumber) {
        this.callingNumber = callingNumber;
    }

    public void setCalledNumber(String calledNumber) {
        this.calledNumber = calledNumber;
    }

    public boolean isIncoming() {
        return INCOMING.equalsIgnoreCase(direction);
    }

    /** The number of the other party: the caller of an incoming call, the called number of an outgoing one. */
    public String getRemoteNumber() {
        return isIncoming() ? callingNumber : calledNumber;
    }

    @Override
    public String toString() {
        return "BlueWaveCall{resourceId='" + resourceId + "', aor='" + aor + "', line=" + lineAppearance
                + ", user='" + userLogin + "', " + direction + ", " + state + ", from '" + callingNumber
                + "' to '" + calledNumber + "'}";
    }
}
