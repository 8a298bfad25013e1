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

    private Collection<CallEvent<CiscoFinesseCall>> createHangupEvents(FinesseCallEvent fce, Collection<Participant> participants, CallEvent.PSCallDirection direction) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

        // Filter 'real' parties
        Optional<Participant> part1 = participants
                .stream()
                .filter(p -> (p.getState().equals(Participant.State.DROPPED) || p.getState().equals(Participant.State.WRAP_UP)) && p.isInternal())
                .findFirst();


        Optional<Participant> part2 = participants
                .stream()
                .filter(p -> !p.isInternal())
                .findFirst();

        logger.debug("createHangupEvents():fce.isVoicemail() = {}",fce.isVoicemail());
        if (part1.isPresent()) {
            Collection<String> parts = new ArrayList<>();
            //fix for missing part2 calls
            if(!part2.isPresent()||(fce.isVoicemail()&&part1.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress()))){
                //create fake particpant if part2 is missing or voicemail with internal part1
                Participant participant= new Participant();
                if(part1.get().getMediaAddress().equalsIgnoreCase(fce.getToAddress())){
                    //incoming call to call center
                    participant.setMediaAddress(fce.getFromAddress());
                }else{
                    //all others should be outgoing
                    participant.setMediaAddress(fce.getToAddress());
                }
                part2=Optional.of(participant);
            }
            parts.add(part1.get().getMediaAddress());
            parts.add(part2.get().getMediaAddress());
            logger.debug("createHangupEvents(): part1: {}, part2: {}", part1.get().getMediaAddress(), part2.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall,parts);

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> {
                ce.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
            });

            Collection<CallData> cd = ce.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }

            ce.setOriginatingPhoneNumber(fce.getFromAddress());
            //check for blind Xfer Hangup Events
            if(participants.size()==1&&fce.getFromAddress().equalsIgnoreCase(part1.get().getMediaAddress())){
                ce.setDirection(CallEvent.PSCallDirection.Outbound);
            }else{
                ce.setDirection(direction);
            }
            ce.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
            ce.setStatus(CallEvent.PSCallStatus.Hangup);
            ceList.add(ce);

           if(!fce.getFromAddress().equalsIgnoreCase(part2.get().getMediaAddress())) {
                //generate hang up call event for second party
                parts = new ArrayList<>();
                parts.add(part1.get().getMediaAddress());
                parts.add(part2.get().getMediaAddress());
                logger.debug("createBlindTransferHangupEvents_2(): part1: {}, part2: {}", part1.get().getMediaAddress(), part2.get().getMediaAddress());
                CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
                ce2.setOriginatingPhoneNumber(part2.get().getMediaAddress());
                //check for blind Xfer Hangup Events
                if(participants.size()==1&&fce.getFromAddress().equalsIgnoreCase(part1.get().getMediaAddress())){
                    ce2.setDirection(CallEvent.PSCallDirection.Outbound);
                }else{
                    ce2.setDirection(direction);
                }
                ce2.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
                ce2.setStatus(CallEvent.PSCallStatus.Hangup);

                callVariables = fce.getMediaProperties().getCallVariables();
                callVariables.forEach(e -> {
                    ce2.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
                });

                cd = ce2.getCallDataList();
                if (cd == null) {
                    logger.debug("callAttachedData:is empty");
                }

                ceList.add(ce2);

            }
        }
        return ceList;
    }
    private Collection<CallEvent<CiscoFinesseCall>> createBHangupEventsBlindTransfer3Agents(FinesseCallEvent fce) {

        //filter parties


        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") ) && (p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && ((!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) && (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))))&& (p.getMediaAddress().equals(fce.getFromAddress())))
                .findFirst();

        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("") ) && (p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && ((!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) && (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))))&& ((!p.getMediaAddress().equals(fce.getFromAddress())) && (!p.getMediaAddress().equals(fce.getToAddress()))))
                .findFirst();



            Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
            CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

            //B-C call related to B-A
            Collection<String> incomingparts = new ArrayList<>();
            incomingparts.add(p1.get().getMediaAddress());
            incomingparts.add(p2.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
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
            logger.debug("createHangupEventsBlindTransfer3Agents(): InboundB_C.");



            //C-B call related to B-A
            Collection<String> incomingparts2 = new ArrayList<>();
            incomingparts2.add(p2.get().getMediaAddress());
            incomingparts2.add(p1.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall,incomingparts2);

            ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());
            ce2.setDirection(CallEvent.PSCallDirection.Inbound);
            ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
            ce2.setStatus(CallEvent.PSCallStatus.Hangup);

            callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> {
                ce2.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
            });

            cd = ce2.getCallDataList();
            if (cd == null) {
                logger.debug("callAttachedData:is empty");
            }

            ceList.add(ce2);
            logger.debug("createHangupEventsBlindTransfer3Agents(): InboundC_B.");


        return ceList;

    }

    private Collection<CallEvent<CiscoFinesseCall>> createCHangupEventsBlindTransfer3Agents(FinesseCallEvent fce) {

        //filter parties


        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") ) && (p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && ((!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) && (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))))&& ((!p.getMediaAddress().equals(fce.getToAddress())) && (!p.getMediaAddress().equals(fce.getFromAddress()))))
                .findFirst();

        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("") ) && (p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && ((!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) && (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))))&& (p.getMediaAddress().equals(fce.getFromAddress()))&& ((!p.getMediaAddress().equals(fce.getToAddress()))))
                .findFirst();



        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p2.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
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
        logger.debug("createHangupEventsBlindTransfer3Agents(): InboundB_C.");


        Collection<String> incomingparts2 = new ArrayList<>();
        incomingparts2.add(p2.get().getMediaAddress());
        incomingparts2.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall,incomingparts2);

        ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce2.setDirection(CallEvent.PSCallDirection.Inbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p2.get().getMediaAddress()).build());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
        });

        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }

        ceList.add(ce2);
        logger.debug("createHangupEventsBlindTransfer3Agents(): InboundC_B.");


        return ceList;

    }


    private Collection<CallEvent<CiscoFinesseCall>> createHangupEventsBlindTransferACAB(FinesseCallEvent fce, Collection<Participant> participants) {

        //filter parties

        Optional<Participant> p1 = participants.stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("")) && ((p.getMediaAddressType().equalsIgnoreCase("")) && ((p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()))) && (p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())) && (p.getMediaAddress().equals(fce.getToAddress()))))
                .findFirst();

        Optional<Participant> p3 = participants.stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("")) && ((p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")) && ((!p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())) && (!p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())))) && ((!p.getMediaAddress().equals(fce.getFromAddress())) && (!p.getMediaAddress().equals(fce.getToAddress()))))
                .findFirst();




        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p3.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, incomingparts);
        ce.setOriginatingPhoneNumber(p3.get().getMediaAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(p1.get().getMediaAddress()).build());
        ce.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });

        Collection<CallData> cd = ce.getCallDataList();
        if (cd != null) {
            try {
                logger.debug("callAttachedData: {}", ce.getCallDataList().stream().map(CallData::toJson).collect(Collectors.toList()));
            } catch (Exception expx) {
                logger.error("callAttachedData has an exception: {}", expx);
            }
        }

        ceList.add(ce);
        logger.debug("createHangupEventsBlindTransferACAB for Inbound.");

        //Blind Transfer event A-B Outbound
        Collection<String> parts = new ArrayList<>();
        parts.add(p3.get().getMediaAddress());
        parts.add(p1.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
        ce2.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce2.setStatus(CallEvent.PSCallStatus.Hangup);
        ce2.setDirection(CallEvent.PSCallDirection.Outbound);
        ce2.setExtension(Ccm.Extension.newBuilder().setNumber(p3.get().getMediaAddress()).build());

        callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce2.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });

        cd = ce2.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData: is empty");
        }

        ceList.add(ce2);
        logger.debug("createHangupEventsBlindTransferACAB Outbound. ");


        Collection<String> incomingparts3 = new ArrayList<>();
        incomingparts3.add(fce.getFromAddress());
        incomingparts3.add(p3.get().getMediaAddress());
        CallEvent<CiscoFinesseCall> ce3 = new CallEvent<>(cfCall, incomingparts3);
        ce3.setOriginatingPhoneNumber(p3.get().getMediaAddress());
        ce3.setDirection(CallEvent.PSCallDirection.Inbound);
        ce3.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());
        ce3.setStatus(CallEvent.PSCallStatus.Hangup);

        Collection<CallVariable> callVariables3 = fce.getMediaProperties().getCallVariables();
        callVariables3.forEach(e -> {
            ce3.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });

        Collection<CallData> cd3 = ce3.getCallDataList();
        if (cd3 != null) {
            try {
                logger.debug("callAttachedData: {}", ce3.getCallDataList().stream().map(CallData::toJson).collect(Collectors.toList()));
            } catch (Exception expx) {
                logger.error("callAttachedData has an exception: {}", expx);
            }
        }

        ceList.add(ce3);
        logger.debug("createHangupEventsBlindTransferACAB for Inbound CA.");

        Collection<String> parts4 = new ArrayList<>();
        parts4.add(p3.get().getMediaAddress());
        parts4.add(fce.getFromAddress());
        CallEvent<CiscoFinesseCall> ce4 = new CallEvent<>(cfCall, parts4);
        ce4.setOriginatingPhoneNumber(p1.get().getMediaAddress());
        ce4.setStatus(CallEvent.PSCallStatus.Hangup);
        ce4.setDirection(CallEvent.PSCallDirection.Outbound);
        ce4.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());

        Collection<CallVariable> callVariables4 = fce.getMediaProperties().getCallVariables();
        callVariables4.forEach(e -> {
            ce4.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM);
        });

        Collection<CallData> cd4 = ce4.getCallDataList();
        if (cd4 != null) {
            try {
                logger.debug("callAttachedData: {}", ce4.getCallDataList().stream().map(CallData::toJson).collect(Collectors.toList()));
            } catch (Exception expx) {
                logger.error("callAttachedData has an exception: {}", expx);
            }

        } else {

            logger.debug("callAttachedData: is empty");
        }

        ceList.add(ce4);
        logger.debug("createHangupEventsBlindTransferACAB AC ");

        return ceList;

    }

    private Collection<CallEvent<CiscoFinesseCall>> createXferredHangupEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

        Optional<Participant> part2 = participants
                .stream()
                .filter(p-> !p.isInternal())
                .findFirst();

        // Create separate InboundHangup event between each internal phone address

        participants
                .stream()
                .filter(p -> p.getState().equals(Participant.State.DROPPED) && p.isInternal())
                .forEach(participant -> {
                    Collection<String> parts = new ArrayList<>();
                    parts.add(participant.getMediaAddress());
                    parts.add(part2.get().getMediaAddress());
                    CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall,parts);
                    ce.setOriginatingPhoneNumber(fce.getFromAddress());
                    ce.setDirection(CallEvent.PSCallDirection.Inbound); // always inbound for xferred internal hangups
                    ce.setExtension(Ccm.Extension.newBuilder().setNumber(part2.get().getMediaAddress()).build());
                    ce.setStatus(CallEvent.PSCallStatus.Hangup);

                    if (fce.isConsult() || fce.isTransfer()){
                        final Collection<String> parentCallParticipants = getParentCallParticipants(fce);
                        ce.linkParentCall(parentCallParticipants);
                    }

                    Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
                    callVariables.forEach(e -> {
                        ce.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
                    });

                    Collection<CallData> cd = ce.getCallDataList();
                    if (cd == null) {
                        logger.debug("callAttachedData:is empty");
                    }

                    ceList.add(ce);
                });
        return ceList;
    }

    private Collection<CallEvent<CiscoFinesseCall>> createInboundCallEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall((fce));

        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall,participants.stream().map(p-> p.getMediaAddress()).collect(Collectors.toList()));
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getToAddress()).build());
        ce.setStatus(parseCallStatus(fce));

        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach(e -> {
            ce.addCallData(e.getName(),e.getValue(),CallData.CallDataSource.CUSTOM);
        });

        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {
            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);

        return ceList;
    }

}
