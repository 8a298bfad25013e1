// Stand-in for the DMCC session that Avaya's DMCC Java library opens with the AES server: one per ServiceProvider,
// it authenticates with the users of avaya-data.json, negotiates the protocol version, gives every service of the
// provider, knows the device IDs it handed out and carries the requests to the stand-in switch (AesSwitch).
package com.evbenex.tcc.stubs.avaya;

import ch.ecma.csta.binding.AnswerCall;
import ch.ecma.csta.binding.AnswerCallResponse;
import ch.ecma.csta.binding.ClearCall;
import ch.ecma.csta.binding.ClearConnection;
import ch.ecma.csta.binding.ConferenceCall;
import ch.ecma.csta.binding.ConferenceCallResponse;
import ch.ecma.csta.binding.DeleteMessage;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.GenerateDigits;
import ch.ecma.csta.binding.GenerateDigitsResponse;
import ch.ecma.csta.binding.GetAgentState;
import ch.ecma.csta.binding.GetAgentStateResponse;
import ch.ecma.csta.binding.HoldCall;
import ch.ecma.csta.binding.HoldCallResponse;
import ch.ecma.csta.binding.MakeCall;
import ch.ecma.csta.binding.MakeCallResponse;
import ch.ecma.csta.binding.RetrieveCall;
import ch.ecma.csta.binding.SetAgentState;
import ch.ecma.csta.binding.SetAgentStateResponse;
import ch.ecma.csta.binding.SingleStepTransferCall;
import ch.ecma.csta.binding.SnapshotCall;
import ch.ecma.csta.binding.SnapshotCallResponse;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.binding.SnapshotDeviceResponse;
import ch.ecma.csta.binding.TransferCall;
import ch.ecma.csta.binding.TransferCallResponse;
import ch.ecma.csta.callcontrol.CallControlListener;
import ch.ecma.csta.callcontrol.CallControlServices;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.errors.InvalidDeviceIDException;
import ch.ecma.csta.errors.OperationException;
import ch.ecma.csta.logical.LogicalDeviceFeatureListener;
import ch.ecma.csta.logical.LogicalDeviceFeatureServices;
import ch.ecma.csta.monitor.MonitoringServices;
import ch.ecma.csta.snapshot.SnapshotServices;
import ch.ecma.csta.voiceunit.VoiceUnitAdapter;
import ch.ecma.csta.voiceunit.VoiceUnitServices;

import com.avaya.api.sessionsvc.ProtocolVersion;
import com.avaya.api.sessionsvc.exceptions.SessionCleanedUpException;
import com.avaya.cmapi.callinformation.CallInformationServices;
import com.avaya.csta.binding.GetAgentLogin;
import com.avaya.csta.binding.GetAgentLoginResponse;
import com.avaya.csta.binding.GetCallInformation;
import com.avaya.csta.binding.GetCallInformationResponse;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.GetThirdPartyDeviceIdResponse;
import com.avaya.csta.binding.SelectiveListeningHold;
import com.avaya.csta.binding.SelectiveListeningRetrieve;
import com.avaya.csta.device.DeviceServices;
import com.avaya.csta.registration.RegistrationAdapter;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One object stands in for every service of the provider: getService returns the session itself
 * for each listed interface name. Service calls first check that the session is active. Listener
 * registration and snapshotDevice also require a device ID that this session handed out through
 * getThirdPartyDeviceID. The work itself is passed on to the AesSwitch obtained from
 * AesSwitch.get().
 */
