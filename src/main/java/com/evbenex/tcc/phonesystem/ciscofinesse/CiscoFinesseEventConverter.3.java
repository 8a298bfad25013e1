package com.evbenex.tcc.phonesystem.ciscofinesse;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.MediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseEventConverter {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);

    private boolean isPUT2PActive3Agents(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Optional<Participant> p2 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                && !p.getMediaAddress().equals(fce.getFromAddress())
                && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 2)
                && p1.isPresent()
                && p2.isPresent()) {
            logger.debug("isPUT2PActive3Agents() returning true.");
            return true;
        } else {
            logger.debug("isPUT2PActive3Agents() returning false.");
            return false;
        }
    }

    private boolean isPUT1PTransferABC(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("INITIATED")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 1)
                && p1.isPresent()
                && (fce.getMediaProperties().getDialedNumber().equalsIgnoreCase(fce.getToAddress()))) {
            logger.debug("isPUT1PTransferABC() returning true.");
            return true;
        } else {
            logger.debug("isPUT1PTransferABC() returning false.");
            return false;
        }
    }

    private boolean isPUT3PBlindTransferACABwithAdropped(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddressType().equalsIgnoreCase("")
                && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                && p.getMediaAddress().equals(fce.getToAddress())).findFirst();
        Optional<Participant> p2 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")
                && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Optional<Participant> p3 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ALERTING")
                && p.getStateCause().equalsIgnoreCase("")
                && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                && !p.getMediaAddress().equals(fce.getFromAddress())
                && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 3)
                && p1.isPresent()
                && p2.isPresent()
                && p3.isPresent()) {
            logger.debug("isPUT3PBlindTransferACABwithAdropped() returning true.");
            return true;
        } else {
            logger.debug("isPUT3PBlindTransferACABwithAdropped() returning false.");
            return false;
        }
    }

    private String getConsultParticipants(Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().findFirst();
        if (participants.size() > 1) {
            Optional<Participant> p2 = participants.stream().skip(1).findFirst();
            return p1.get().getMediaAddress() + "_" + p2.get().getMediaAddress();
        } else {
            return "";
        }
    }

    private boolean isPUTwith_B_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED"))
                .findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 3)
                && p1.isPresent()
                && !p1.get().getMediaAddress().equals(fce.getToAddress())
                && !p1.get().getMediaAddress().equals(fce.getFromAddress())) {
            logger.debug("isPUTwith_B_DROPPEDfor3Participants() returning true.");
            return true;
        } else {
            logger.debug("isPUTwith_B_DROPPEDfor3Participants() returning false.");
            return false;
        }
    }

    private boolean isPUTwith_C_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")
                && p.getStateCause().equalsIgnoreCase("OTHER")
                && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 3)
                && p1.isPresent()) {
            logger.debug("isPUTwith_C_DROPPEDfor3Participants() returning true.");
            return true;
        } else {
            logger.debug("isPUTwith_C_DROPPEDfor3Participants() returning false.");
            return false;
        }
    }

    private boolean isPUTwithAHeldCActive(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("HELD")
                && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();

        Optional<Participant> p2 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")
                && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress())
                && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDialedNumber())).findFirst();

        if (fce.getEvent().equals(FinesseEvent.Method.PUT)
                && (fce.getParticipants().size() == 2)
                && p1.isPresent()
                && p2.isPresent()) {
            logger.debug("isPUTwithAHeldCActive() returning true.");
            return true;
        } else {
            logger.debug("isPUTwithAHeldCActive() returning false.");
            return false;
        }
    }

    private boolean connectParticipant1ToOriginator(FinesseCallEvent fce, Collection<Participant> participants) {
        // try to find the statecause in one of the 3 participants
        if ((participants.size() == 3) && participants.stream().map(Participant::getStateCause).
                collect(Collectors.toList()).contains("OTHER") && fce.getEvent().equals(FinesseEvent.Method.PUT)) {
            return true;
        }
        return false;
    }

    private Collection<Participant> getConferenceParticipants(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<Participant> conferenceParticipants = new ArrayList<>();
        Optional<Participant> p1 = null;
        Optional<Participant> p2 = null;
        CallEvent.PSCallDirection direction = null;

        if (isOneParticipantWithStateCauseOther(fce, participants)) {
            logger.debug("createConferenceConnectedEvents(): one participant has 'OTHER' as stateCause");
            if (connectParticipant2ToOriginator(fce, participants)) {
                p1 = participants.stream().filter(p -> p.getMediaAddress().equalsIgnoreCase(fce.getToAddress())).findFirst();
                p2 = participants.stream().filter(p -> p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
                direction = CallEvent.PSCallDirection.Inbound;
                logger.debug("createConferenceCallEvents():connectParticipant2ToOriginator: connected p1: {} with p2: {}", p1.get().getMediaAddress(), p2.get().getMediaAddress());
            } else if (connectParticipant1ToOriginator(fce, participants)) {
                p1 = participants.stream().filter(p -> !p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()) && !p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
                p2 = participants.stream().filter(p -> p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
                direction = CallEvent.PSCallDirection.Outbound;
                logger.debug("createConferenceCallEvents():connectParticipant1ToOriginator: connected connected p1: {} with p2: {}", p1.get().getMediaAddress(), p2.get().getMediaAddress());
            } else {
                p1 = participants.stream().filter(p -> !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
                p2 = participants.stream().filter(p -> (!p.getState().equals(Participant.State.DROPPED) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE"))).findFirst();
                direction = CallEvent.PSCallDirection.Outbound;
                logger.debug("createConferenceCallEvents():else path: connected p1: {} with p2: {}", p1.get().getMediaAddress(), p2.get().getMediaAddress());
            }
        } else if (haveAllParticipantsACTIVEstate(fce)) {
            p1 = participants.stream().filter(p -> !p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()) && !p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
            p2 = participants.stream().filter(p -> p.getMediaAddress().equalsIgnoreCase(fce.getToAddress())).findFirst();
            direction = CallEvent.PSCallDirection.Outbound;
            logger.debug("createConferenceCallEvents():haveAllParticipantsACTIVEstate: {}", haveAllParticipantsACTIVEstate(fce));
        } else { // no participant has an 'OTHER' and not all are ACTIVE
            p1 = participants.stream().filter(p -> !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
            p2 = participants.stream().filter(p -> (!p.getState().equals(Participant.State.DROPPED) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE"))).findFirst();
            direction = CallEvent.PSCallDirection.Outbound;
            if (p1.isPresent() && p2.isPresent()) {
                logger.debug("createConferenceCallEvents():else path without OTHER: connected p1: {} with p2: {}", p1.get().getMediaAddress(), p2.get().getMediaAddress());
            } else {
                logger.debug("p1 or p2 is null, or both");
            }
        }

        conferenceParticipants.add(p1.get());
        conferenceParticipants.add(p2.get());

        return conferenceParticipants;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceConnectedEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        Collection<Participant> conferenceParts = getConferenceParticipants(fce, participants);

        Optional<Participant> p1 = conferenceParts.stream().findFirst();
        Optional<Participant> p2 = conferenceParts.stream().skip(1).findFirst();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<String> parts = new ArrayList<String>();
        parts.add(p2.get().getMediaAddress());
        parts.add(p1.get().getMediaAddress());

        // An event is created for each internal participant; the direction depends on
        // whether that participant is the from address of the event.
        if (p1.get().isInternal()) {
            CallEvent<CiscoFinesseCall> conferenceEvent = new CallEvent<CiscoFinesseCall>(cfCall, parts);
            if (p1.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress())) {
                conferenceEvent.setOriginatingPhoneNumber(p1.get().getMediaAddress());
                conferenceEvent.setDirection(CallEvent.PSCallDirection.Outbound);
                logger.debug("Created for p1 Conference Events for Outbound call for status Connected");
            } else {
                conferenceEvent.setOriginatingPhoneNumber(p2.get().getMediaAddress());
                conferenceEvent.setDirection(CallEvent.PSCallDirection.Inbound);
                logger.debug("Created for p1 Call Events for Inbound call for status Connected");
            }

            conferenceEvent.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
            conferenceEvent.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> conferenceEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
            Collection<CallData> cd = conferenceEvent.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }
            ceList.add(conferenceEvent);
        }

        if (p2.get().isInternal()) {
            CallEvent<CiscoFinesseCall> conferenceEvent = new CallEvent<CiscoFinesseCall>(cfCall, parts);
            if (p2.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress())) {
                conferenceEvent.setOriginatingPhoneNumber(p2.get().getMediaAddress());
                conferenceEvent.setDirection(CallEvent.PSCallDirection.Outbound);
                logger.debug("Created for p2 Conference Events for Outbound call for status Connected");
            } else {
                conferenceEvent.setOriginatingPhoneNumber(p1.get().getMediaAddress());
                conferenceEvent.setDirection(CallEvent.PSCallDirection.Inbound);
                logger.debug("Created for p2 Call Events for Inbound call for status Connected");
            }

            conferenceEvent.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
            conferenceEvent.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> conferenceEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
            Collection<CallData> cd = conferenceEvent.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }
            ceList.add(conferenceEvent);
        }

        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createBlindTransferCallEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Optional<Participant> agent1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        if (fce.getState().equals(FinesseCallEvent.CallState.ALERTING)) {
            agent1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ALERTING) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        }
        Optional<Participant> externalParty = participants.stream().filter(p -> !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();

        if (agent1.isPresent() && externalParty.isPresent()) {
            Collection<String> parts = new ArrayList<String>();
            parts.add(agent1.get().getMediaAddress());
            parts.add(externalParty.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce = new CallEvent<CiscoFinesseCall>(cfCall, parts);

            ce.setOriginatingPhoneNumber(fce.getFromAddress());
            ce.setDirection(CallEvent.PSCallDirection.Inbound);
            ce.setExtension(Ccm.Extension.newBuilder().setNumber(agent1.get().getMediaAddress()).build());
            ce.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
            Collection<CallData> cd = ce.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }

            ceList.add(ce);
        } else {
            logger.error("Failed to create blind transfer events. Reason: Not enough participants.");
        }

        return ceList;
    }

    private boolean isEventTransferRinging(FinesseCallEvent fce) {
        return (fce.getMediaProperties().getCallType().equals(MediaProperties.CallType.OFFERED) && fce.getParticipants().size() > 2) && !fce.getEvent().equals(FinesseEvent.Method.DELETE);
    }

    private Collection<CallEvent<CiscoFinesseCall>> createTransferInboundCallEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Optional<Participant> agent1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        Optional<Participant> agent2 = participants.stream().filter(p -> p.getState().equals(Participant.State.ALERTING) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        Optional<Participant> externalParty = participants.stream().filter(p -> p.getState().equals(Participant.State.INITIATED) && !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();

        if (agent1.isPresent() && agent2.isPresent() && externalParty.isPresent()) {
            Collection<String> parts = new ArrayList<String>();
            parts.add(agent2.get().getMediaAddress());
            parts.add(externalParty.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce = new CallEvent<CiscoFinesseCall>(cfCall, parts);

            ce.setOriginatingPhoneNumber(fce.getFromAddress());
            ce.setDirection(CallEvent.PSCallDirection.Inbound);
            ce.setExtension(Ccm.Extension.newBuilder().setNumber(agent2.get().getMediaAddress()).build());
            ce.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
            Collection<CallData> cd = ce.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }

            ceList.add(ce);
        } else {
            logger.info("Ignore Blind transfer event. Reason: Not enough participants.");
        }

        return ceList;
    }
}
