package com.evbenex.tcc.phonesystem.avaya.station;

import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.SnapshotDevice;
import ch.ecma.csta.errors.CstaException;
import ch.ecma.csta.snapshot.SnapshotServices;

import com.avaya.cmapi.ServiceProvider;
import com.avaya.csta.binding.GetThirdPartyDeviceId;
import com.avaya.csta.binding.types.RegistrationState;
import com.avaya.csta.device.DeviceServices;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A monitored extension (station) of Communication Manager: its device ID in the AES session, the agent logged in
 * at it, and its calls as the call control events of its monitor built them (by call ID), with the established
 * event of each answered call, the call ringing at it and the calls waiting for a consultation call.
 */
public class AvayaStation {
    private static final Logger logger = LoggerFactory.getLogger(AvayaStation.class);

    private final AvayaAdapter adapter;
    private String callServer;
    private String extension;
    private ServiceProvider provider;
    private DeviceID deviceID;
    private ConnectionID connection;
    private RegistrationState registrationState = RegistrationState.UNREGISTERED;
    private String agentID;
    private String firstName;
    private final Map<String, AvayaCall> calls = new ConcurrentHashMap<>();
    private final Map<String, EstablishedEvent> establishedCalls = new ConcurrentHashMap<>();
    private final Map<String, AvayaCall> consultCalls = new ConcurrentHashMap<>();
    private volatile AvayaCall currentRinging;

    public AvayaStation(AvayaAdapter adapter) {
        this.adapter = adapter;
    }

    /** Gets the device ID of the extension from the AES session of the provider. */
    public void init(String callServer, String extension, ServiceProvider provider) throws CstaException {
        this.callServer = callServer;
        this.extension = extension;
        this.provider = provider;
        DeviceServices deviceServices = (DeviceServices) provider.getService(DeviceServices.class.getName());
        GetThirdPartyDeviceId request = new GetThirdPartyDeviceId();
        request.setExtension(extension);
        request.setSwitchName(adapter.getSwitchname());
        DeviceID device = deviceServices.getThirdPartyDeviceID(request).getDevice();
        if (device.getAddress() == null || device.getAddress().isEmpty()) {
            // the third party device ID leaves the address of the call server out
            DeviceID withAddress = new DeviceID();
            withAddress.setContent(device.getExtension() + ":" + adapter.getSwitchname() + ":" + callServer + ":"
                    + device.getDeviceInstance());
            withAddress.setTypeOfNumber(device.getTypeOfNumber());
            device = withAddress;
        }
        deviceID = device;
        registrationState = RegistrationState.REGISTERED;
        logger.info("Station {} has device ID {}", extension, deviceID);
    }

    /** Gets a new device ID for the extension, e.g. after the AES no longer knew the old one. */
    public void reInitialize() throws CstaException {
        init(callServer, extension, provider);
    }

    /** Asks the AES about the device (fails with InvalidDeviceIDException if it does not know it). */
    public RegistrationState isRegistered() throws CstaException {
        SnapshotServices snapshotServices = (SnapshotServices) provider.getService(SnapshotServices.class.getName());
        SnapshotDevice request = new SnapshotDevice();
        request.setSnapshotObject(deviceID);
        snapshotServices.snapshotDevice(request);
        return registrationState;
    }

    public void unregister() {
        registrationState = RegistrationState.UNREGISTERED;
    }

    public void cleanup() {
        calls.clear();
        establishedCalls.clear();
        consultCalls.clear();
        currentRinging = null;
    }

    public DeviceID getDeviceID() {
        return deviceID;
    }

    public void setConnection(ConnectionID connection) {
        this.connection = connection;
    }

    public String getAgentID() {
        return agentID;
    }

    public void setAgentID(String agentID) {
        this.agentID = agentID;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public AvayaAdapter getAdaptor() {
        return adapter;
    }

    public AvayaCall getCall(String callId) {
        return callId == null ? null : calls.get(callId);
    }

    public void addCall(AvayaCall call) {
        calls.put(call.getCallID(), call);
    }

    public AvayaCall removeCall(String callId) {
        establishedCalls.remove(callId);
        AvayaCall call = calls.remove(callId);
        if (call != null && call == currentRinging) {
            currentRinging = null;
        }
        return call;
    }

    /**
     * Files the call under its new call ID after a transfer or conference merged it into another call; its
     * established connection moves to the new call ID.
     */
    public void changeCallId(AvayaCall call, String oldCallId, String newCallId) {
        calls.remove(oldCallId);
        EstablishedEvent established = establishedCalls.remove(oldCallId);
        call.setCallID(newCallId);
        calls.put(newCallId, call);
        if (established != null) {
            ConnectionID moved = new ConnectionID();
            moved.setCallID(newCallId);
            moved.setDeviceID(established.getEstablishedConnection().getDeviceID());
            established.setEstablishedConnection(moved);
            establishedCalls.put(newCallId, established);
        }
    }

    public EstablishedEvent getEstablishedCall(String callId) {
        return callId == null ? null : establishedCalls.get(callId);
    }

    public void setEstablishedCall(String callId, EstablishedEvent event) {
        establishedCalls.put(callId, event);
    }

    public AvayaCall getCurrentRinging() {
        return currentRinging;
    }

    public void setCurrentRinging(AvayaCall call) {
        currentRinging = call;
    }

    /** Remembers the call from which a consultation call to the number is being made. */
    public void addConsultCall(String phoneNumber, AvayaCall parentCall) {
        consultCalls.put(phoneNumber, parentCall);
    }

    /** The call from which a consultation call to the number was made, no longer waiting for it. */
    public AvayaCall takeConsultCall(String phoneNumber) {
        return consultCalls.remove(TenfoldCall.formatPhoneNumber(phoneNumber));
    }

    /** A call of the station with the extension as a party (called or active). */
    public AvayaCall getCallBasedOnExtension(String partyExtension) {
        return calls.values().stream().filter(call -> partyExtension.equals(call.getCalledParty())
                || call.getActiveParties().contains(partyExtension)).findFirst().orElse(null);
    }

    public void raiseEventNotification(CallEvent<AvayaCall> event) {
        adapter.getEventListener().handleEvent(event);
    }

    public Map<String, Object> getSnapshot() {
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("calls", new HashMap<>(calls));
        snapshot.put("establishedCalls", new HashMap<>(establishedCalls));
        snapshot.put("agentID", agentID);
        snapshot.put("firstName", firstName);
        return snapshot;
    }

    @SuppressWarnings("unchecked")
    public void setSnapshot(Map<String, Object> snapshot) {
        calls.putAll((Map<String, AvayaCall>) snapshot.get("calls"));
        establishedCalls.putAll((Map<String, EstablishedEvent>) snapshot.get("establishedCalls"));
        agentID = (String) snapshot.get("agentID");
        firstName = (String) snapshot.get("firstName");
    }
}
