package com.evbenex.tcc.phonesystem.ipcbluewave;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.UserInformationRetriever;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the calls of a user's CTI monitor events that are on one of the user's extensions into TCC call events.
 */
public class BlueWaveCTIMonitorEventConverter {
    private static final Logger logger = LoggerFactory.getLogger(BlueWaveCTIMonitorEventConverter.class);

    private final Ccm.Extension extension;
    private final Ccm.User user;
    private final Collection<Ccm.Extension> allExtensions;

    /**
     * @param extension the extension whose calls this converter takes
     * @param user the user the extension belongs to
     * @param allExtensions all extensions of Bluewave, to tell internal calls from external ones
     */
    public BlueWaveCTIMonitorEventConverter(Ccm.Extension extension, Ccm.User user, Collection<Ccm.Extension> allExtensions) {
        this.extension = extension;
        this.user = user;
        this.allExtensions = allExtensions;
    }

    public Ccm.Extension getExtension() {
        return extension;
    }

    /**
     * @return the call event of the call, or empty if the call is not on this converter's extension or its state
     * is unknown
     */
    public Optional<CallEvent<BlueWaveCall>> convert(BlueWaveCall call) {
        if (!Objects.equals(extension.getNumber(), call.getAor())) {
            return Optional.empty();
        }
        CallEvent.PSCallStatus status = toStatus(call.getState());
        if (status == null) {
            logger.warn("Unknown state {} of call {}", call.getState(), call);
            return Optional.empty();
        }
        String remoteNumber = call.getRemoteNumber();
        CallEvent<BlueWaveCall> callEvent = new CallEvent<>(call, Arrays.asList(extension.getNumber(), remoteNumber),
                UserInformationRetriever.getPrimaryDevice(user));
        callEvent.setExtension(extension);
        callEvent.setCallId(call.getResourceId());
        callEvent.setPhoneSystemConnectionId(call.getResourceId());
        callEvent.setOriginatingPhoneNumber(remoteNumber);
        callEvent.setStatus(status);
        callEvent.setDirection(call.isIncoming() ? CallEvent.PSCallDirection.Inbound : CallEvent.PSCallDirection.Outbound);
        boolean internal = allExtensions.stream().anyMatch(e -> e != null && e.getNumber().equals(remoteNumber));
        callEvent.setCallType(internal ? CallEvent.PSCallType.Internal : CallEvent.PSCallType.External);
        logger.debug("Converted call {} of user {} to {} {} {} call event", call, user.getUsername(),
                callEvent.getCallType(), callEvent.getDirection(), status);
        return Optional.of(callEvent);
    }

    private static CallEvent.PSCallStatus toStatus(String state) {
        if (BlueWaveCall.RINGING.equalsIgnoreCase(state)) {
            return CallEvent.PSCallStatus.Ringing;
        } else if (BlueWaveCall.CONNECTED.equalsIgnoreCase(state)) {
            return CallEvent.PSCallStatus.Connected;
        } else if (BlueWaveCall.HELD.equalsIgnoreCase(state)) {
            return CallEvent.PSCallStatus.Held;
        } else if (BlueWaveCall.CLEARED.equalsIgnoreCase(state)) {
            return CallEvent.PSCallStatus.Hangup;
        }
        return null;
    }
}
