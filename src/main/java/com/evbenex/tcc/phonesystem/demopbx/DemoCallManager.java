package com.evbenex.tcc.phonesystem.demopbx;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallType;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The switch of the Demo PBX. It keeps the calls in progress, carries out the call commands of
 * {@link DemoPhoneSystem} and the call events posted to POST /api/emulate/call-event, and reports every change of a
 * call as a call event to the phone system's {@link PSEventListener}, from where it goes through the event
 * processor to the cloud.
 *
 * <p>A posted call event is a JSON object:
 * <pre>
 * {
 *   "extension": "1001",            the extension of the Demo PBX (required)
 *   "phoneNumber": "+12155550199",  the other party (required)
 *   "status": "Ringing",            Ringing, Connected, Held or Hangup (required)
 *   "direction": "Inbound",         Inbound (default) or Outbound
 *   "callType": "External",         External (default) or Internal
 *   "callId": "c-1",                names the call; without it the call of the extension and number is meant
 *   "callData": {"account": "42"}   call data to attach
 * }
 * </pre>
 * The first event of a call starts it, a Hangup ends it.
 */
public enum DemoCallManager {
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(DemoCallManager.class);

    /** How long the switch takes to carry out a command. */
    private static final long SWITCH_DELAY_MS = 200;

    /** How long the other party of a call made from the Demo PBX takes to answer. */
    private static final long ANSWER_DELAY_MS = 2000;

    private final Map<String, DemoCall> calls = new ConcurrentHashMap<>();

    private volatile PSEventListener listener;

    public void setupListener(PSEventListener listener) {
        this.listener = listener;
    }

    public void originateCall(Ccm.Extension extension, String phoneToCall) throws InterruptedException {
        originateCall(extension, phoneToCall, "", "");
    }

    public void originateCall(Ccm.Extension extension, String phoneToCall, String audioDevice, String handsetSide)
            throws InterruptedException {
        DemoCall call = new DemoCall(UUID.randomUUID().toString(), extension.getNumber(), phoneToCall,
                PSCallDirection.Outbound, PSCallType.External);
        call.setDevice(audioDevice, handsetSide);
        calls.put(call.getId(), call);
        Thread.sleep(SWITCH_DELAY_MS);
        sendEvent(call, PSCallStatus.Ringing, null);
        Thread.sleep(ANSWER_DELAY_MS);
        sendEvent(call, PSCallStatus.Connected, null);
    }

    public void answerCall(DemoCall call, String handsetSide, String audioDevice) throws InterruptedException {
        call.setDevice(audioDevice, handsetSide);
        Thread.sleep(SWITCH_DELAY_MS);
        sendEvent(call, PSCallStatus.Connected, null);
    }

    public void holdCall(DemoCall call) throws InterruptedException {
        Thread.sleep(SWITCH_DELAY_MS);
        sendEvent(call, PSCallStatus.Held, null);
    }

    public void retrieveCall(DemoCall call, String audioDevice, String handsetSide) throws InterruptedException {
        call.setDevice(audioDevice, handsetSide);
        Thread.sleep(SWITCH_DELAY_MS);
        sendEvent(call, PSCallStatus.Connected, null);
    }

    public void hangupCall(DemoCall call, String audioDevice, String handsetSide) throws InterruptedException {
        call.setDevice(audioDevice, handsetSide);
        Thread.sleep(SWITCH_DELAY_MS);
        sendEvent(call, PSCallStatus.Hangup, null);
    }

    /**
     * Turns a posted call event into a call event of the Demo PBX.
     *
     * @throws IllegalArgumentException if a required field is missing or a value is unknown
     * @throws IllegalStateException if the Demo PBX is not the running phone system
     */
    public void emulateCallEvent(JsonObject body) {
        String extension = required(body, "extension");
        String phoneNumber = required(body, "phoneNumber");
        PSCallStatus status = PSCallStatus.valueOf(required(body, "status"));
        PSCallDirection direction = PSCallDirection.valueOf(body.getString("direction", PSCallDirection.Inbound.name()));
        PSCallType callType = PSCallType.valueOf(body.getString("callType", PSCallType.External.name()));
        String callId = body.getString("callId");

        DemoCall call = callId != null
                ? calls.get(callId)
                : calls.values().stream()
                        .filter(c -> c.getExtension().equals(extension) && c.getPhoneNumber().equals(phoneNumber))
                        .findFirst().orElse(null);
        if (call == null) {
            call = new DemoCall(callId != null ? callId : UUID.randomUUID().toString(), extension, phoneNumber,
                    direction, callType);
            calls.put(call.getId(), call);
        }
        logger.info("Emulating {} on {}", status, call);
        sendEvent(call, status, body.getJsonObject("callData"));
    }

    private static String required(JsonObject body, String field) {
        String value = body.getString(field);
        if (StringUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Missing field: " + field);
        }
        return value;
    }

    private void sendEvent(DemoCall call, PSCallStatus status, JsonObject callData) {
        PSEventListener eventListener = listener;
        if (eventListener == null) {
            throw new IllegalStateException("The Demo PBX is not running");
        }
        synchronized (call) {
            if (call.getStatus() == PSCallStatus.Hangup) {
                logger.info("Not reporting {} for {}: the call has ended", status, call);
                return;
            }
            call.setStatus(status);
            if (status == PSCallStatus.Hangup) {
                calls.remove(call.getId());
            }

            Ccm.Device device = null;
            if (StringUtils.isNotEmpty(call.getAudioDevice()) || StringUtils.isNotEmpty(call.getHandsetSide())) {
                device = Ccm.Device.newBuilder()
                        .putDeviceDetailMap("handset", call.getHandsetSide())
                        .putDeviceDetailMap("audioDevice", call.getAudioDevice())
                        .build();
            }
            CallEvent<DemoCall> event = new CallEvent<>(call,
                    new ArrayList<>(Arrays.asList(call.getExtension(), call.getPhoneNumber())), device);
            event.setExtension(Ccm.Extension.newBuilder().setNumber(call.getExtension()).build());
            event.setDirection(call.getDirection());
            event.setCallType(call.getCallType());
            event.setStatus(status);
            event.setCallId(call.getId());
            event.setPhoneSystemConnectionId(call.getId());
            event.setOriginatingPhoneNumber(
                    call.getDirection() == PSCallDirection.Inbound ? call.getPhoneNumber() : call.getExtension());
            if (callData != null) {
                callData.forEach(entry -> event.addCallData(entry.getKey(), entry.getValue(), CallData.CallDataSource.CUSTOM));
            }
            eventListener.handleEvent(event);
        }
    }
}
