package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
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

    private CiscoFinesseAdapter finesseAdapter;

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForA(FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        Participant p2 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")).findFirst().get();

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getFromAddress());
        incomingparts.add(p2.getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p2.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Conference Mandatory Hangup Events for Inbound.");

        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupForAandB_3participants(FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst();

        String extensionA = fce.getToAddress();
        String extensionC = fce.getParticipants().stream().filter(p -> !p.getState().toString().equalsIgnoreCase("DROPPED") && !p.getMediaAddress().equals(fce.getToAddress())).findFirst().get().getMediaAddress();

        finesseAdapter.hangupCallRemotely(extensionA, fce);
        finesseAdapter.hangupCallRemotely(extensionA, fce);

        // first event A-B
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(p1.get().getMediaAddress()); // B
        incomingparts.add(fce.getToAddress());  // A

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getToAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandB_3participants(): InboundB_A.");

        // second event B-A
        Collection<String> incomingparts2 = new ArrayList<>();

        incomingparts2.add(fce.getToAddress()); // A
        incomingparts2.add(p1.get().getMediaAddress()); //B

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, incomingparts2);
        ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());  // B
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getToAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("createConferenceHangupEventsForAandB_3participants(): InboundA_B.");

        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceACABHangupForAandB3P(FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()))).findFirst();
        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> ((p.getState().toString().equalsIgnoreCase("ACTIVE")) && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress()))).findFirst();
        Optional<Participant> p3 = fce.getParticipants().stream()
                .filter(p -> ((p.getState().toString().equalsIgnoreCase("ACTIVE")) && !p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())
                                && !p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()))).findFirst();
        String extensionA = p2.get().getMediaAddress();

        finesseAdapter.hangupCallRemotely(extensionA, fce);

        // first event A-C
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(p2.get().getMediaAddress()); // A
        incomingparts.add(p1.get().getMediaAddress());  // C

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p1.get().getMediaAddress()); // C
        ce.setDirection(CallEvent.PSCallDirection.Outbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("createConferenceACABHangupForAandB3P(): OutboundA_C.");

        // second event A-B
        Collection<String> incomingparts2 = new ArrayList<>();

        incomingparts2.add(p2.get().getMediaAddress()); // A
        incomingparts2.add(p3.get().getMediaAddress());  // B

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, incomingparts2);
        ce2.setOriginatingPhoneNumber(p3.get().getMediaAddress());  // B
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("createConferenceACABHangupForAandB3P(): OutboundA_B.");

        // Third event C-A
        Collection<String> incomingparts3 = new ArrayList<>();

        incomingparts3.add(p1.get().getMediaAddress()); // C
        incomingparts3.add(p2.get().getMediaAddress());  // A

        CallEvent<CiscoFinesseCall> ce3 = new CallEvent<>(cfCall, incomingparts3);
        ce3.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce3.setDirection(CallEvent.PSCallDirection.Inbound);
        ce3.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce3.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables3 = fce.getMediaProperties().getCallVariables();
        callVariables3.forEach(e -> {
            ce3.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd3 = ce3.getCallDataList();
        if (cd3 == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce3);
        logger.debug("createConferenceACABHangupForAandB3P(): InboundA_C.");

        // Fourth event B-A
        Collection<String> incomingparts4 = new ArrayList<>();

        incomingparts4.add(p3.get().getMediaAddress()); // B
        incomingparts4.add(p2.get().getMediaAddress());  // A

        CallEvent<CiscoFinesseCall> ce4 = new CallEvent<>(cfCall, incomingparts4);
        ce4.setOriginatingPhoneNumber(p2.get().getMediaAddress());  // A
        ce4.setDirection(CallEvent.PSCallDirection.Inbound);
        ce4.setExtension(Ccm.Extension.newBuilder().setNumber(p3.get().getMediaAddress()).build());
        ce4.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce4.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce4.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce4);
        logger.debug("createConferenceACABHangupForAandB3P(): InboundA_B.");
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForAandB_3participants (FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst();
        // first event A-B
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(p1.get().getMediaAddress()); // B
        incomingparts.add(fce.getToAddress());  // A

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getToAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        for (CallData cdata : cd) {
            logger.debug("callAttachedData: size: {} for loop: {}", cd.size(), cdata.getKey() + "_" + cdata.getValue());
        }
        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandB_3participants(): InboundB_A.");

        // second event B-A
        Collection<String> incomingparts2 = new ArrayList<>();

        incomingparts2.add(fce.getToAddress()); // A
        incomingparts2.add(p1.get().getMediaAddress()); //B

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, incomingparts);
        ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());  // B
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getToAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();

        for (CallData cdata : cd) {
            logger.debug("callAttachedData: size: {} for loop: {}", cd.size(), cdata.getKey() + "_" + cdata.getValue());
        }
        ceList.add(ce2);
        logger.debug("createConferenceHangupEventsForAandB_3participants(): InboundA_B.");
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForAandCwith3Participants(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        // first event A-C
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(fce.getFromAddress()); // A
        incomingparts.add(p1.getMediaAddress());  // C

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandCwithWhenParticipants(): Hangup Event for Inbound.");
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForB(FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getFromAddress());
        incomingparts.add(p1.getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);
        // Add list of callData from specified CallVariables.
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Conference Mandatory Hangup Events for Inbound.");

        return ceList;
    }
    private Collection<CallEvent<CiscoFinesseCall>> createHeldEvents(FinesseCallEvent fce, Collection<Participant> participants) {

        Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.HELD)).findFirst();
        Optional<Participant> part2 = participants.stream().filter(p -> !p.getState().equals(Participant.State.HELD)).findFirst();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        if (part1.isPresent()) {
            if (part1.get().isInternal()) {
                // Create Events for internal Call
                CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Held, cfCall, CallEvent.PSCallDirection.Outbound, part1, part2);
                callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
                if (part1.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress())) {
                    // Outbound Generate
                    callEvent.setOriginatingPhoneNumber(part1.get().getMediaAddress());
                    callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
                    logger.debug("Created Held Events for Outbound");
                } else {
                    // Inbound Generate
                    callEvent.setOriginatingPhoneNumber(part2.get().getMediaAddress());
                    callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
                    logger.debug("Created Held Events for Inbound");
                }

                // Add list of callData from specified CallVariables.
                Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
                callVariables.forEach(e -> {
                    callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
                });
                Collection<CallData> cd = callEvent.getCallDataList();
                if (cd == null) {
                    logger.debug("callAttachedData:is empty");
                }
                ceList.add(callEvent);
            }
        } else {
            logger.info("Failed to create Call Events for call for Held. Reason: Insufficient participants");
        }

        return ceList;
    }

}
