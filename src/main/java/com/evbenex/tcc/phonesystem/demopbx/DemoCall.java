package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallType;

import java.io.Serializable;

/**
 * A call of the Demo PBX, seen from one extension: the call handle of {@link DemoPhoneSystem}.
 */
public class DemoCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String extension;
    private final String phoneNumber;
    private final PSCallDirection direction;
    private final PSCallType callType;
    private PSCallStatus status;
    private String audioDevice = "";
    private String handsetSide = "";

    public DemoCall(String id, String extension, String phoneNumber, PSCallDirection direction, PSCallType callType) {
        this.id = id;
        this.extension = extension;
        this.phoneNumber = phoneNumber;
        this.direction = direction;
        this.callType = callType;
    }

    public String getId() {
        return id;
    }

    /** @return the extension of the Demo PBX on this side of the call */
    public String getExtension() {
        return extension;
    }

    /** @return the number of the other party */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public PSCallDirection getDirection() {
        return direction;
    }

    public PSCallType getCallType() {
        return callType;
    }

    public PSCallStatus getStatus() {
        return status;
    }

    public void setStatus(PSCallStatus status) {
        this.status = status;
    }

    public String getAudioDevice() {
        return audioDevice;
    }

    public String getHandsetSide() {
        return handsetSide;
    }

    /** Sets the audio device and handset side the agent uses for the call. */
    public void setDevice(String audioDevice, String handsetSide) {
        this.audioDevice = audioDevice;
        this.handsetSide = handsetSide;
    }

    @Override
    public String toString() {
        return "DemoCall " + id + " " + extension + (direction == PSCallDirection.Outbound ? " -> " : " <- ")
                + phoneNumber + " " + status;
    }
}