public class DmccSession implements CallControlServices, SnapshotServices, MonitoringServices,
        LogicalDeviceFeatureServices, VoiceUnitServices, CallInformationServices, DeviceServices {
    private static final List<Class<?>> SERVICES = List.of(CallControlServices.class, SnapshotServices.class,
            MonitoringServices.class, LogicalDeviceFeatureServices.class, VoiceUnitServices.class,
            CallInformationServices.class, DeviceServices.class);

    private final AesSwitch aes;
    private final String apiVersion;
    private final Set<String> devices = ConcurrentHashMap.newKeySet();
    private volatile boolean active = true;
    private volatile boolean cleanedUp = false;

    public DmccSession(Properties properties) throws CstaException {
        aes = AesSwitch.get();
        if (!aes.isUser(properties.getProperty("cmapi.username"), properties.getProperty("cmapi.password"))) {
            throw new OperationException("AES login refused for " + properties.getProperty("cmapi.username"));
        }
        Object offered = properties.getOrDefault("cmapi.api_version", properties.get("cmapi.api_version_list"));
        apiVersion = List.of(String.valueOf(offered).split(",")).stream().map(String::trim)
                .filter(v -> List.of(ProtocolVersion.values()).stream().anyMatch(p -> p.getVersion().equals(v)))
                .findFirst().orElseThrow(() -> new OperationException("No supported protocol version in " + offered));
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public Object getService(String name) throws CstaException {
        check();
        if (SERVICES.stream().noneMatch(s -> s.getName().equals(name))) {
            throw new OperationException("No such service: " + name);
        }
        return this;
    }

    boolean isActive() {
        return active;
    }

    /** Ends the session; with cleanup its monitors and device IDs are dropped and it cannot be taken up again. */
    public void disconnect(boolean cleanup) {
        active = false;
        if (cleanup) {
            cleanedUp = true;
            aes.removeMonitors(this);
            devices.clear();
        }
    }

    public void reconnect() throws CstaException {
        if (cleanedUp) {
            throw new SessionCleanedUpException("The session was cleaned up");
        }
        active = true;
    }

    private void check() throws OperationException {
        if (!active) {
            throw new OperationException("The AES session is not active");
        }
    }

    private String known(DeviceID device) throws CstaException {
        check();
        if (device == null || !devices.contains(device.getExtension())) {
            throw new InvalidDeviceIDException("Device ID not given out in this session: " + device);
        }
        return device.getExtension();
    }

    @Override
    public GetThirdPartyDeviceIdResponse getThirdPartyDeviceID(GetThirdPartyDeviceId request) throws CstaException {
        check();
        DeviceID device = aes.thirdPartyDevice(request.getSwitchName(), request.getExtension());
        devices.add(device.getExtension());
        GetThirdPartyDeviceIdResponse response = new GetThirdPartyDeviceIdResponse();
        response.setDevice(device);
        return response;
    }

    @Override
    public void addCallControlListener(DeviceID device, CallControlListener listener) throws CstaException {
        aes.addMonitor(this, known(device), listener);
    }

    @Override
    public void removeCallControlListener(DeviceID device, CallControlListener listener) throws CstaException {
        aes.removeMonitor(this, known(device), listener);
    }

    @Override
    public void addLogicalDeviceFeatureListener(DeviceID device, LogicalDeviceFeatureListener listener)
            throws CstaException {
        aes.addMonitor(this, known(device), listener);
    }

    @Override
    public void addRegistrationListener(DeviceID device, RegistrationAdapter listener) throws CstaException {
        aes.addMonitor(this, known(device), listener);
    }

    @Override
    public void removeRegistrationListener(DeviceID device, RegistrationAdapter listener) throws CstaException {
        aes.removeMonitor(this, known(device), listener);
    }

    @Override
    public void addVoiceUnitListener(DeviceID device, VoiceUnitAdapter listener) throws CstaException {
        aes.addMonitor(this, known(device), listener);
    }

    @Override
    public void removeVoiceUnitListener(DeviceID device, VoiceUnitAdapter listener) throws CstaException {
        aes.removeMonitor(this, known(device), listener);
    }

    @Override
    public MakeCallResponse makeCall(MakeCall request) throws CstaException {
        check();
        return aes.makeCall(request);
    }

    @Override
    public AnswerCallResponse answerCall(AnswerCall request) throws CstaException {
        check();
        return aes.answerCall(request);
    }

    @Override
    public HoldCallResponse holdCall(HoldCall request) throws CstaException {
        check();
        aes.holdCall(request.getCallToBeHeld());
        return new HoldCallResponse();
    }

    @Override
    public void retrieveCall(RetrieveCall request) throws CstaException {
        check();
        aes.retrieveCall(request.getCallToBeRetrieved());
    }

    @Override
    public void clearConnection(ClearConnection request) throws CstaException {
        check();
        aes.clearConnection(request.getConnectionToBeCleared());
    }

    @Override
    public void clearCall(ClearCall request) throws CstaException {
        check();
        aes.clearCall(request.getCallToBeCleared());
    }

    @Override
    public void singleStepTransferCall(SingleStepTransferCall request) throws CstaException {
        check();
        aes.singleStepTransferCall(request);
    }

    @Override
    public TransferCallResponse transferCall(TransferCall request) throws CstaException {
        check();
        return aes.transferCall(request);
    }

    @Override
    public ConferenceCallResponse conferenceCall(ConferenceCall request) throws CstaException {
        check();
        return aes.conferenceCall(request);
    }

    @Override
    public GenerateDigitsResponse generateDigits(GenerateDigits request) throws CstaException {
        check();
        aes.generateDigits(request.getConnectionToSendDigits(), request.getCharactersToSend());
        return new GenerateDigitsResponse();
    }

    @Override
    public void selectiveListeningHold(SelectiveListeningHold request) throws CstaException {
        check();
        aes.selectiveListening(request.getSelectiveListening().getSubjectConnection(), false);
    }

    @Override
    public void selectiveListeningRetrieve(SelectiveListeningRetrieve request) throws CstaException {
        check();
        aes.selectiveListening(request.getSelectiveListening().getSubjectConnection(), true);
    }

    @Override
    public SnapshotDeviceResponse snapshotDevice(SnapshotDevice request) throws CstaException {
        return aes.snapshotDevice(known(request.getSnapshotObject()));
    }

    @Override
    public SnapshotCallResponse snapshotCall(SnapshotCall request) throws CstaException {
        check();
        return aes.snapshotCall(request.getSnapshotObject());
    }

    @Override
    public GetAgentStateResponse getAgentState(GetAgentState request) throws CstaException {
        check();
        return aes.getAgentState(request.getDevice().getExtension());
    }

    @Override
    public SetAgentStateResponse setAgentState(SetAgentState request) throws CstaException {
        check();
        aes.setAgentState(request);
        return new SetAgentStateResponse();
    }

    @Override
    public GetAgentLoginResponse getAgentLogin(GetAgentLogin request) throws CstaException {
        check();
        aes.getAgentLogin(request.getDevice().getExtension());
        // The switch's answer is dropped and an empty response is returned, whereas the library's
        // response carries the agents logged in at the device.
        return new GetAgentLoginResponse();
    }

    @Override
    public GetCallInformationResponse getCallInformation(GetCallInformation request) throws CstaException {
        check();
        return aes.getCallInformation(request.getDevice().getExtension());
    }

    @Override
    public void deleteMessage(DeleteMessage request) throws CstaException {
        check();
        // This always throws, whereas the library's voice unit service deletes the recorded
        // message.
        throw new OperationException("No recorded message " + request.getMessageToBeDeleted()
                + ": the stand-in has no media server");
    }
}
