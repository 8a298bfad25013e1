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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseEventConverter {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);

    /**
     * Function to build the inbound and outbound events of a consult hangup
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConsultHangupEvents(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Throw an event on the call control span for participants of the call */
        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getToAddress());
        incomingparts.add(fce.getFromAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getToAddress()).build());
        ce.setStatus(this.parseCallStatus(fce));

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Created Consult Events for Inbound.");

        /* Throw a call event on the Call Control span for outbound*/
        Collection<String> parts = new ArrayList<>();
        parts.add(fce.getFromAddress());
        parts.add(fce.getToAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
        ce2.setOriginatingPhoneNumber(fce.getFromAddress());
        ce2.setStatus(this.parseCallStatus(fce));
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("Created Consult Events for Outbound. ");

        return ceList;
    }

    /**
     * Function to build the inbound and outbound events of a consult hangup
     * when the consult was made to the DNIS of the call
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConsultToRPHangupEvents(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Throw an event on the call control span for participants of the call */
        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getMediaProperties().getDNIS());
        incomingparts.add(fce.getFromAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getMediaProperties().getDNIS()).build());
        ce.setStatus(this.parseCallStatus(fce));

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Created Consult to RP Events for Inbound.");

        /* Throw a call event on the Call Control span for outbound*/
        Collection<String> parts = new ArrayList<>();
        parts.add(fce.getFromAddress());
        parts.add(fce.getMediaProperties().getDNIS());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
        ce2.setOriginatingPhoneNumber(fce.getMediaProperties().getDNIS());
        ce2.setStatus(this.parseCallStatus(fce));
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("Created Consult Events for Outbound. ");

        return ceList;
    }


    /**
     * Function to create Mandatory Ringing and Connected events for Conference
     */
    private Collection<CallEvent<CiscoFinesseCall>> createMandatoryRingingAndConnectedEvent(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        Participant p1 = fce.getParticipants().stream().filter(p -> p.getMediaAddress().toString().equalsIgnoreCase(fce.getFromAddress())).findFirst().get();
        Participant p2 = fce.getParticipants().stream().filter(p -> !p.getMediaAddress().toString().equalsIgnoreCase(fce.getFromAddress())).findFirst().get();
        /* Throw an event on the call control span for participants of the call */
        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(p1.getMediaAddress());
        incomingparts.add(p2.getMediaAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p1.getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p2.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Ringing);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Conference Mandatory Ringing Event for Inbound for {} and {}.", p1.getMediaAddress() , p2.getMediaAddress());

        Collection<String> parts = new ArrayList<>();
        parts.add(p1.getMediaAddress());
        parts.add(p2.getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
        ce2.setOriginatingPhoneNumber(p1.getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Connected);
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("Conference Mandatory Connected Event for Inbound for {} and {}.", p1.getMediaAddress() , p2.getMediaAddress());

        return ceList;
    }

    /**
     * Function to detect the Wrapup event after an ACD call is completed:
     * a PUT of an ACD_IN call with two participants, one in WRAP_UP state on the
     * agent device at the DNIS, the other ACTIVE at the from address
     */
    private boolean isWrapupAfterACDCall(FinesseCallEvent fce, Collection<Participant> participants) {
        boolean isEventPUT = fce.getEvent().equals(FinesseEvent.Method.PUT);
        boolean areTwoParticipants = fce.getParticipants().size() == 2;
        boolean isEventFromACD = fce.getMediaProperties().getCallType() == MediaProperties.CallType.ACD_IN;
        boolean isWrapUpParticipantPresent = participants.stream().anyMatch(p -> (p.getState().toString().equalsIgnoreCase("WRAP_UP") && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDNIS()) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")));

        boolean isActiveParticipantPresent = participants.stream().anyMatch(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress()) && !p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDNIS())));

        if (isEventPUT && areTwoParticipants && isEventFromACD && isWrapUpParticipantPresent && isActiveParticipantPresent) {
            logger.debug("isWrapupAfterCall() returning true.");
            return true;
        }

        logger.debug("isWrapupAfterCall() returning false.");
        return false;
    }

    /** Function to detect active state for two participants during consult
     * When PUT has state as ACTIVE for two participants: the agent device at the from address,
     * and the dialed number at the to address, which is not the DNIS
     */
    private boolean isPutACTIVEfor2Pconsult(FinesseCallEvent fce, Collection<Participant> participants){
        if ((fce.getEvent().equals(FinesseEvent.Method.PUT)) && (fce.getParticipants().size() == 2) && ((participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress()) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst().isPresent())) &&  ((participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()) && !p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDialedNumber())).findFirst().isPresent()))) {
            logger.debug("isPutACTIVEfor2Pconsult() returning true.");
            return true;
        } else{
            logger.debug("isPutACTIVEfor2Pconsult() returning false.");
            return false;
        }
    }

    /** Function to detect ALERTING state for two participants during consult
     * When PUT has two participants: the agent device at the from address in INITIATED state,
     * and the dialed number at the to address and DNIS in ALERTING state
     */
    private boolean isPutAlerting2Pconsult(FinesseCallEvent fce, Collection<Participant> participants){
        if ((fce.getEvent().equals(FinesseEvent.Method.PUT)) && (fce.getParticipants().size() == 2) && ((participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress()) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst().isPresent())) &&  ((participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ALERTING") && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()) && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDialedNumber())).findFirst().isPresent()))) {
            logger.debug("isPutAlerting2Pconsult() returning true.");
            return true;
        } else{
            logger.debug("isPutAlerting2Pconsult() returning false.");
            return false;
        }
    }

    /** Function to create connect events after the consult call is answered
     * There are two ACTIVE participants: the one at the from address, and the
     * consult destination at the dialed number and to address
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConnectedEventsForConsultABC(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p2 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Throw an event on the call control span for participants of the call */
        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p2.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Connected);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("createConnectedEventsForConsultABC for {} and {}.", p1.get().getMediaAddress() , p2.get().getMediaAddress());

        Collection<String> parts = new ArrayList<>();
        parts.add(p2.get().getMediaAddress());
        parts.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
        ce2.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Connected);
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("createConnectedEventsForConsultABC for {} and {}.", p1.get().getMediaAddress() , p2.get().getMediaAddress());


        return ceList;
    }

    /** Function to create ringing events when the agent places a consult call
     * The participant in INITIATED state at the from address is the agent,
     * the to address is the device on which the consult call is placed
     */
    private Collection<CallEvent<CiscoFinesseCall>> createRingingEventsForConsultABC(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Participant p2 = new Participant();
        p2.setMediaAddress(fce.getToAddress());
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /*Throw the first call event on call control span for consult */
        Collection<String> parts2 = new ArrayList<>();
        parts2.add(p2.getMediaAddress());
        parts2.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce0 = new CallEvent<>(cfCall, parts2);
        ce0.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce0.setStatus(CallEvent.PSCallStatus.Ringing);
        ce0.setDirection(CallEvent.PSCallDirection.Inbound);
        ce0.setExtension(Ccm.Extension.newBuilder().setNumber(p2.getMediaAddress()).build());

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce0.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd = ce0.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce0);
        logger.debug("Consult ringing events for B {} and C {}.", p2.getMediaAddress(), p1.get().getMediaAddress());

        /*Throw the Second Ringing event on call control span for consult */
        Collection<String> parts0 = new ArrayList<>();
        parts0.add(p1.get().getMediaAddress());
        parts0.add(p2.getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts0);
        ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Ringing);
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("Consult ringing events for B {} and C {}.", p2.getMediaAddress(), p1.get().getMediaAddress());
        return ceList;
    }

    /** Function to create the connected events of a blind transfer
     * The ACTIVE participant is the transfer destination (dialed number, DNIS and to address),
     * the ALERTING agent device is the other party; two events are thrown between them,
     * one in each direction
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConnectedEventsBCForBlindTransferACAB(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress())).findFirst();
        Optional<Participant> p2 = participants.stream().filter(p-> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Optional<Participant> p3 = participants.stream().filter(p-> p.getState().toString().equalsIgnoreCase("ALERTING") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Event from the alerting agent device to the transfer destination */


        Collection<String> incomingparts2 = new ArrayList<>();
        incomingparts2.add(p1.get().getMediaAddress());
        incomingparts2.add(p3.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce3 = new CallEvent<>(cfCall, incomingparts2);
        ce3.setOriginatingPhoneNumber(p3.get().getMediaAddress());
        ce3.setDirection(CallEvent.PSCallDirection.Inbound);
        ce3.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce3.setStatus(this.parseCallStatus(fce));

        Collection<CallVariable> callVariables3 = fce.getMediaProperties().getCallVariables();
        callVariables3.forEach(e -> ce3.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

        Collection<CallData> cd3 = ce3.getCallDataList();
        if (cd3 == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce3);
        logger.debug("createConnectedEventsBCForBlindTransferACAB for B {} and C {}.", p3.get().getMediaAddress(), p1.get().getMediaAddress());

        /* Event from the transfer destination to the alerting agent device */
        Collection<String> parts2 = new ArrayList<>();
        parts2.add(p3.get().getMediaAddress());
        parts2.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce4 = new CallEvent<>(cfCall, parts2);
        ce4.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce4.setStatus(this.parseCallStatus(fce));
        ce4.setDirection(CallEvent.PSCallDirection.Inbound);
        ce4.setExtension(Ccm.Extension.newBuilder().setNumber(p3.get().getMediaAddress()).build());

        Collection<CallVariable> callVariables4 = fce.getMediaProperties().getCallVariables();
        callVariables4.forEach(e -> ce4.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cd4 = ce4.getCallDataList();
        if (cd4 == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce4);
        logger.debug("createConnectedEventsBCForBlindTransferACAB for C {} and B  {}.", p1.get().getMediaAddress(), p3.get().getMediaAddress());
        return ceList;
    }




}
