/*
 * Describes one call event from a phone system: direction, internal or external type, status, call
 * id, the system's own call handle of type T, participants, the agent extension and device, an
 * optional parent call, attached call data and string metadata. Constructors either take a handle
 * and participant numbers, which makes the call External with no direction or id, or take
 * direction, type and id directly. Everything else is filled in through setters after
 * construction.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.stream.Collectors;

public class CallEvent<T> extends PSEvent {
    public enum PSCallDirection {Inbound,Outbound}

    public enum PSCallType {Internal,External}

    public enum PSCallStatus {InLimbo,Ringing,Connected,Hangup, Held}
    
    /**
     * Numeric codes 128 through 134 for call lifecycle stages, read through getValue.
     */
    public enum PSCallMetacode {
        META_CALL_STARTING(128),
        META_CALL_PROGRESS(129), 
        META_CALL_ADDITIONAL_PARTY(130), 
        META_CALL_REMOVING_PARTY(131), 
        META_CALL_ENDING(132),
        META_CALL_MERGING(133),
        META_CALL_TRANSFERRING(134);

        private final int id;

        PSCallMetacode(int id) {
            this.id = id;
        }

        public int getValue() {
            return id;
        }
    }

    /**
     * Key in meta under which the phone system connection id is stored.
     */
    private static final String CONNECTION_ID = "connectionId";
    private PSCallType callType;
    private PSCallDirection direction;
    private PSCallStatus status;
    private String callId;
    /**
     * Phone-system specific call object; the Cisco Finesse call mapper casts it to its own call
     * type.
     */
    private T callHandle;
    private String originatingPhoneNumber;
    private Collection<String> participants;
    private Ccm.Extension extension;
    /**
     * Boxed Boolean starting at false; the deprecated setter can only switch it on.
     */
    private Boolean needsParentCall = false;
    private boolean isHuntCall = false;
    private TenfoldCall<?> parentCall;
    private Collection<CallData> callDataList;
    private Ccm.Device agentDevice;
    private JsonObject error;
    private CallTag callTag;
    // Metadata from phone system
    private HashMap<String, String> meta = new HashMap<>();
    private boolean forceNewCallCreation = false;

    public CallEvent(T _call,Collection<String> _participants) {
        // Delegates so the call starts as External with null direction and id; the handle and
        // participants are set afterwards.
        this(null,PSCallType.External,null);
        callHandle = _call;
        participants = _participants;
    }

    public CallEvent(T _call,Collection<String> _participants, Ccm.Device device) {
        this(null,PSCallType.External,null);
        callHandle = _call;
        participants = _participants;
        agentDevice = device;
    }

    public CallEvent(PSCallDirection _direction,PSCallType _type,String _id) {
        callType = _type;
        direction = _direction;
        callId = _id;
    }

    public CallEvent(PSCallDirection _direction,PSCallType _type,String _id,Collection<String> _participants) {
        callType = _type;
        direction = _direction;
        callId = _id;
        participants = _participants;
    }

    public PSCallType getCallType() { return callType; }

    public void setCallType(PSCallType _callType) { callType = _callType; }

    public PSCallDirection getDirection() { return direction; }

    public void setDirection(PSCallDirection _direction) { direction = _direction; }

    public PSCallStatus getStatus() { return status; }

    public void setStatus(PSCallStatus _status) { status = _status; }

    public String getOriginatingPhoneNumber() { return originatingPhoneNumber; }

    public void setOriginatingPhoneNumber(String _origPhnNumber) { originatingPhoneNumber = _origPhnNumber; }

    public Ccm.Extension getExtension() { return extension; }

    public JsonObject getError() { return error; }

    public void setError(JsonObject error) { this.error = error; }

    public void setExtension(Ccm.Extension _extension) { extension = _extension; }

    public String getCallId() { return callId; }

    public void setCallId(String _callId) { callId = _callId; }

    public Boolean needsParentCall() { return needsParentCall; }

    @Deprecated
    public void setNeedsParentCall() { this.needsParentCall = true; }

    public T getCallHandle() { return callHandle; }

    public TenfoldCall<?> getParentCall() { return parentCall; }

    /**
     * Builds a new list on every call, with one extension per participant number; with no
     * participants it returns an empty list rather than null.
     */
    public Collection<Ccm.Extension> getParticipants() {
        Collection<Ccm.Extension> extensions = new ArrayList<>();

        if (participants != null) {
            for (String participant : participants) {
                Ccm.Extension.Builder bldr = Ccm.Extension.newBuilder();
                bldr.setNumber(participant);
                extensions.add(bldr.build());
            }
        }

        return extensions;

    }

    /**
     * Returns the stored collection itself, which may be null.
     */
    public Collection<String> getParticipantsStrings(){ return participants; }

    /**
     * A null argument leaves participants unchanged. When none exist yet, a new ArrayList is
     * created. When the argument is an AbstractCollection, the current list is first copied into a
     * new ArrayList. Otherwise the current collection is cleared and refilled in place.
     */
    public void setParticipants(Collection<String> _participants) {
        if(_participants != null) {
            if (participants == null) participants = new ArrayList<>();
            else if (_participants instanceof AbstractCollection) participants = new ArrayList<>(participants);
            participants.clear();
            participants.addAll(_participants);
        }
    }

    @Override
    public String toString() {
        // For example extension 1001, origin 2000, External, Inbound, Ringing and not a hunt call
        // print "1001::2000::External::Inbound::Ringing::false".
        return (extension != null ? extension.getNumber() : null)+"::"+originatingPhoneNumber+"::"+callType+"::"+direction+"::"+status+"::"+isHuntCall;
    }

    public boolean isHuntCall() { return isHuntCall; }

    public void setHuntCall(boolean isHuntCall) { this.isHuntCall = isHuntCall; }

    public void linkParentCall(String parentCallExtension, String parentCallPhoneNumber) {
        // The extension comes first, then the phone number.
        linkParentCall(Arrays.asList(parentCallExtension,parentCallPhoneNumber));
    }

    public void linkParentCall(Collection<String> parentCallParticipants) {
        // The parent is a new TenfoldCall built only from the participant numbers as extensions,
        // and it replaces any earlier parent.
        parentCall = new TenfoldCall<>(parentCallParticipants.stream().map((number) -> Ccm.Extension.newBuilder().setNumber(number).build()).collect(Collectors.toList()));
    }

    public Collection<CallData> getCallDataList() {
        // Null until addCallData is first called.
        return callDataList;
    }

    public void addCallData(String key, Object value, CallData.CallDataSource source) {
        CallData cd = new CallData(key,value,source);

        if (callDataList == null) {
            callDataList = new ArrayList<>();
        }

        callDataList.add(cd);
    }

    public void setCallTag(CallTag tag) {
        callTag = tag;
    }

    public CallTag getCallTag() {
        return callTag;
    }

    public Ccm.Device getAgentDevice() { return agentDevice; }

    public HashMap<String, String> getMeta() { return meta; }

    public void addToMeta(String key, String value) { meta.put(key, value); }

    public void setPhoneSystemConnectionId(String value) { meta.put(CONNECTION_ID, value); }

    public String getPhoneSystemConnectionId() { return meta.get(CONNECTION_ID); }

    /**
     * Filled only when the key "parentConnectionId" is added through addToMeta or the map from
     * getMeta; null otherwise.
     */
    public String getParentPhoneSystemConnectionId() { return meta.get("parentConnectionId"); }

    public boolean forceNewCallCreation() { return forceNewCallCreation; }

    /**
     * One-way flag; nothing here clears it once it is set.
     */
    public void setForceNewCallCreation() { this.forceNewCallCreation = true; }

}
