package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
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

    // Builds the ringing events of a consult call: outbound for the initiating party, inbound for the alerting one.
    private Collection<CallEvent<CiscoFinesseCall>> createFullRingingEventsForConsultABC(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst());
        Optional<Participant> p2 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("ALERTING") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        Collection<String> parts = new ArrayList<>();
        parts.add((p1.get()).getMediaAddress());
        parts.add((p2.get()).getMediaAddress());
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, parts);
        ce.setOriginatingPhoneNumber((p1.get()).getMediaAddress());
        ce.setStatus(CallEvent.PSCallStatus.Ringing);
        ce.setDirection(CallEvent.PSCallDirection.Outbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber((p1.get()).getMediaAddress()).build());
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach((e) -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cd = ce.getCallDataList();
        if (cd == null) {

            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Consult ringing events for B {} and C {}.", (p2.get()).getMediaAddress(), (p1.get()).getMediaAddress());
        CiscoFinesseCall cfCallInbound = new CiscoFinesseCall(fce);
        Collection<String> partsInbound = new ArrayList<>();
        partsInbound.add((p2.get()).getMediaAddress());
        partsInbound.add((p1.get()).getMediaAddress());
        CallEvent<CiscoFinesseCall> ceInbound = new CallEvent<>(cfCallInbound, partsInbound);
        ceInbound.setOriginatingPhoneNumber((p1.get()).getMediaAddress());
        ceInbound.setStatus(CallEvent.PSCallStatus.Ringing);
        ceInbound.setDirection(CallEvent.PSCallDirection.Inbound);
        ceInbound.setExtension(Ccm.Extension.newBuilder().setNumber((p2.get()).getMediaAddress()).build());
        Collection<CallVariable> callVariablesInbound = fce.getMediaProperties().getCallVariables();
        callVariablesInbound.forEach((e) -> ceInbound.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cdInbound = ceInbound.getCallDataList();
        if (cdInbound == null) {

            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ceInbound);
        logger.debug("Consult ringing events for B {} and C {}.", (p2.get()).getMediaAddress(), (p1.get()).getMediaAddress());
        CiscoFinesseCall cfCallRepeat = new CiscoFinesseCall(fce);
        Collection<String> partsRepeat = new ArrayList<>();
        partsRepeat.add((p2.get()).getMediaAddress());
        partsRepeat.add((p1.get()).getMediaAddress());
        CallEvent<CiscoFinesseCall> ceRepeat = new CallEvent<>(cfCallRepeat, partsRepeat);
        ceRepeat.setOriginatingPhoneNumber((p1.get()).getMediaAddress());
        ceRepeat.setStatus(CallEvent.PSCallStatus.Ringing);
        ceRepeat.setDirection(CallEvent.PSCallDirection.Inbound);
        ceRepeat.setExtension(Ccm.Extension.newBuilder().setNumber((p2.get()).getMediaAddress()).build());
        Collection<CallVariable> callVariablesRepeat = fce.getMediaProperties().getCallVariables();
        callVariablesRepeat.forEach((e) -> ceRepeat.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cdRepeat = ceRepeat.getCallDataList();
        if (cdRepeat == null) {

            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ceRepeat);
        logger.debug("Consult ringing events for B {} and C {}.", (p2.get()).getMediaAddress(), (p1.get()).getMediaAddress());
        CiscoFinesseCall cfCallOutbound = new CiscoFinesseCall(fce);
        Collection<String> partsOutbound = new ArrayList<>();
        partsOutbound.add((p1.get()).getMediaAddress());
        partsOutbound.add((p2.get()).getMediaAddress());
        CallEvent<CiscoFinesseCall> ceOutbound = new CallEvent<>(cfCallOutbound, partsOutbound);
        ceOutbound.setOriginatingPhoneNumber((p1.get()).getMediaAddress());
        ceOutbound.setStatus(CallEvent.PSCallStatus.Ringing);
        ceOutbound.setDirection(CallEvent.PSCallDirection.Outbound);
        ceOutbound.setExtension(Ccm.Extension.newBuilder().setNumber((p1.get()).getMediaAddress()).build());
        Collection<CallVariable> callVariablesOutbound = fce.getMediaProperties().getCallVariables();
        callVariables.forEach((e) -> ceOutbound.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cdOutbound = ceOutbound.getCallDataList();
        if (cdOutbound == null) {

            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ceOutbound);
        logger.debug("Consult ringing events for B {} and C {}.", (p2.get()).getMediaAddress(), (p1.get()).getMediaAddress());
        return ceList;
    }


    private boolean connectParticipant2ToOriginator(FinesseCallEvent fce, Collection<Participant> participants) {
        if (participants.size() == 3) {
            if (participants.stream().map(Participant::getStateCause).collect(Collectors.toList()).contains("OTHER") && fce.getEvent().equals(FinesseEvent.Method.POST)) {

                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isRequiredToDropBandA(FinesseCallEvent fce, Collection<Participant> participants) {
        if (participants.size() == 3) {
            if (participants.stream().map(Participant::getStateCause).collect(Collectors.toList()).contains("OTHER") && fce.getEvent().equals(FinesseEvent.Method.POST) && participants.stream().collect(Collectors.groupingBy(Participant::getState, Collectors.toList())).entrySet().size() == 1) {

                logger.debug("Requirement is asking to drop B and A at this point in conference.");
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isRequiredToRingWithBandC(FinesseCallEvent fce, Collection<Participant> participants) {
        if (participants.size() == 3) {
            if (participants.stream().map(Participant::getStateCause).collect(Collectors.toList()).contains("OTHER") && fce.getEvent().equals(FinesseEvent.Method.PUT) && haveAllParticipantsACTIVEstate(fce)) {

                logger.debug("Requirement is to send ringing event for B and C to Tenfold app.");
                return true;
            }
            return false;
        }
        return false;
    }



    private boolean isPUTwith1DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent()) {
            logger.debug("isPUTwith1DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isPUTwith1DROPPEDfor2Participants() returning false.");
        return false;
    }


    private boolean isDELETEwith_B_DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getFromAddress()) && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {

            logger.debug("isDELETEwith_B_DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_B_DROPPEDfor2Participants() returning false.");
        return false;
    }


    private boolean isDELETEbDROPPEDfor2PblindTransfer(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        Optional<Participant> p3 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        if (p1.isPresent() && p3.isPresent() && participants.size() == 2) {
            logger.debug("isDELETEbDROPPEDfor2PblindTransfer() returning true.");
            return true;
        }
        logger.debug("isDELETEbDROPPEDfor2PblindTransfer() returning false.");
        return false;
    }


    private boolean isDELETEbDROPPEDfor2PblindTransfer3Agents(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getFromAddress())).findFirst());
        Optional<Participant> p2 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        if (p1.isPresent() && p2.isPresent() && participants.size() == 2) {
            logger.debug("isDELETEbDROPPEDfor2PblindTransfer3Agents() returning true.");
            return true;
        }
        logger.debug("isDELETEbDROPPEDfor2PblindTransfer3Agents() returning false.");
        return false;
    }

    private boolean isDELETEcDROPPEDfor2PblindTransfer3Agents(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getToAddress()) && !p.getMediaAddress().equals(fce.getFromAddress())).findFirst());
        Optional<Participant> p2 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        if (p1.isPresent() && p2.isPresent() && participants.size() == 2) {
            logger.debug("isDELETEcDROPPEDfor2PblindTransfer3Agents() returning true.");
            return true;
        }
        logger.debug("isDELETEcDROPPEDfor2PblindTransfer3Agents() returning false.");
        return false;
    }


    private boolean isDELETE_ConsultRP_2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && !fce.getMediaProperties().getDNIS().equals(fce.getMediaProperties().getDialedNumber()) && (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equals(fce.getFromAddress()))).findFirst()).isPresent() && (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))).findFirst()).isPresent()) {

            logger.debug("isDELETE_ConsultRP_2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETE_ConsultRP_2Participants() returning false.");
        return false;
    }

    private boolean isDELETEwith_A_DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {
            logger.debug("isDELETEwith_A_DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_A_DROPPEDfor2Participants() returning false.");
        return false;
    }

    private boolean isDELETEwith_B_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 3 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getFromAddress()) && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {

            logger.debug("isDELETEwith_B_DROPPEDfor3Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_B_DROPPEDfor3Participants() returning false.");
        return false;
    }

    private boolean isPUTwith_A_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 3 && p1.isPresent()) {
            logger.debug("isPUTwith_A_DROPPEDfor3Participants() returning true.");
            return true;
        }
        logger.debug("isPUTwith_A_DROPPEDfor3Participants() returning false.");
        return false;
    }

    private boolean isPUTwithCdropped3PConferenceACAB(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("OTHER") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 3 && p1.isPresent()) {
            logger.debug("isPUTwithCdropped3PConferenceACAB() returning true.");
            return true;
        }
        logger.debug("isPUTwithCdropped3PConferenceACAB() returning false.");
        return false;
    }

    private boolean isPUT3PBlindTransferACAB(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        Optional<Participant> p2 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && p.getMediaAddress().equals(fce.getFromAddress()))).findFirst());
        Optional<Participant> p3 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ALERTING") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 3 && p1.isPresent() && p2.isPresent() && p3.isPresent()) {
            logger.debug("isPUT3PBlindTransferACAB() returning true.");
            return true;
        }
        logger.debug("isPUT3PBlindTransferACAB() returning false.");
        return false;
    }

    private boolean isPUT2ActivePBlindTransferACAB(FinesseCallEvent fce, Collection<Participant> participants) {
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        Optional<Participant> p3 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 2 && p1.isPresent() && p3.isPresent()) {

            logger.debug("isPUT2ActivePBlindTransferACAB() returning true.");
            return true;
        }
        logger.debug("isPUT2ActivePBlindTransferACAB() returning false.");
        return false;
    }

}
