/*
 * Builds a call snapshot from a parsed Finesse dialog event and answers questions about it. build
 * reads the dialog map, parses the call state and copies the base event fields. It then builds
 * MediaProperties and the Participant list, putting the chosen agent extension's participants
 * first. The classification methods and getAgentCallState all read the call type from
 * mediaProperties, so they need the dialog to have carried a mediaProperties map.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FinesseCallEvent extends FinesseEvent {

    private static final Logger logger = LoggerFactory.getLogger(FinesseCallEvent.class);

    private String secondaryId;

    public String getSecondaryId() {
        return secondaryId;
    }

    private String associatedDialogUri;
    private String fromAddress;
    private String id;
    private String mediaType;
    private String toAddress;

    public String getUri() {
        return uri;
    }

    public MediaProperties getMediaProperties() {
        return mediaProperties;
    }

    public Collection<Participant> getParticipants() {
        return participants;
    }

    private String uri;

    public enum CallState {
        UNKNOWN,
        DROPPED,
        ALERTING,
        INITIATING,
        INITIATED,
        ACTIVE,
        FAILED,
        ACCEPTED,
        HELD
    }

    /**
     * Stays UNKNOWN when the dialog's state text does not exactly match a constant.
     */
    private CallState state = CallState.UNKNOWN;

    private MediaProperties mediaProperties;
    private Collection<Participant> participants;


    public String getAssociatedDialogUri() {
        return associatedDialogUri;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getId() {
        return id;
    }

    public String getMediaType() {
        return mediaType;
    }

    public CallState getState() {
        return state;
    }

    public String getToAddress() {
        return toAddress;
    }

    public static FinesseCallEvent build(final String xml) throws IOException {
        FinesseEvent bn = FinesseEvent.parseXml(xml);
        return FinesseCallEvent.build(bn);
    }

    /**
     * Returns null when getDialogMap finds no dialog. Absent string keys default to empty strings,
     * except secondaryId, which stays null. A non-String value throws ClassCastException.
     */
    public static FinesseCallEvent build(FinesseEvent bn) throws IOException {
        Map<String, Object> dialog = getDialogMap(bn);
        if (dialog != null) {
            FinesseCallEvent cn = new FinesseCallEvent();
            cn.associatedDialogUri = (String) dialog.getOrDefault("associatedDialogUri", "");
            cn.fromAddress = (String) dialog.getOrDefault("fromAddress", "");
            cn.id = (String) dialog.getOrDefault("id", "");
            cn.secondaryId = (String) dialog.get("secondaryId");
            cn.mediaType = (String) dialog.getOrDefault("mediaType", "");
            final String stateStr = (String) dialog.getOrDefault("state", "");
            // valueOf is case-sensitive and throws on an empty or unknown name; the exception is
            // logged and state keeps UNKNOWN.
            try {
                cn.state = FinesseCallEvent.CallState.valueOf(stateStr);
            } catch (Exception e) {
                logger.error("Failed to map Call State to a valid Enum values: {}, State: {}", FinesseCallEvent.CallState.values(), stateStr);
            }
            cn.toAddress = (String) dialog.getOrDefault("toAddress", "");
            cn.uri = (String) dialog.getOrDefault("uri", "");
            // The base event, request id and source are copied before the participants step
            // because its consult test reads getEvent and getRequestId.
            cn.setEvent(bn.getEvent());
            cn.setRequestId(bn.getRequestId());
            cn.setSource(bn.getSource());

            // mediaProperties is built before participants because isOutbound and isConsult, which
            // choose the extension, read its call type.
            Object mp = dialog.get("mediaProperties");
            if (mp instanceof Map) {
                cn.mediaProperties = MediaProperties.build((Map<String, Object>) mp);
            }

            Object participants = dialog.get("participants");
            if (participants instanceof Collection){
                String extension =  cn.fromAddress;

                //outbound calls, consult alerts on PUT and active consults without a request id keep the from address as the agent extension.
                if (!(cn.isOutbound() || ((cn.isConsult() && cn.getState().equals(CallState.ALERTING) && cn.getEvent().equals(FinesseEvent.Method.PUT)))) &&
                         !(cn.isConsult() && (cn.getState().equals(CallState.ACTIVE)) && StringUtils.isEmpty(cn.getRequestId())) ) {
                    // Example: an ACD_IN call in state ACTIVE puts toAddress first. An OUT call, a
                    // consult alerting on a PUT, or an active consult with no request id keeps
                    // fromAddress. The chosen extension only changes participant order.
                    extension = cn.toAddress;
                }

                cn.participants = Participant.build((Collection) participants, extension);
            }

            return cn;
        }
        return null;
    }


    /**
     * Uses toAddress as the agent address, or fromAddress for OUT calls. It returns the state name
     * of the first participant whose trimmed address matches that address, ignoring case. With no
     * match it falls back to the dialog state name. It needs both mediaProperties and participants
     * to be set.
     */
    public String getAgentCallState(){
        String agentExtension = toAddress;
        if (mediaProperties.getCallType().equals(MediaProperties.CallType.OUT)){
            agentExtension = fromAddress;
        }

        //find participants for specific agent and refer to their state

        for (Participant p : participants){
            if (p.getMediaAddress().trim().toLowerCase().equalsIgnoreCase(agentExtension)){
                return p.getState().name();
            }
        }

        logger.warn("Agent State Not found. This may lead to incorrect Call Status. Returning default Call Status");

        //fall back to the general call state if the agent participant is missing.
        return state.name();
    }

    /**
     * True when any participant's address matches neither fromAddress nor toAddress and its type
     * is not AGENT_DEVICE. An empty list yields false, the reduce's seed. Example: the from party,
     * the to party and a third non-agent address give true.
     */
    public boolean isVoicemail(){
        return participants.stream().map(p ->
                !p.getMediaAddress().equalsIgnoreCase(fromAddress) &&
                !p.getMediaAddress().equalsIgnoreCase(toAddress) &&
                !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).
                reduce(false, (a,b)->a || b);
    }

    public boolean isOutbound(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.OUT);
    }

    public boolean isInbound(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.OTHER_IN) ||
                callType.equals(MediaProperties.CallType.AGENT_INSIDE) ||
                callType.equals(MediaProperties.CallType.ACD_IN);
    }

    /**
     * A CONSULT call type alone is not enough; the dialed number must also be non-empty.
     */
    public boolean isConsult(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.CONSULT) && !StringUtils.isEmpty(mediaProperties.getDialedNumber());
    }

    /**
     * isTransfer and isConference also need a non-empty secondaryId, and StringUtils.isEmpty
     * counts a null one as empty.
     */
    public boolean isTransfer(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.TRANSFER) && !StringUtils.isEmpty(secondaryId);
    }

    public boolean isConference(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.CONFERENCE) && !StringUtils.isEmpty(secondaryId);
    }

    public boolean isOffered(){
        MediaProperties.CallType callType = getMediaProperties().getCallType();
        return callType.equals(MediaProperties.CallType.OFFERED);
    }

    @Override
    public String toString() {
        return "FinesseCallEvent{" +
                "associatedDialogUri='" + associatedDialogUri + '\'' +
                ", fromAddress='" + fromAddress + '\'' +
                ", id='" + id + '\'' +
                ", secondaryId='" + secondaryId + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", state=" + state +
                ", toAddress='" + toAddress + '\'' +
                ", uri='" + uri + '\'' +
                ", mediaProperties=" + mediaProperties +
                ", participants=" + participants +
                ", base=" + super.toString() +
                '}';
    }
}
