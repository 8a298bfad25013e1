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
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseEventConverter {
    private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);

    private Collection<CallEvent<CiscoFinesseCall>> createMandatoryHangupEvents2(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        //Inbound Event - Conference A-B

        Participant p1 = fce.getParticipants().stream()
                .filter(p -> (p.getStateCause().equalsIgnoreCase("OTHER")))
                .findFirst()
                .get();

        Participant p2 = fce.getParticipants().stream()
                .filter(p -> (!p.getStateCause().equalsIgnoreCase("OTHER") &&
                        p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")))
                .findFirst()
                .get();

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p1.getMediaAddress());
        incomingparts.add(p2.getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p2.getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd != null) {
            try {
                logger.debug("callAttachedData: {}", ce.getCallDataList().stream().map(e -> e.toJson()).collect(Collectors.toList()));
            } catch (Exception expx) {
                logger.error("callAttachedData has an exception: {}", expx);
            }
        }

        ceList.add(ce);
        logger.debug("Conference Mandatory Hangup Events for Inbound.");
        //====================-Inbound Event 1 created -=================================================================================//

        //Outbound Event - Conference A-B
        Collection<String> parts = new ArrayList();
        parts.add(p1.getMediaAddress());
        parts.add(p2.getMediaAddress());

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, parts);
        ce2.setOriginatingPhoneNumber(p1.getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p1.getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });

        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData: is empty");
        }

        ceList.add(ce2);
        logger.debug("Conference Mandatory Hangup Events for Outbound. ");
        //====================-Outbound Event 2 created -============================================//
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForBCandBA(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        //Inbound Event - Conference B-C

        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED")))
                .findFirst();

        Collection<String> parts = new ArrayList();
        parts.add(p1.get().getMediaAddress());
        parts.add(fce.getToAddress());

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, parts);
        ce2.setOriginatingPhoneNumber(fce.getToAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce2);
        logger.debug("createConferenceHangupEventsForBA(): Inbound2. ");

        //====================-Inbound Event 1 created -====================================================================//

        //Inbound Event - Conference B-A

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(fce.getFromAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForBandC(): Inbound1.");
        //====================-Inbound Event 2 created -=======================================================================
        return ceList;
    }


    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForAandB2(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        //Inbound Event - Conference A-B

        //this gives us the from address for the inbound event
        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED")))
                .findFirst();

        //this gives us the to address for the inbound event:
        //the DNIS when present, otherwise the from address
        Participant p2 = new Participant();
        String p2MediaAddressOption1 = fce.getFromAddress();
        String p2MediaAddressOption2 = fce.getMediaProperties().getDNIS();
        if (!p2MediaAddressOption2.equalsIgnoreCase("") && !p2MediaAddressOption2.isEmpty()) {
            p2.setMediaAddress(p2MediaAddressOption2);
        } else {
            p2.setMediaAddress(p2MediaAddressOption1);
        }

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p2.getMediaAddress());
        incomingparts.add(p1.get().getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p2.getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandB(): Inbound1.");
        //====================-Inbound Event 1 created -===============================================================================================================//

        //Inbound Event 2

        Collection<String> parts = new ArrayList();
        parts.add(p1.get().getMediaAddress());
        parts.add(p2.getMediaAddress());

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, parts);
        ce2.setOriginatingPhoneNumber(p2.getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce2);
        logger.debug("createConferenceHangupEventsForAandB(): Inbound2. ");
        //====================-Inbound Event 2 created -========================================================================================//
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForAandC(FinesseCallEvent fce) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        //Inbound Event - Conference A-C

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(fce.getToAddress());
        incomingparts.add(fce.getFromAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getToAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandC(): Inbound1.");
        //====================-Inbound Event 1 created -===============================================================================================================//

        //Inbound Event - Conference A-C

        Collection<String> incomingparts2 = new ArrayList();
        incomingparts2.add(fce.getFromAddress());
        incomingparts2.add(fce.getToAddress());

        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, incomingparts2);
        ce2.setOriginatingPhoneNumber(fce.getToAddress());
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce2);
        logger.debug("createConferenceHangupEventsForAandC(): Inbound2.");
        //====================-Inbound Event 2 created -=============================================================================//
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createBlindTransferHangupEventsForAandC(FinesseCallEvent fce) {
        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") &&
                        (p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) &&
                        (p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) &&
                        (p.getMediaAddress().equals(fce.getToAddress())))
                .findFirst();

        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("INITIATED")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        (p.getMediaAddress().equals(fce.getFromAddress())))
                .findFirst();

        fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ALERTING")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) &&
                        (!p.getMediaAddress().equals(fce.getFromAddress())) &&
                        (!p.getMediaAddress().equals(fce.getToAddress())))
                .findFirst();


        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p2.get().getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce);
        logger.debug("createBlindTransferHangupEventsForAandC(): Inbound C-A.");
        //====================-Inbound Event 1 created -===========================================//

        Collection<String> incomingparts2 = new ArrayList();
        incomingparts2.add(p2.get().getMediaAddress());
        incomingparts2.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, incomingparts2);
        ce2.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce2);
        logger.debug("createBlindTransferHangupEventsForAandC(): Outbound A-C.");
        //====================-Outbound Event 2 created -===========================================//
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createBlindTransferHangupEventsForAandB(FinesseCallEvent fce) {
        fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") &&
                        (p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) &&
                        (p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) &&
                        (p.getMediaAddress().equals(fce.getToAddress())))
                .findFirst();

        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        (p.getMediaAddress().equals(fce.getFromAddress())))
                .findFirst();

        Optional<Participant> p3 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ALERTING")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) &&
                        !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) &&
                        !p.getMediaAddress().equals(fce.getFromAddress()) &&
                        !p.getMediaAddress().equals(fce.getToAddress()))
                .findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<String> incomingparts2 = new ArrayList();
        incomingparts2.add(p2.get().getMediaAddress());
        incomingparts2.add(p3.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent(cfCall, incomingparts2);
        ce2.setOriginatingPhoneNumber(p2.get().getMediaAddress());
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p3.get().getMediaAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables2 = fce.getMediaProperties().getCallVariables();
        callVariables2.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd2 = ce2.getCallDataList();
        if (cd2 == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce2);
        logger.debug("createBlindTransferHangupEventsForAandB(): Inbound B-A.");
        ///===================-Inbound Event 1 finished -==========================================================
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createBlindTransferConnectedEvents3Agents(FinesseCallEvent fce) {
        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) &&
                        (p.getMediaAddress().equals(fce.getFromAddress())))
                .findFirst();

        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE")) &&
                        p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) &&
                        (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) &&
                        (!p.getMediaAddress().equals(fce.getFromAddress())) &&
                        (!p.getMediaAddress().equals(fce.getToAddress()))
                )
                .findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList();
        final CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p2.get().getMediaAddress());

        CallEvent<CiscoFinesseCall> ce = new CallEvent(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Connected);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce);
        logger.debug("createBlindTransferConnectedEvents3Agents(): C-A");
        //====================-Inbound Event 1 created -=========================================//

        incomingparts = new ArrayList();
        incomingparts.add(p2.get().getMediaAddress());
        incomingparts.add(p1.get().getMediaAddress());

        CallEvent<CiscoFinesseCall> ce1 = new CallEvent(cfCall, incomingparts);
        ce1.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce1.setDirection(CallEvent.PSCallDirection.Outbound);
        ce1.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
        ce1.setStatus(CallEvent.PSCallStatus.Connected);

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce1.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });
        cd = ce1.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce1);
        logger.debug("createBlindTransferConnectedEvents3Agents(): A-C");
        return ceList;
    }
}
