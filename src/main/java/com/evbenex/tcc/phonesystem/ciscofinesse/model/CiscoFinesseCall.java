/*
 * Holds one Finesse dialog as seen from one extension. The constructor takes the dialog id and
 * participant collection from a parsed FinesseCallEvent, and other code fills in direction, type,
 * status, extension, previous call id and the two reporting flags through setters. setStatus is
 * the only setter with logic: it keeps the current status when the new one is equal, or when the
 * call has exactly one participant. toString prints only the fields that are not null.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.model;

import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseCall {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseCall.class);

    /**
     * Friendly identifier of the extension owning this endpoint.
     */
    private Ccm.Extension extensionE;

    private CallEvent.PSCallDirection direction;

    private CallEvent.PSCallType type;

    private CallEvent.PSCallStatus status;

    /**
     * The call id
     */
    private String id;

    private Collection<Participant> participants;

    /**
     * Friendly identifer of the extension we're currently logged into with Finesse.
     */
    private String userExtension;

    private String ANI = "";
    private String DNIS = "";
    private String previousCallId = "";
    private String originalCallType = "";
    private boolean sameStatus = false;
    private boolean toReportEvent = false;

    /**
     * Computed once in the constructor; setParticipants replaces the collection without
     * recomputing this value.
     */
    private String participantHash;

    public CiscoFinesseCall(FinesseCallEvent fce) {
        this.id = fce.getId();
        this.participants = fce.getParticipants();
        // The hash is taken from the event's participants at construction time only.
        this.participantHash = createParticipantHash(fce.getParticipants());
    }

    private String createParticipantHash(Collection<Participant> p) {
        return "";
    }

    /**
     * Changes the status only when it differs from the current one and the call has more or fewer
     * than one participant. It reads participants.size(), so the collection set by the constructor
     * or by setParticipants must not be null by then.
     */
    public void setStatus(CallEvent.PSCallStatus status){
        logger.debug(this.userExtension+ " callid {} extension{} set status {} ",this.id,this.userExtension,status);

        if (this.status != status){
            // A one-party dialog never changes status here; for example, with one participant and
            // the current status still null, setting any status leaves it null and only writes a
            // debug line.
            if (this.participants.size() == 1){
                logger.debug(this.userExtension+" CiscoFinesseCall: setStatus(): only one participant, ignore status");
            } else
                this.status = status;
        } else
            logger.debug("callid {} userExtension{} status {} already set, ignore",this.id,this.userExtension,status);
    }

    public Ccm.Extension getExtension() {
        return extensionE;
    }

    public void setExtension(Ccm.Extension extension) {
        this.extensionE = extension;
    }

    public CallEvent.PSCallDirection getDirection() {
        return direction;
    }

    public void setDirection(CallEvent.PSCallDirection direction) {
        this.direction = direction;
    }

    public CallEvent.PSCallType getType() {
        return type;
    }

    public void setType(CallEvent.PSCallType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Collection<Participant> getParticipants() {
        return participants;
    }



    /**
     * The new collection is what setStatus counts from now on, but participantHash still reflects
     * the constructor's collection.
     */
    public void setParticipants(Collection<Participant> participants) {
        this.participants = participants;
    }

    public CallEvent.PSCallStatus getStatus() {
        return this.status;
    }



    public String getuserExtension() {
        return userExtension;
    }

    public void setuserExtension(String userExtension) {
        this.userExtension = userExtension;
    }


    /**
     * ANI, DNIS and originalCallType start as empty strings and have only getters in this class,
     * so they keep that value unless changed by other means.
     */
    public String getANI() {
        return ANI;
    }

    public String getDNIS() {
        return DNIS;
    }


    public String getPreviousCallId() {
        return previousCallId;
    }

    public void setPreviousCallId(String previousCallId) {
        this.previousCallId = previousCallId;
    }

    public String getOriginalCallType() {
        return originalCallType;
    }

    public boolean isSameStatus() {
        return sameStatus;
    }

    public void setSameStatus(boolean sameStatus) {
        this.sameStatus = sameStatus;
    }

    public boolean isToReportEvent() {
        return toReportEvent;
    }

    public void setToReportEvent(boolean toReportEvent) {
        this.toReportEvent = toReportEvent;
    }

    @Override
    public String toString() {
        // Each optional field adds its name, value and trailing separator only when non-null,
        // while the two booleans always appear and participantHash comes last with no comma. For
        // example, a call with only an id of 42 and two participants prints the id, the
        // participants, the four string fields with empty values, sameStatus=false and
        // toReportEvent=false.
        return "CiscoFinesseCall ["+(extensionE != null ? "extensionE=" + extensionE + ", " : "") + (direction != null ? "direction=" + direction + ", " : "")
                + (type != null ? "type=" + type + ", " : "") + (status != null ? "status=" + status + ", " : "")
                + (id != null ? "id=" + id + ", " : "") + (participants != null ? "participants=" + participants + ", " : "")
                + (userExtension != null ? "userExtension=" + userExtension + ", " : "") + (ANI != null ? "ANI=" + ANI + ", " : "")
                + (DNIS != null ? "DNIS=" + DNIS + ", " : "") + (previousCallId != null ? "previousCallId=" + previousCallId + ", " : "")
                + (originalCallType != null ? "originalCallType=" + originalCallType + ", " : "") + "sameStatus=" + sameStatus
                + ", toReportEvent=" + toReportEvent + ", " + (participantHash != null ? "participantHash=" + participantHash : "")
                + "]";
    }


}
