package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.google.gson.Gson;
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
import java.util.Collections;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CiscoFinesseEventConverter {
    final private static Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);
    private CiscoFinesseAdapter finesseAdapter;

    public CiscoFinesseEventConverter() {

    }

    public CiscoFinesseEventConverter(CiscoFinesseAdapter finesseAdapter) {
        this.finesseAdapter = finesseAdapter;
    }

    /**
     * Converts Finesse call events into a Collection of TF CallEvents.
     * The events created depend on the call type (outbound, inbound, consult, transfer,
     * conference, offered blind transfer), the event method (POST / PUT / DELETE)
     * and the state of the participants.
     *
     * @param fce Finesse Call Event
     */
    public Collection<CallEvent<CiscoFinesseCall>> createCallEvents(FinesseCallEvent fce) {
        Collection<Participant> participants = fce.getParticipants();
        if (shouldProcess(participants, fce)) {
            if (fce.isOutbound()) {
                logger.debug("Outbound call: ");
                if (fce.getEvent().equals(FinesseEvent.Method.POST) && participants.size() == 2) {
                    logger.debug("Outbound call: createRingingEvents");
                    return createRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getState().equals(FinesseCallEvent.CallState.INITIATED)) {
                    logger.debug("Outbound call: createOutboundRingingEvents");
                    return createOutboundRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getState().equals(FinesseCallEvent.CallState.ACTIVE)) {

                    logger.debug("Outbound call: createConnectedEvents");
                    Collection<CallEvent<CiscoFinesseCall>> tfEvents = createConnectedEvents(fce, participants);
                    logger.debug("Outbound call: createHeldEvents for participants {}", new Gson().toJson(participants));
                    tfEvents.addAll(createHeldEvents(fce, participants));
                    return tfEvents;
                } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                    logger.debug("Outbound call: createHangupEvents");
                    return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Outbound);
                } else if (isPUT3PBlindTransferACAB(fce, participants)) {
                    logger.debug("Outbound call: isPUT3PBlindTransferACAB: createBlindTransferHangupEventsForAandC");
                    return createBlindTransferHangupEventsForAandC(fce);
                } else {
                    return Collections.EMPTY_LIST;
                }
            } else if (fce.isInbound() || fce.isConsult()) {
                // Inbound Call || ConsultCall
                if (fce.getEvent().equals(FinesseEvent.Method.POST)) {
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createRingingEvents");
                    return createRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT)) {
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createConnectedEvents");
                    Collection<CallEvent<CiscoFinesseCall>> tfEvents = Collections.EMPTY_LIST;

                    if (isPUT1PTransferABC(fce, participants)) {

                        logger.debug("ConsultCall call: createRingingEventsForConsultABC");
                        tfEvents = createRingingEventsForConsultABC(fce, participants);
                    } else if (isPutACTIVEfor2Pconsult(fce, participants)) {
                        logger.debug("ConsultCall call: createConnectedEventsForConsultABC");
                        tfEvents = createConnectedEventsForConsultABC(fce, participants);
                    } else if (isPutAlerting2Pconsult(fce, participants)) {
                        logger.debug("ConsultCall call: createFullRingingEventsForConsultABC");
                        tfEvents = createFullRingingEventsForConsultABC(fce, participants);
                    } else if (isWrapupAfterACDCall(fce, participants)) {
                        logger.debug("Inbound call: isWrapupAfterCall");
                        tfEvents = createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                    } else {
                        tfEvents = createConnectedEvents(fce, participants);
                    }
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createHeldEvents for participants {}", new Gson().toJson(participants));

                    if (fce.isConsult()) {
                        String keyConsultHeld = getConsultParticipants(participants);
                        logger.debug("Held event for keyConsult: {}", keyConsultHeld);

                        String chc = new Gson().toJson(CiscoFinesseAdapter.consultHeldCounter);
                        logger.debug("consultHeldCounter content {}", chc.equalsIgnoreCase("") ? "Empty" : chc);
                        if (CiscoFinesseAdapter.consultHeldCounter.containsKey(keyConsultHeld)) {
                            Integer count = CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld);
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter contains {}. Count is: {}", keyConsultHeld, count);
                            count++;
                            CiscoFinesseAdapter.consultHeldCounter.put(keyConsultHeld, count);
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter count is {} after increasing it", CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld));
                        } else {
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter does not contain {}. Adding first entry with counter 1", keyConsultHeld);
                            CiscoFinesseAdapter.consultHeldCounter.put(keyConsultHeld, 1);
                        }

                        // Send Held Event only if counter < 2.

                        if (CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld) < 2) {
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter has counter less than 2. Creating held event.");
                            tfEvents.addAll(createHeldEvents(fce, participants));
                        }
                    } else {
                        tfEvents.addAll(createHeldEvents(fce, participants));
                    }
                    return tfEvents;
                } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createHangupEvents");
                    return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                } else {
                    return Collections.EMPTY_LIST;
                }
            } else if (fce.isTransfer()) {
                if (fce.getEvent().equals(FinesseEvent.Method.POST)) {
                    logger.debug("Transfer call: createXferredRingingEvents");
                    return createXferredRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT)) {
                    logger.debug("Transfer call: createConnectedEvents");
                    return createConnectedEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                    if (fce.getState().equals(FinesseCallEvent.CallState.DROPPED)) {
                        logger.debug("Transfer call: createXferredHangupEvents");
                        return createXferredHangupEvents(fce, participants);
                    } else {
                        logger.debug("Transfer call: createHangupEvents");
                        return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                    }
                } else {
                    return Collections.EMPTY_LIST;
                }
            } else {

                if (haveAllParticipantsDropped(fce)) {
                    // All participants are in DROPPED state.
                    if (fce.getMediaProperties().getCallType().equals(MediaProperties.CallType.CONFERENCE)) {
                        // Conference hangups are skipped when all participants are dropped.
                        logger.debug("For Conference requirement per PR246 is to skip the hangup if all participants are in dropped state");
                        return Collections.EMPTY_LIST;
                    } else {
                        // All participants are in dropped state and the call is not a conference
                        if (isDELETE_ConsultRP_2Participants(fce, participants)) {
                            // Hangup after a consult to a route point
                            return createConsultToRPHangupEvents(fce);
                        } else {
                            logger.debug("All Participants Dropped call: createConsultHangupEvents");
                            return createConsultHangupEvents(fce);
                        }
                    }
                } else {
                    // This is a conference call...
                    if (fce.getMediaProperties().getCallType().equals(MediaProperties.CallType.CONFERENCE)) {

                        if (true == isDELETEwith_B_DROPPEDfor2Participants(fce, participants)) {
                            logger.debug("Conference call: isDELETEwith_B_DROPPEDfor2Participants");
                            return createConferenceHangupEventsForAandB2(fce);
                        } else if (true == isDELETEwith_B_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: createConferenceHangupEventsForBCandBA");
                            return createConferenceHangupEventsForBCandBA(fce);
                        } else if (true == isDELETEwith_A_DROPPEDfor2Participants(fce, participants)) {
                            logger.debug("Conference call: isDELETEwith_A_DROPPEDfor2Participants");
                            return createConferenceHangupEventsForAandC(fce);
                        } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                            logger.debug("Conference call: createHangupEvents");
                            return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                        } else if (true == isPUTwith1DROPPEDfor2Participants(fce, participants)) {
                            logger.debug("Conference call: createConferenceHangupEventsForA");
                            return createConferenceHangupEventsForA(fce);
                        } else if (isOneParticipantAndIsDropped(fce, participants) && fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                            return createConferenceHangupEventsForB(fce);
                        } else if (isRequiredToDropBandA(fce, participants)) {
                            logger.debug("Conference call: createMandatoryHangupEvents");
                            return createMandatoryHangupEvents2(fce);
                        } else if (isRequiredToRingWithBandC(fce, participants)) {
                            logger.debug("Conference call: createMandatoryRingingAndConnectedEvent");
                            return createMandatoryRingingAndConnectedEvent(fce);
                        } else if (isPUTwith_A_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: createConferenceHangupEventsForAandCwith3Participants()");
                            return createConferenceHangupEventsForAandCwith3Participants(fce);
                        } else if (isPUTwith_B_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: isPUTwith_B_DROPPEDfor3Participants()");
                            return createConferenceHangupEventsForAandB_3participants(fce);
                        } else if (isPUTwith_C_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: isPUTwith_C_DROPPEDfor3Participants()");
                            return createConferenceHangupForAandB_3participants(fce);
                        } else if (isPUTwithCdropped3PConferenceACAB(fce, participants)) {
                            logger.debug("Conference call: isPUTwithCdropped3PConferenceACAB()");
                            return createConferenceACABHangupForAandB3P(fce);
                        } else if (isPUTwithAHeldCActive(fce, participants)) {
                            logger.debug("Conference call: isPUTwithAHeldCActive()");
                            return createHeldEvents(fce, participants);
                        } else {
                            logger.debug("Is there participant in dropped state: {} ", participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().isPresent());
                            logger.debug("Conference call: createConferenceCallEvents");
                            return createConferenceConnectedEvents(fce, participants);
                        }
                    } else {
                        if (fce.isOffered()) {
                            if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                                if (isDELETEbDROPPEDfor2PblindTransfer(fce, participants)) {
                                    logger.debug("Offered_blindTransfer call: createHangupEventsBlindTransferACAB");
                                    return createHangupEventsBlindTransferACAB(fce, participants);
                                } else if (isDELETEbDROPPEDfor2PblindTransfer3Agents(fce, participants)) {
                                    logger.debug("Offered_blindTransfer call: createBHangupEventsBlindTransfer3Agents");
                                    return createBHangupEventsBlindTransfer3Agents(fce);
                                } else if (isDELETEcDROPPEDfor2PblindTransfer3Agents(fce, participants)) {
                                    logger.debug("Offered_blindTransfer call: createCHangupEventsBlindTransfer3Agents");
                                    return createCHangupEventsBlindTransfer3Agents(fce);
                                } else {
                                    logger.debug("Offered_blindTransfer call: createHangupEvents");
                                    return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                                }
                            } else if (isPUT3PBlindTransferACAB(fce, participants)) {
                                return createConnectedEventsBCForBlindTransferACAB(fce, participants);
                            } else if (isPUT3PBlindTransferACABwithAdropped(fce, participants)) {
                                return createBlindTransferHangupEventsForAandB(fce);
                            } else if (isPUT2ActivePBlindTransferACAB(fce, participants)) {
                                logger.debug("Offered_blindTransfer call: isPUT2ActivePBlindTransferACAB");
                                return createBlindTransferConnectedEventsForAandC(fce, participants);
                            } else if (isPUT2PActive3Agents(fce, participants)) {
                                return createBlindTransferConnectedEvents3Agents(fce);
                            } else {
                                logger.debug("Offered_blindTransfer call: createBlindTransferCallEvents");
                                return createBlindTransferCallEvents(fce, participants);
                            }
                        } else {
                            if (isEventTransferRinging(fce)) {
                                logger.debug("EventTransferRinging call: createTransferInboundCallEvents");
                                return createTransferInboundCallEvents(fce, participants);
                            } else if (fce.getParticipants().size() == 2) {
                                logger.debug("2 Participants call: createInboundCallEvents");
                                return createInboundCallEvents(fce, participants);
                            }

                        }
                    }
                }
            }
            logger.info("No corresponding Tenfold event found. Ignore");
        } else {
            logger.info("Call Event does not have enough participants. Ignoring Call Event");
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Creates the connected event for the active agent and the active external party of a blind transfer.
     */
    private Collection<CallEvent<CiscoFinesseCall>> createBlindTransferConnectedEventsForAandC(FinesseCallEvent fce, Collection<Participant> participants) {

        Optional<Participant> externalParty = participants.stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("")
                        && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                        && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        Optional<Participant> agent = participants.stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("")
                        && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                        && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        if (agent.isPresent() && externalParty.isPresent()) {
            Collection<String> parts = new ArrayList<>();
            parts.add(agent.get().getMediaAddress());
            parts.add(externalParty.get().getMediaAddress());

            CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
            CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, parts);
            ce.setParticipants(parts);
            ce.setOriginatingPhoneNumber(fce.getFromAddress());
            ce.setDirection(CallEvent.PSCallDirection.Inbound);
            ce.setExtension(Ccm.Extension.newBuilder().setNumber(agent.get().getMediaAddress()).build());
            ce.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

            ceList.add(ce);
        } else {
            logger.error("Failed to create blind transfer events. Reason: Not enough participants.");
        }
        return ceList;
    }
}
