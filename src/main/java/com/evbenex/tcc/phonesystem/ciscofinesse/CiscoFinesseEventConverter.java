/*
 * Turns each parsed call notification (FinesseCallEvent) into zero or more CallEvent objects, and
 * each agent notification into an agent status or agent action event. createCallEvents is the only
 * entry point for calls. It branches on the call's classification, on the POST/PUT/DELETE method,
 * and on the states, state causes and addresses of the participants, then hands off to one of many
 * builder methods. Each builder picks parties with filters like those of the predicate that chose
 * it, then sets status, direction, extension and originating number. Each finished CallEvent
 * receives the call variables as CUSTOM call data. Consult handling shares a static counter kept
 * in CiscoFinesseAdapter, and two conference hangup builders call the adapter to hang up
 * extensions remotely.
 */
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import java.util.stream.Collectors;
import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseUser;
import org.apache.commons.lang3.StringUtils;

public class CiscoFinesseEventConverter {    final private static Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);
    /**
     * Used only by createConferenceHangupForAandB_3participants and
     * createConferenceACABHangupForAandB3P, which ask it to hang up extensions remotely. It stays
     * null when the no-argument constructor is used, so those two conference paths need an
     * instance built with the adapter.
     */
    private CiscoFinesseAdapter finesseAdapter;

    /**
     * Leaves finesseAdapter null. Agent events and every call path except the two remote-hangup
     * conference builders work without it.
     */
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
        // This same collection object is passed to every builder below. When createConnectedEvents
        // trims it with removeIf for an ACD_IN call, the createHeldEvents call that follows in the
        // same branch sees the trimmed collection, not the original participants.
        Collection<Participant> participants = fce.getParticipants();
        // shouldProcess only tests for a null or empty participant collection. Such an event skips
        // every branch, logs that there are not enough participants and returns the empty list.
        if (shouldProcess(participants, fce)) {
            // Classification is tested in a fixed order: outbound, then inbound or consult, then
            // transfer, then everything else (conference, offered and the rest). A call whose
            // flags match several classes is handled by the first one only.
            if (fce.isOutbound()) {
                logger.debug("Outbound call: ");
                // A two-party POST is a new outbound call. createRingingEvents expects one
                // INITIATED and one ALERTING participant and emits an event for each internal one;
                // a POST with any other party count falls through to the PUT and DELETE checks.
                if (fce.getEvent().equals(FinesseEvent.Method.POST) && participants.size() == 2) {
                    logger.debug("Outbound call: createRingingEvents");
                    return createRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getState().equals(FinesseCallEvent.CallState.INITIATED)) {
                    logger.debug("Outbound call: createOutboundRingingEvents");
                    return createOutboundRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getState().equals(FinesseCallEvent.CallState.ACTIVE)) {

                    logger.debug("Outbound call: createConnectedEvents");
                    // Connected events are built first, then held events from the same participant
                    // collection are appended. A single PUT can therefore yield both Connected and
                    // Held events, in that order.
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
                    // Outbound events that match no rule give the shared immutable empty list, not
                    // a fresh ArrayList. Callers must not add to a result they did not build.
                    return Collections.EMPTY_LIST;
                }
            } else if (fce.isInbound() || fce.isConsult()) {
                // Inbound Call || ConsultCall
                if (fce.getEvent().equals(FinesseEvent.Method.POST)) {
                    // Inbound and consult POSTs use the same plain ringing builder; only the log
                    // text differs between the two cases here.
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createRingingEvents");
                    return createRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT)) {
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createConnectedEvents");
                    // Starting value only. Every branch of the chain below replaces tfEvents with
                    // a builder's ArrayList before anything is added, so the addAll calls further
                    // down never touch this immutable list.
                    Collection<CallEvent<CiscoFinesseCall>> tfEvents = Collections.EMPTY_LIST;

                    // The four special cases are tested in order and the first match wins: a
                    // one-party consult being dialled, a two-party consult that has been answered,
                    // a two-party consult still alerting, and wrap-up after an ACD call.
                    // Everything else gets plain connected events.
                    if (isPUT1PTransferABC(fce, participants)) {

                        logger.debug("ConsultCall call: createRingingEventsForConsultABC");
                        // Builds two ringing events, inbound on the to address and outbound on the
                        // dialling agent, because the called end has no participant entry yet.
                        tfEvents = createRingingEventsForConsultABC(fce, participants);
                    } else if (isPutACTIVEfor2Pconsult(fce, participants)) {
                        logger.debug("ConsultCall call: createConnectedEventsForConsultABC");
                        // Emits two Connected events for the agent and the consult destination
                        // instead of the generic pairing of the first two ACTIVE parties.
                        tfEvents = createConnectedEventsForConsultABC(fce, participants);
                    } else if (isPutAlerting2Pconsult(fce, participants)) {
                        logger.debug("ConsultCall call: createFullRingingEventsForConsultABC");
                        // Emits the four ringing events of a consult call that is still alerting
                        // at the destination.
                        tfEvents = createFullRingingEventsForConsultABC(fce, participants);
                    } else if (isWrapupAfterACDCall(fce, participants)) {
                        logger.debug("Inbound call: isWrapupAfterCall");
                        // An ACD wrap-up PUT is reported as a hangup even though the method is not
                        // DELETE, with Inbound as the default direction.
                        tfEvents = createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                    } else {
                        // Fallback. It pairs the first two ACTIVE participants and can trim an
                        // ACD_IN participant list in place.
                        tfEvents = createConnectedEvents(fce, participants);
                    }
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createHeldEvents for participants {}", new Gson().toJson(participants));

                    if (fce.isConsult()) {
                        // Counter key: the first two participant addresses in iteration order
                        // joined by an underscore, e.g. 1001 and 2002 give "1001_2002". With a
                        // single participant the key is the empty string, so all one-party consult
                        // PUTs share one counter.
                        String keyConsultHeld = getConsultParticipants(participants);
                        logger.debug("Held event for keyConsult: {}", keyConsultHeld);

                        // consultHeldCounter is a static map on CiscoFinesseAdapter, shared by
                        // every converter instance. Nothing in this class removes an entry, so a
                        // key's count keeps rising for each consult PUT seen for that pair.
                        String chc = new Gson().toJson(CiscoFinesseAdapter.consultHeldCounter);
                        logger.debug("consultHeldCounter content {}", chc.equalsIgnoreCase("") ? "Empty" : chc);
                        // The increment is a separate get and put. The stored value is the number
                        // of consult PUTs seen so far for this key, including the current one.
                        if (CiscoFinesseAdapter.consultHeldCounter.containsKey(keyConsultHeld)) {
                            Integer count = CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld);
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter contains {}. Count is: {}", keyConsultHeld, count);
                            count++;
                            // Integer is immutable, so the incremented value has to be written
                            // back; incrementing the local alone would leave the map unchanged.
                            CiscoFinesseAdapter.consultHeldCounter.put(keyConsultHeld, count);
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter count is {} after increasing it", CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld));
                        } else {
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter does not contain {}. Adding first entry with counter 1", keyConsultHeld);
                            // The first PUT for a key starts the count at 1, which passes the
                            // check below.
                            CiscoFinesseAdapter.consultHeldCounter.put(keyConsultHeld, 1);
                        }

                        // Send Held Event only if counter < 2.

                        if (CiscoFinesseAdapter.consultHeldCounter.get(keyConsultHeld) < 2) {
                            logger.debug("CiscoFinesseAdapter.consultHeldCounter has counter less than 2. Creating held event.");
                            // The count has already been raised for this PUT, so only the first
                            // consult PUT for a pair (count 1) adds held events. The second (count
                            // 2) and every later one skip them. The connected or ringing events
                            // built above are kept either way.
                            tfEvents.addAll(createHeldEvents(fce, participants));
                        }
                    } else {
                        // Inbound calls get held events on every PUT, with no counter involved.
                        tfEvents.addAll(createHeldEvents(fce, participants));
                    }
                    return tfEvents;
                } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                    logger.debug((fce.isInbound() ? "Inbound Call" : "Consult Call") + " createHangupEvents");
                    // Consult DELETEs also use Inbound as the default direction for their hangup
                    // events.
                    return createHangupEvents(fce, participants, CallEvent.PSCallDirection.Inbound);
                } else {
                    return Collections.EMPTY_LIST;
                }
            } else if (fce.isTransfer()) {
                if (fce.getEvent().equals(FinesseEvent.Method.POST)) {
                    logger.debug("Transfer call: createXferredRingingEvents");
                    // Transfer POSTs use a ringing builder that pairs the first two ACTIVE
                    // participants rather than an INITIATED and an ALERTING one, and it links both
                    // events to the parent call.
                    return createXferredRingingEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.PUT)) {
                    logger.debug("Transfer call: createConnectedEvents");
                    // Transfer PUTs go straight to the generic connected builder, without held
                    // events and without the consult counter.
                    return createConnectedEvents(fce, participants);
                } else if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                    // A DELETE whose call state is DROPPED gives one hangup per dropped internal
                    // party, each linked to the parent call. A DELETE in any other state uses the
                    // generic hangup builder, which emits up to three events.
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

                // Holds only when the call state itself is DROPPED and every participant is
                // DROPPED. A DROPPED call with one party still ACTIVE goes to the conference or
                // offered rules below instead.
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
                            // Emits an inbound event on the to address and an outbound event on
                            // the from address. Their status comes from parseCallStatus, which
                            // gives Hangup for a DELETE or a DROPPED state unless the agent call
                            // state is HELD.
                            logger.debug("All Participants Dropped call: createConsultHangupEvents");
                            return createConsultHangupEvents(fce);
                        }
                    }
                } else {
                    // This is a conference call...
                    if (fce.getMediaProperties().getCallType().equals(MediaProperties.CallType.CONFERENCE)) {

                        // These rules are tested in order and each one is tried only if every rule
                        // above it failed. The generic DELETE branch catches every DELETE that the
                        // three DELETE-specific rules before it reject, so the rules after it in
                        // practice see PUT and POST events.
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
                            // Emits one inbound hangup for the dropped party, originating at the
                            // from address.
                            return createConferenceHangupEventsForB(fce);
                        } else if (isRequiredToDropBandA(fce, participants)) {
                            logger.debug("Conference call: createMandatoryHangupEvents");
                            // Three-party POST with a case-sensitive OTHER state cause and every
                            // participant in one state. The builder reads the first OTHER
                            // participant and the first non-OTHER agent device with get().
                            return createMandatoryHangupEvents2(fce);
                        } else if (isRequiredToRingWithBandC(fce, participants)) {
                            logger.debug("Conference call: createMandatoryRingingAndConnectedEvent");
                            // Three-party PUT with an OTHER state cause and every participant
                            // ACTIVE. It emits a Ringing event, then a Connected event, both on
                            // the first party that is not the from address.
                            return createMandatoryRingingAndConnectedEvent(fce);
                        } else if (isPUTwith_A_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: createConferenceHangupEventsForAandCwith3Participants()");
                            // A three-party PUT where the DROPPED party sits at the dialed number,
                            // the DNIS and the to address gives one inbound hangup on that party's
                            // extension.
                            return createConferenceHangupEventsForAandCwith3Participants(fce);
                        } else if (isPUTwith_B_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: isPUTwith_B_DROPPEDfor3Participants()");
                            // The first DROPPED party is neither the from nor the to address.
                            // Hangups are emitted between it and the to address, one on each
                            // extension.
                            return createConferenceHangupEventsForAandB_3participants(fce);
                        } else if (isPUTwith_C_DROPPEDfor3Participants(fce, participants)) {
                            logger.debug("Conference call: isPUTwith_C_DROPPEDfor3Participants()");
                            // The from party has DROPPED with cause OTHER. The builder first asks
                            // the adapter to hang up two extensions remotely, then emits two
                            // hangup events.
                            return createConferenceHangupForAandB_3participants(fce);
                        } else if (isPUTwithCdropped3PConferenceACAB(fce, participants)) {
                            logger.debug("Conference call: isPUTwithCdropped3PConferenceACAB()");
                            // The to party has DROPPED with cause OTHER at the dialed number but
                            // not the DNIS. The builder asks the adapter to hang up the from
                            // extension, then emits four hangups.
                            return createConferenceACABHangupForAandB3P(fce);
                        } else if (isPUTwithAHeldCActive(fce, participants)) {
                            logger.debug("Conference call: isPUTwithAHeldCActive()");
                            // A two-party PUT with the from party HELD and the to party ACTIVE at
                            // the dialed number yields only held events, with no connected event.
                            return createHeldEvents(fce, participants);
                        } else {
                            // Debug aid only. It logs whether any participant is DROPPED before
                            // falling back to the conference connected events.
                            logger.debug("Is there participant in dropped state: {} ", participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().isPresent());
                            logger.debug("Conference call: createConferenceCallEvents");
                            // Returns an empty list when getConferenceParticipants cannot find two
                            // parties, so an unmatched conference PUT can emit nothing.
                            return createConferenceConnectedEvents(fce, participants);
                        }
                    } else {
                        // Non-conference calls flagged as offered are handled as blind transfers.
                        // Each rule tells the cases apart by which agent device is ACTIVE,
                        // DROPPED, INITIATED or ALERTING, and by how its address relates to the
                        // from, to, dialed number and DNIS values.
                        if (fce.isOffered()) {
                            if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
                                // First match wins among the three DELETE layouts: destination
                                // ACTIVE with a third agent DROPPED, from agent ACTIVE with a
                                // third agent DROPPED, and third agent ACTIVE with the from agent
                                // DROPPED. Any other DELETE uses the generic hangup builder.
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
                                // Three parties: the destination is ACTIVE at the dialed number,
                                // DNIS and to address, the from agent is INITIATED and a third
                                // agent is ALERTING. Two events are emitted between the
                                // destination and the alerting agent.
                                return createConnectedEventsBCForBlindTransferACAB(fce, participants);
                            } else if (isPUT3PBlindTransferACABwithAdropped(fce, participants)) {
                                // Same layout as the previous rule, except that the from agent has
                                // already DROPPED. One inbound hangup is emitted on the alerting
                                // agent's extension.
                                return createBlindTransferHangupEventsForAandB(fce);
                            } else if (isPUT2ActivePBlindTransferACAB(fce, participants)) {
                                logger.debug("Offered_blindTransfer call: isPUT2ActivePBlindTransferACAB");
                                // Two parties remain, the destination and an ACTIVE agent at none
                                // of the four known addresses. Only that agent gets a connected
                                // event.
                                return createBlindTransferConnectedEventsForAandC(fce, participants);
                            } else if (isPUT2PActive3Agents(fce, participants)) {
                                // Two ACTIVE agent devices, one at the from address and one
                                // elsewhere. Connected events are emitted on both extensions.
                                return createBlindTransferConnectedEvents3Agents(fce);
                            } else {
                                logger.debug("Offered_blindTransfer call: createBlindTransferCallEvents");
                                // Fallback for offered calls. It pairs one agent, ACTIVE or
                                // ALERTING depending on the call state, with the first non-agent
                                // party.
                                return createBlindTransferCallEvents(fce, participants);
                            }
                        } else {
                            // isEventTransferRinging needs an OFFERED media call type, more than
                            // two participants and a method other than DELETE.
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
            // Reached when a nested branch matches no rule and does not return, e.g. a
            // non-offered, non-conference call with three participants that is not a transfer
            // ringing case.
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

        // External party: ACTIVE, with empty state cause and media address type, whose address
        // equals the dialed number, the DNIS and the to address all at once. The three values must
        // agree for any match.
        Optional<Participant> externalParty = participants.stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("")
                        && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber())
                        && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        // Agent: an ACTIVE AGENT_DEVICE whose address is none of dialed number, DNIS, from or to.
        // This is the same filter isPUT2ActivePBlindTransferACAB used to choose this path.
        Optional<Participant> agent = participants.stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("")
                        && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") &&
                        !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS())
                        && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        // Only the agent gets an event, listing the agent first and the external party second. The
        // originating number is the event's from address, not either matched party.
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
            // parseCallStatus decides the status, so a PUT with ACTIVE call state gives Connected,
            // but a HELD agent call state turns it into Held.
            ce.setStatus(parseCallStatus(fce));

            Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
            // Each call variable's name and value are copied as CUSTOM call data. Every builder
            // below repeats this step for each event it creates.
            callVariables.forEach(e -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

            ceList.add(ce);
        } else {
            logger.error("Failed to create blind transfer events. Reason: Not enough participants.");
        }
        return ceList;
    }


    // Builds the ringing events of a consult call: outbound for the initiating party, inbound for the alerting one.
    private Collection<CallEvent<CiscoFinesseCall>> createFullRingingEventsForConsultABC(FinesseCallEvent fce, Collection<Participant> participants) {
        // Caller is the INITIATED party at the from address with an empty state cause; callee is
        // the ALERTING party at the to address. Both are read with get(). The only caller first
        // checks, through isPutAlerting2Pconsult, that an INITIATED agent device sits at the from
        // address and an ALERTING party at the to address.
        Optional<Participant> p1 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst());
        Optional<Participant> p2 = (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("ALERTING") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getToAddress())).findFirst());
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        Collection<String> parts = new ArrayList<>();
        parts.add((p1.get()).getMediaAddress());
        parts.add((p2.get()).getMediaAddress());
        // First event: outbound ringing on the caller's extension, with parts ordered caller then
        // callee.
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, parts);
        ce.setOriginatingPhoneNumber((p1.get()).getMediaAddress());
        ce.setStatus(CallEvent.PSCallStatus.Ringing);
        ce.setDirection(CallEvent.PSCallDirection.Outbound);
        ce.setExtension(Ccm.Extension.newBuilder().setNumber((p1.get()).getMediaAddress()).build());
        Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
        callVariables.forEach((e) -> ce.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));
        Collection<CallData> cd = ce.getCallDataList();
        // Logging only; a null call data list does not stop the event from being added. Most
        // builders below repeat this check after copying call variables.
        if (cd == null) {

            logger.debug("callAttachedData:is empty");
        }
        ceList.add(ce);
        logger.debug("Consult ringing events for B {} and C {}.", (p2.get()).getMediaAddress(), (p1.get()).getMediaAddress());
        CiscoFinesseCall cfCallInbound = new CiscoFinesseCall(fce);
        Collection<String> partsInbound = new ArrayList<>();
        partsInbound.add((p2.get()).getMediaAddress());
        partsInbound.add((p1.get()).getMediaAddress());
        // Inbound ringing on the callee's extension, still originating at the caller, with parts
        // ordered callee then caller.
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
        // Built exactly like ceInbound, and ceOutbound below matches the first event. The returned
        // list therefore holds four events in the order outbound, inbound, inbound, outbound.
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


    /**
     * True only for a three-party POST in which some participant's state cause is exactly "OTHER".
     * List.contains uses equals, so unlike the equalsIgnoreCase checks elsewhere a cause of
     * "other" does not count.
     */
    private boolean connectParticipant2ToOriginator(FinesseCallEvent fce, Collection<Participant> participants) {
        if (participants.size() == 3) {
            if (participants.stream().map(Participant::getStateCause).collect(Collectors.toList()).contains("OTHER") && fce.getEvent().equals(FinesseEvent.Method.POST)) {

                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Adds one condition to the POST-with-OTHER test: grouping by state must give a single key.
     * E.g. states ACTIVE, ACTIVE, ACTIVE give one group and pass; ACTIVE, HELD, ACTIVE give two
     * groups and fail.
     */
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

    /**
     * Three parties, a PUT, an exact "OTHER" state cause somewhere and every participant ACTIVE.
     * The all-ACTIVE test compares the ACTIVE count with the size of fce.getParticipants().
     */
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



    /**
     * Any DROPPED party in a two-party PUT matches, whichever address it has. The size is read
     * from fce.getParticipants(), which createCallEvents passes in as participants.
     */
    private boolean isPUTwith1DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent()) {
            logger.debug("isPUTwith1DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isPUTwith1DROPPEDfor2Participants() returning false.");
        return false;
    }


    /**
     * Finds the first DROPPED participant (the same stream is run three times) and needs its
     * address to be neither the from nor the to address. Only the first dropped party is tested,
     * so a second DROPPED party elsewhere is ignored.
     */
    private boolean isDELETEwith_B_DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getFromAddress()) && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {

            logger.debug("isDELETEwith_B_DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_B_DROPPEDfor2Participants() returning false.");
        return false;
    }


    /**
     * True for exactly two participants: an ACTIVE party with empty media address type at the
     * dialed number, DNIS and to address, and a DROPPED agent at none of those nor the from
     * address. createHangupEventsBlindTransferACAB repeats these filters and calls get() on them,
     * so it relies on this check passing first.
     */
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


    /**
     * Two agents: the ACTIVE one at the from address and not at the dialed number or DNIS, and the
     * DROPPED one at none of dialed number, DNIS, from or to.
     * createBHangupEventsBlindTransfer3Agents uses the same filters with get().
     */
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

    /**
     * Mirror of the previous rule. Here the DROPPED agent is the from address, and the ACTIVE
     * agent sits at none of the four known addresses. createCHangupEventsBlindTransfer3Agents
     * repeats both filters.
     */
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


    /**
     * Two-party DELETE in which the DNIS differs from the dialed number and both the from party
     * and the party at the DNIS are DROPPED. E.g. dialed number 3000, DNIS 4000, from 1001:
     * participants 1001 and 4000, both DROPPED, give true.
     */
    private boolean isDELETE_ConsultRP_2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && !fce.getMediaProperties().getDNIS().equals(fce.getMediaProperties().getDialedNumber()) && (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equals(fce.getFromAddress()))).findFirst()).isPresent() && (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()))).findFirst()).isPresent()) {

            logger.debug("isDELETE_ConsultRP_2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETE_ConsultRP_2Participants() returning false.");
        return false;
    }

    /**
     * The first DROPPED participant must be the to address. Unlike the B rule the from address is
     * not checked, and the B rule runs first in the dispatcher.
     */
    private boolean isDELETEwith_A_DROPPEDfor2Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 2 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {
            logger.debug("isDELETEwith_A_DROPPEDfor2Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_A_DROPPEDfor2Participants() returning false.");
        return false;
    }

    /**
     * Same test as the two-party B rule, but for three participants. Only the first DROPPED party
     * found is examined.
     */
    private boolean isDELETEwith_B_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        if (fce.getEvent().equals(FinesseEvent.Method.DELETE) && fce.getParticipants().size() == 3 && (participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst()).isPresent() && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getFromAddress()) && !(participants.stream().filter((p) -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get()).getMediaAddress().equals(fce.getToAddress())) {

            logger.debug("isDELETEwith_B_DROPPEDfor3Participants() returning true.");
            return true;
        }
        logger.debug("isDELETEwith_B_DROPPEDfor3Participants() returning false.");
        return false;
    }

    /**
     * A three-party PUT in which a DROPPED party sits at the dialed number, the DNIS and the to
     * address together, so all three values must be equal.
     */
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
        // Needs a DROPPED party with cause OTHER at the dialed number and the to address but not
        // at the DNIS. The dialed number and DNIS must therefore differ, e.g. dialed 3000 and DNIS
        // 4000.
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getStateCause().equalsIgnoreCase("OTHER") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 3 && p1.isPresent()) {
            logger.debug("isPUTwithCdropped3PConferenceACAB() returning true.");
            return true;
        }
        logger.debug("isPUTwithCdropped3PConferenceACAB() returning false.");
        return false;
    }

    /**
     * Three-party PUT: an ACTIVE non-agent at the dialed number, DNIS and to address, an INITIATED
     * agent at the from address, and an ALERTING agent at none of the four.
     * createConnectedEventsBCForBlindTransferACAB and createBlindTransferHangupEventsForAandC
     * reuse these filters with get().
     */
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
        // Two-party PUT: the same ACTIVE destination plus an ACTIVE agent at none of dialed
        // number, DNIS, from or to. Nothing is required of the from address in this case.
        Optional<Participant> p1 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        Optional<Participant> p3 = (participants.stream().filter((p) -> (p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress()))).findFirst());
        if (fce.getEvent().equals(FinesseEvent.Method.PUT) && fce.getParticipants().size() == 2 && p1.isPresent() && p3.isPresent()) {

            logger.debug("isPUT2ActivePBlindTransferACAB() returning true.");
            return true;
        }
        logger.debug("isPUT2ActivePBlindTransferACAB() returning false.");
        return false;
    }


    private boolean isPUT2PActive3Agents(FinesseCallEvent fce, Collection<Participant> participants) {
        // Two ACTIVE agent devices, one at the from address and one at none of dialed number,
        // DNIS, from or to. createBlindTransferConnectedEvents3Agents reads both with get().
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
        // A one-participant PUT whose only participant is INITIATED at the from address, where the
        // to address equals the dialed number ignoring case. The called end has no participant
        // yet, so createRingingEventsForConsultABC builds it from the to address.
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
        // Like isPUT3PBlindTransferACAB, but the agent at the from address is DROPPED instead of
        // INITIATED. createBlindTransferHangupEventsForAandB reads the DROPPED and ALERTING agents
        // with these filters.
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
        // Builds the consultHeldCounter key from the first two items in the collection's iteration
        // order. The key depends on that order: "1001_2002" and "2002_1001" are separate counters.
        // With one participant it returns the empty string.
        Optional<Participant> p1 = participants.stream().findFirst();
        if (participants.size() > 1) {
            Optional<Participant> p2 = participants.stream().skip(1).findFirst();
            return p1.get().getMediaAddress() + "_" + p2.get().getMediaAddress();
        } else {
            return "";
        }
    }

    private boolean isPUTwith_B_DROPPEDfor3Participants(FinesseCallEvent fce, Collection<Participant> participants) {
        // Only the first DROPPED participant is examined; its address must be neither the to nor
        // the from address, on a three-party PUT.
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
        // Three-party PUT in which a participant at the from address is DROPPED with cause OTHER,
        // compared ignoring case.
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
        // Addresses are compared ignoring case here, whereas most rules in this class use exact
        // equals on addresses.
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

    /**
     * Picks two participants for createConferenceConnectedEvents and returns them in a fixed
     * order, p1 first and p2 second, which that method relies on. It returns an empty list only
     * from the last branch; the other branches read their matches with get().
     */
    private Collection<Participant> getConferenceParticipants(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<Participant> conferenceParticipants = new ArrayList<>();
        Optional<Participant> p1 = null;
        Optional<Participant> p2 = null;
        CallEvent.PSCallDirection direction = null;

        // Exactly one OTHER cause (ignoring case) chooses the pair by method. A three-party POST
        // pairs the to party with the from party. A three-party PUT pairs the party at neither
        // address with the from party. Otherwise the first non-agent is paired with the first
        // non-DROPPED agent device.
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
            // Only this branch tests presence. It returns the empty list, and the caller then
            // emits no events.
            if (p1.isPresent() && p2.isPresent()) {
                logger.debug("createConferenceCallEvents():else path without OTHER: connected p1: {} with p2: {}", p1.get().getMediaAddress(), p2.get().getMediaAddress());
            } else {
                logger.debug("p1 or p2 is null, or both");
                return conferenceParticipants;
            }
        }

        conferenceParticipants.add(p1.get());
        conferenceParticipants.add(p2.get());

        return conferenceParticipants;
    }

    /**
     * Each internal party of the chosen pair gets its own event on its own extension. A party at
     * the from address is Outbound and originates the call; otherwise the event is Inbound and
     * originates at the other party. Both events share one CiscoFinesseCall and list p2 before p1.
     */
    private Collection<CallEvent<CiscoFinesseCall>> createConferenceConnectedEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        Collection<Participant> conferenceParts = getConferenceParticipants(fce, participants);

        Optional<Participant> p1 = conferenceParts.stream().findFirst();
        Optional<Participant> p2 = conferenceParts.stream().skip(1).findFirst();
        // Covers the empty list from getConferenceParticipants, when no non-agent or no
        // non-DROPPED agent device was found.
        if (!p1.isPresent() || !p2.isPresent()) {
            return ceList;
        }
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
            // parseCallStatus chooses the status, so the same conference path can give Ringing,
            // Connected, Held or Hangup depending on the event.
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

        // The default agent is the first ACTIVE agent device. When the call state is ALERTING, the
        // first ALERTING agent device replaces it, so a ringing transfer reports the device being
        // rung.
        Optional<Participant> agent1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        if (fce.getState().equals(FinesseCallEvent.CallState.ALERTING)) {
            agent1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ALERTING) && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();
        }
        // The external party is the first participant whose type is not AGENT_DEVICE, in any
        // state.
        Optional<Participant> externalParty = participants.stream().filter(p -> !p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE")).findFirst();

        if (agent1.isPresent() && externalParty.isPresent()) {
            Collection<String> parts = new ArrayList<String>();
            parts.add(agent1.get().getMediaAddress());
            parts.add(externalParty.get().getMediaAddress());
            CallEvent<CiscoFinesseCall> ce = new CallEvent<CiscoFinesseCall>(cfCall, parts);

            // Originating number is the event's from address rather than either matched party. The
            // parts list holds the agent first, then the external party.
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

    /**
     * Pure test on the event: OFFERED media call type, more than two participants and any method
     * except DELETE.
     */
    private boolean isEventTransferRinging(FinesseCallEvent fce) {
        return (fce.getMediaProperties().getCallType().equals(MediaProperties.CallType.OFFERED) && fce.getParticipants().size() > 2) && !fce.getEvent().equals(FinesseEvent.Method.DELETE);
    }

    private Collection<CallEvent<CiscoFinesseCall>> createTransferInboundCallEvents(FinesseCallEvent fce, Collection<Participant> participants) {
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        // Needs an ACTIVE agent, an ALERTING agent and an INITIATED non-agent. Only the alerting
        // agent gets an event, paired with the external party, but the ACTIVE agent must still be
        // present for any event to be built.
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



    /**
     * part1 is the first internal party in DROPPED or WRAP_UP state and part2 the first external
     * party. Up to three Hangup events share one CiscoFinesseCall: one on part1's extension, an
     * extra outbound one on the from agent's extension, and one on part1's extension originating
     * at part2.
     */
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
        // No internal DROPPED or WRAP_UP party means an empty result, even for a DELETE.
        if (part1.isPresent()) {
            Collection<String> parts = new ArrayList<>();
            //fix for missing part2 calls
            if(!part2.isPresent()||(fce.isVoicemail()&&part1.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress()))){
                //create fake particpant if part2 is missing or voicemail with internal part1
                Participant participant= new Participant();
                // Example: from 5550100, to 1001. If part1 is 1001 the new party gets 5550100; if
                // part1 is 1002 it gets 1001. A voicemail call whose part1 is the from address
                // also takes this path even when an external party exists.
                if(part1.get().getMediaAddress().equalsIgnoreCase(fce.getToAddress())){
                    //incoming call to call center
                    participant.setMediaAddress(fce.getFromAddress());
                }else{
                    //all others should be outgoing
                    participant.setMediaAddress(fce.getToAddress());
                }
                // From here on part2 is present on every path, so the get() calls below cannot
                // fail.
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

            // The first event originates at the from address whatever the roles of part1 and
            // part2.
            ce.setOriginatingPhoneNumber(fce.getFromAddress());
            //check for blind Xfer Hangup Events
            if(participants.size()==1&&fce.getFromAddress().equalsIgnoreCase(part1.get().getMediaAddress())){
                // A single participant at the from address makes this event, and ce2 below,
                // Outbound whatever direction the caller passed in.
                ce.setDirection(CallEvent.PSCallDirection.Outbound);
            }else{
                ce.setDirection(direction);
            }
            ce.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
            ce.setStatus(CallEvent.PSCallStatus.Hangup);
            ceList.add(ce);

            // a call between two agents ends for the calling agent too
            if (!part1.get().getMediaAddress().equals(fce.getFromAddress()) && participants.stream().anyMatch(p -> p.isInternal()
                    && p.getMediaAddress().equals(fce.getFromAddress()) && p.getState().equals(Participant.State.DROPPED))) {
                // Example: from 1001 and part1 1002, with 1001 internal and DROPPED. ce3 goes on
                // extension 1001 with parts [1001, 1002]. No call variables are copied onto this
                // event.
                CallEvent<CiscoFinesseCall> ce3 = new CallEvent<>(cfCall, Arrays.asList(fce.getFromAddress(), part1.get().getMediaAddress()));
                ce3.setOriginatingPhoneNumber(fce.getFromAddress());
                ce3.setDirection(CallEvent.PSCallDirection.Outbound);
                ce3.setExtension(Ccm.Extension.newBuilder().setNumber(fce.getFromAddress()).build());
                ce3.setStatus(CallEvent.PSCallStatus.Hangup);
                ceList.add(ce3);
            }

           // Skipped when part2 is the from address, e.g. an external caller 5550100 who placed
           // the call. Only the first event, and possibly ce3, is returned then.
           if(!fce.getFromAddress().equalsIgnoreCase(part2.get().getMediaAddress())) {
                //generate hang up call event for second party
                parts = new ArrayList<>();
                parts.add(part1.get().getMediaAddress());
                parts.add(part2.get().getMediaAddress());
                logger.debug("createBlindTransferHangupEvents_2(): part1: {}, part2: {}", part1.get().getMediaAddress(), part2.get().getMediaAddress());
                CallEvent<CiscoFinesseCall> ce2 = new CallEvent<>(cfCall, parts);
                // Same parts and extension as the first event, but originating at part2, so each
                // side of the call is reported once.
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
            // Both events are Inbound hangups: this one on the ACTIVE agent's extension
            // originating at the dropped agent, the next one the reverse.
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
        // Inbound hangup on the ACTIVE agent's extension, originating at the dropped from agent;
        // the second event reverses both roles.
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
        // Four Hangup events follow: inbound on p1 and outbound on p3 for the p1-p3 leg, then
        // inbound and outbound on the from extension for the leg between the from address and p3.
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
        // When call data exists it is logged as JSON. An exception from toJson is caught and
        // logged so the event is still added to the list.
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
        // Third event: inbound on the from address's extension, originating at the dropped agent
        // p3.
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
        // Fourth event: outbound on the from address's extension with parts [p3, from],
        // originating at the destination p1.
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

        // Only the first external party is used; every internal hangup below is paired with it.
        Optional<Participant> part2 = participants
                .stream()
                .filter(p-> !p.isInternal())
                .findFirst();

        // Create separate InboundHangup event between each internal phone address

        participants
                .stream()
                .filter(p -> p.getState().equals(Participant.State.DROPPED) && p.isInternal())
                .forEach(participant -> {
                    // One Inbound hangup per internal DROPPED participant. Without an external
                    // party the other side is derived from the from and to addresses, as in
                    // createHangupEvents: the from address for the party at the to address,
                    // otherwise the to address.
                    Collection<String> parts = new ArrayList<>();
                    parts.add(participant.getMediaAddress());
                    parts.add(part2.isPresent() ? part2.get().getMediaAddress()
                            : (participant.getMediaAddress().equalsIgnoreCase(fce.getToAddress()) ? fce.getFromAddress() : fce.getToAddress()));
                    CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall,parts);
                    ce.setOriginatingPhoneNumber(fce.getFromAddress());
                    ce.setDirection(CallEvent.PSCallDirection.Inbound); // always inbound for xferred internal hangups
                    ce.setExtension(Ccm.Extension.newBuilder().setNumber(participant.getMediaAddress()).build());
                    ce.setStatus(CallEvent.PSCallStatus.Hangup);

                    // Consult or transfer hangups carry the parent call's [from, to] pair so they
                    // can be tied to the original call. createCallEvents reaches this builder only
                    // from its transfer branch.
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

        // Parts are every participant address in collection order, not just two. The dispatcher
        // calls this only when there are exactly two participants.
        CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall,participants.stream().map(p-> p.getMediaAddress()).collect(Collectors.toList()));
        ce.setOriginatingPhoneNumber(fce.getFromAddress());
        ce.setDirection(CallEvent.PSCallDirection.Inbound);
        // The extension is the to address and the direction Inbound; the status comes from
        // parseCallStatus.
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
        // Inbound event on the to address's extension, with parts [to, from].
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
        // Both events take their status from parseCallStatus. On the all-dropped path that chose
        // this builder, that is Hangup unless the agent call state is HELD.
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
        // The DNIS takes the place of the to address. The inbound event goes on the DNIS
        // extension, originating at the from address.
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
        // The outbound event sits on the from address's extension but originates at the DNIS, the
        // reverse of the usual pairing.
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
        // p1 is the participant at the from address. p2 is the first other participant in
        // iteration order, so with three parties the choice depends on the order of the
        // collection.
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
        // A Ringing event comes first, then a Connected event with the same parties. Both are
        // Inbound on p2's extension and originate at p1.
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
        // Example: an ACD_IN PUT with DNIS 1001 in WRAP_UP as AGENT_DEVICE and from 5550100 ACTIVE
        // passes. If the from address were also the DNIS, the ACTIVE test would fail.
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
        // Example: from 1001 as an ACTIVE agent device, dialed number and to address 2002, DNIS
        // 4000, with 2002 ACTIVE, gives true. If the DNIS were also 2002, the rule would fail.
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
        // Needs the to address, the DNIS and the dialed number to be the same address, e.g. all
        // 2002, with that party ALERTING and the from agent INITIATED.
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
        // The isPutACTIVEfor2Pconsult check that chooses this builder is stricter than these
        // filters, so both get() calls find a party. p2 is the from party and p1 the destination.
        Optional<Participant> p2 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())).findFirst();
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getMediaAddress().equalsIgnoreCase(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Throw an event on the call control span for participants of the call */
        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(p1.get().getMediaAddress());
        incomingparts.add(p2.get().getMediaAddress());
        // Two Connected events, both Inbound and both originating at the from party: the first on
        // the destination's extension, the second on the from party's extension.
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
        // Same filter as isPUT1PTransferABC, so the get() below finds the dialling agent. p2 is a
        // new Participant holding only the to address.
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Participant p2 = new Participant();
        p2.setMediaAddress(fce.getToAddress());
        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /*Throw the first call event on call control span for consult */
        Collection<String> parts2 = new ArrayList<>();
        parts2.add(p2.getMediaAddress());
        parts2.add(p1.get().getMediaAddress());
        // Inbound ringing on the to address's extension, originating at the dialling agent; the
        // second event is outbound ringing on the agent's own extension.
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
        // Filters shared with isPUT3PBlindTransferACAB. p1 is the destination and p3 the alerting
        // agent; the INITIATED agent is matched but not used in the events.
        Optional<Participant> p1 = participants.stream().filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("") && p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && p.getMediaAddress().equals(fce.getToAddress())).findFirst();
        Optional<Participant> p2 = participants.stream().filter(p-> p.getState().toString().equalsIgnoreCase("INITIATED") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && p.getMediaAddress().equals(fce.getFromAddress())).findFirst();
        Optional<Participant> p3 = participants.stream().filter(p-> p.getState().toString().equalsIgnoreCase("ALERTING") && p.getStateCause().equalsIgnoreCase("") && p.getMediaAddressType().equalsIgnoreCase("AGENT_DEVICE") && !p.getMediaAddress().equals(fce.getMediaProperties().getDialedNumber()) && !p.getMediaAddress().equals(fce.getMediaProperties().getDNIS()) && !p.getMediaAddress().equals(fce.getFromAddress()) && !p.getMediaAddress().equals(fce.getToAddress())).findFirst();

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();
        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
        /* Event from the alerting agent device to the transfer destination */


        Collection<String> incomingparts2 = new ArrayList<>();
        incomingparts2.add(p1.get().getMediaAddress());
        incomingparts2.add(p3.get().getMediaAddress());
        // Both events are Inbound with a status from parseCallStatus, e.g. Ringing when the call
        // state is ALERTING. One goes on the destination's extension, the other on the alerting
        // agent's extension.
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

        // Both hangups go on p1's extension: the Inbound one originates at p2, the Outbound one at
        // p1.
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
        // Uses the DNIS when it holds text, otherwise the from address. E.g. DNIS 4000 gives 4000;
        // a blank DNIS with from 1001 gives 1001.
        if (!p2MediaAddressOption2.equalsIgnoreCase("") && !p2MediaAddressOption2.isEmpty()) {
            p2.setMediaAddress(p2MediaAddressOption2);
        } else {
            p2.setMediaAddress(p2MediaAddressOption1);
        }

        Collection<String> incomingparts = new ArrayList();
        incomingparts.add(p2.getMediaAddress());
        incomingparts.add(p1.get().getMediaAddress());

        // Two Inbound hangups between the chosen address and the dropped party, one on each
        // extension, each originating at the other.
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

        // Two Inbound hangups between the to and from addresses, one on each extension and each
        // originating at the other. No participant lookup is needed here.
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
        // p1 is the ACTIVE destination and p2 the INITIATED agent at the from address. The
        // isPUT3PBlindTransferACAB check passed earlier, so both get() calls find a party.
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

        // Inbound hangup on the destination's extension originating at the from agent, then an
        // Outbound hangup on the from agent's own extension.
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

        // p2 is the DROPPED from agent and p3 the ALERTING third agent, both guaranteed by
        // isPUT3PBlindTransferACABwithAdropped.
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
        // One Inbound hangup on the alerting agent's extension, originating at the dropped from
        // agent.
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
        // p1 is the ACTIVE agent at the from address and p2 the ACTIVE agent elsewhere, as checked
        // by isPUT2PActive3Agents.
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

        // Two Connected events, both originating at p1: an Inbound one on p1's own extension, then
        // an Outbound one on p2's extension.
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


    private Collection<CallEvent<CiscoFinesseCall>> createConferenceHangupEventsForA(FinesseCallEvent fce) {

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        // Both lookups use get(). isPUTwith1DROPPEDfor2Participants ensures a DROPPED party, and
        // an ACTIVE one must also be present for the second lookup.
        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        Participant p2 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("ACTIVE")).findFirst().get();

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getFromAddress());
        incomingparts.add(p2.getMediaAddress());

        // One Inbound hangup on the ACTIVE party's extension, originating at the from address.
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

        // Example: to 1001 ACTIVE, 1002 ACTIVE, from 1003 DROPPED with OTHER. extensionA is 1001,
        // extensionC is 1002, and p1, the first DROPPED party, is 1003.
        String extensionA = fce.getToAddress();
        String extensionC = fce.getParticipants().stream().filter(p -> !p.getState().toString().equalsIgnoreCase("DROPPED") && !p.getMediaAddress().equals(fce.getToAddress())).findFirst().get().getMediaAddress();

        // The remote hangups are requested before any event is built and use finesseAdapter, so
        // this path needs the constructor that takes the adapter.
        finesseAdapter.hangupCallRemotely(extensionA, fce);
        finesseAdapter.hangupCallRemotely(extensionC, fce);

        // first event A-B
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(p1.get().getMediaAddress()); // B
        incomingparts.add(fce.getToAddress());  // A

        // Two Inbound hangups between the dropped party and the to address, one on each extension,
        // each originating at the other.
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

        // p1 is the DROPPED to party that isPUTwithCdropped3PConferenceACAB found. p2, the ACTIVE
        // from party, and p3, the other ACTIVE party, are read with get() and must both be
        // present.
        Optional<Participant> p1 = fce.getParticipants().stream()
                .filter(p -> (p.getState().toString().equalsIgnoreCase("DROPPED") && p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()))).findFirst();
        Optional<Participant> p2 = fce.getParticipants().stream()
                .filter(p -> ((p.getState().toString().equalsIgnoreCase("ACTIVE")) && p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress()))).findFirst();
        Optional<Participant> p3 = fce.getParticipants().stream()
                .filter(p -> ((p.getState().toString().equalsIgnoreCase("ACTIVE")) && !p.getMediaAddress().equalsIgnoreCase(fce.getFromAddress())
                                && !p.getMediaAddress().equalsIgnoreCase(fce.getToAddress()))).findFirst();
        String extensionA = p2.get().getMediaAddress();

        // Only the from party's extension is hung up remotely here, again through finesseAdapter,
        // before the four events are built.
        finesseAdapter.hangupCallRemotely(extensionA, fce);

        // first event A-C
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(p2.get().getMediaAddress()); // A
        incomingparts.add(p1.get().getMediaAddress());  // C

        // Four Hangup events: Outbound on the from extension towards p1 and towards p3, then
        // Inbound on p1's and on p3's extensions, each originating at the from party.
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

        // p1 is the first DROPPED participant, which isPUTwith_B_DROPPEDfor3Participants found at
        // neither the from nor the to address.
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
        // The call data is iterated directly with no null check, so this builder needs
        // getCallDataList to return a collection.
        for (CallData cdata : cd) {
            logger.debug("callAttachedData: size: {} for loop: {}", cd.size(), cdata.getKey() + "_" + cdata.getValue());
        }
        ceList.add(ce);
        logger.debug("createConferenceHangupEventsForAandB_3participants(): InboundB_A.");

        // second event B-A
        Collection<String> incomingparts2 = new ArrayList<>();

        incomingparts2.add(fce.getToAddress()); // A
        incomingparts2.add(p1.get().getMediaAddress()); //B

        // Second Inbound hangup on the to address's extension, originating at the dropped party.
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

        // The DROPPED party found by isPUTwith_A_DROPPEDfor3Participants, at the dialed number,
        // DNIS and to address.
        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        // first event A-C
        Collection<String> incomingparts = new ArrayList<>();

        incomingparts.add(fce.getFromAddress()); // A
        incomingparts.add(p1.getMediaAddress());  // C

        // One Inbound hangup on the dropped party's extension, originating at the from address.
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

        // The single participant that isOneParticipantAndIsDropped requires to be DROPPED.
        Participant p1 = fce.getParticipants().stream()
                .filter(p -> p.getState().toString().equalsIgnoreCase("DROPPED")).findFirst().get();

        Collection<String> incomingparts = new ArrayList<>();
        incomingparts.add(fce.getFromAddress());
        incomingparts.add(p1.getMediaAddress());

        // One Inbound hangup on the dropped party's extension, originating at the from address.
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

        // part1 is the first HELD participant and part2 the first one not HELD. Only an internal
        // held party produces an event, so a held external party gives an empty list.
        Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.HELD)).findFirst();
        Optional<Participant> part2 = participants.stream().filter(p -> !p.getState().equals(Participant.State.HELD)).findFirst();

        CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);

        Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

        if (part1.isPresent()) {
            if (part1.get().isInternal()) {
                // Create Events for internal Call
                CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Held, cfCall, CallEvent.PSCallDirection.Outbound, part1, part2);
                callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
                // Example: from 1001 held gives an Outbound event originating at 1001; held 1002
                // with from 1001 gives an Inbound event originating at part2.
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


	public Collection<PSEvent> createAgentEvents(FinesseAgentEvent agentEvent) {

		Collection<PSEvent> aList = new ArrayList<>();

		FinesseUser user = agentEvent.getUser();
		// A null or invalid user gives an empty list. Otherwise exactly one event is returned.
		if (user != null && user.isValid()) {
			Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(user.getExtension()).build();

			// The user's status and the event status both come from the same state string, through
			// getStatus and getTfStatus.
			Ccm.UserStatus uStatus = getStatus(user);
			Ccm.User tfUser = Ccm.User.newBuilder().setUsername(user.getLoginName()).setId(user.getLoginId()).setStatus(uStatus).build();

			String tfStatus = getTfStatus(user);

			// A mapped Logout becomes an AgentActionEvent marked success. Every other status
			// becomes an AgentStatusEvent with the extension and a reason where one applies.
			if (tfStatus.equals(CiscoFinesseStatuses.Status.Logout.toString())) {
				logger.info("Creating new Agent Action event: User: {}, Status: {}, Reason code: {}, userId: {}, tfUser.Id: {}, agent action event: {} ", user, user.getState(), user.getReasonCodeId(), user.getLoginId(),
						tfUser.getId(), CiscoFinesseStatuses.Other.agentlogout.toString());

				AgentActionEvent aae = new AgentActionEvent(tfUser, CiscoFinesseStatuses.Other.agentlogout.toString(), CiscoFinesseStatuses.ResultStatus.success.toString());
				aList.add(aae);
			} else {
				logger.info("Creating new Agent Status event: User: {}, Status: {}, Reason code: {}, userId: {}, tfUser.Id: {} ", user, user.getState(), user.getReasonCodeId(), user.getLoginId(), tfUser.getId());

				AgentStatusEvent ase = new AgentStatusEvent(tfUser, tfStatus, extension);
				aList.add(setReasonInEvent(tfStatus, ase));
			}
		}
		return aList;
	}

	public AgentStatusEvent setReasonInEvent(String status, AgentStatusEvent asEvent) {
		// Matching ignores case. READY or Available gives reason "Available"; NOT_READY, NOTREADY
		// or Busy gives "Unavailable"; any other status leaves the reason unset.
		if (status.equalsIgnoreCase(CiscoFinesseStatuses.Status.READY.toString()) || status.equalsIgnoreCase(CiscoFinesseStatuses.Status.Available.toString())) {
			asEvent.setReason("Available");
		}

		if (status.equalsIgnoreCase(CiscoFinesseStatuses.Status.NOT_READY.toString()) || status.equalsIgnoreCase(CiscoFinesseStatuses.Status.NOTREADY.toString())
				|| status.equalsIgnoreCase(CiscoFinesseStatuses.Status.Busy.toString())) {
			asEvent.setReason("Unavailable");
		}
		return asEvent;
	}

	private String getTfStatus(FinesseUser user) {
		String state = user.getState();
		// A missing or empty state defaults to Available, with an error log.
		if (StringUtils.isEmpty(state)) {
			logger.error("Failed to find Agent State in Cisco Finesse Event. Will send back Ready as default. User: {}",
					user);

			return CiscoFinesseStatuses.Status.Available.toString();
		}
		// The String switch is case-sensitive, so e.g. "ready" goes to the default and becomes
		// Available. TALKING and RESERVED count as Busy, the same as NOT_READY.
		switch (state) {
			case "NOT_READY":
			case "TALKING":
			case "RESERVED": {
				return CiscoFinesseStatuses.Status.Busy.toString();
			}
			case "READY": {
				return CiscoFinesseStatuses.Status.Available.toString();
			}
			case "LOGOUT": {
				return CiscoFinesseStatuses.Status.Logout.toString();
			}
			case "LOGIN": {
				return CiscoFinesseStatuses.Status.LOGIN.toString();
			}
			case "WORK": {
				// WORK maps to the wrap-up status name from AgentStatusType rather than to a
				// CiscoFinesseStatuses value.
				return AgentStatusType.WRAPUP.getName();
			}
			default:
				logger.error("Failed to find mapping of Tenfold Status for Finesse status. Finesse State: {}", state);
				return CiscoFinesseStatuses.Status.Available.toString();
		}
	}

	private Ccm.UserStatus getStatus(FinesseUser user) {
		String state = user.getState();
		String statusString = "";
		// Same mapping as getTfStatus, wrapped in a UserStatus. However, an empty state gives
		// READY here but Available there, and an unknown state is logged at debug level rather
		// than as an error.
		if (StringUtils.isEmpty(state)) {
			logger.error("Failed to find Agent State in Cisco Finesse Event. Will send back Ready as default. User: {}",
					user);
			statusString = CiscoFinesseStatuses.Status.READY.toString();
			return Ccm.UserStatus.newBuilder().setStatus(statusString).build();
		}
		switch (state) {
			case "NOT_READY":
			case "TALKING":
			case "RESERVED": {
				statusString = CiscoFinesseStatuses.Status.Busy.toString();
				break;
			}
			case "READY": {
				statusString = CiscoFinesseStatuses.Status.Available.toString();
				break;
			}
			case "LOGOUT": {
				statusString = CiscoFinesseStatuses.Status.Logout.toString();
				break;
			}
			case "LOGIN": {
				statusString = CiscoFinesseStatuses.Status.LOGIN.toString();
				break;
			}
			case "WORK":
				statusString = AgentStatusType.WRAPUP.getName();
				break;
			default:
				logger.debug("Unexpected status received: {}. Setting status to default which is Available. ", state);
				statusString = CiscoFinesseStatuses.Status.Available.toString();
				break;
		}
		return Ccm.UserStatus.newBuilder().setStatus(statusString).build();
	}

	private boolean shouldProcess(Collection<Participant> participants, FinesseCallEvent fce) {
		// Only the participant collection decides the result; the event itself is not inspected.
		if (participants != null && !participants.isEmpty()) {
			return true;
		}
		return false;
	}

	private Collection<CallEvent<CiscoFinesseCall>> createOutboundRingingEvents(FinesseCallEvent fce, Collection<Participant> participants) {
		// source is the first INITIATED participant and must be internal. The far end is a new
		// Participant holding only the to address, since the callee is not in the list yet.
		Optional<Participant> source = participants.stream().filter(p -> p.getState().equals(Participant.State.INITIATED)).findFirst();
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (source.isPresent() && source.get().isInternal()) {

			Participant part2 = new Participant();
			part2.setMediaAddress(fce.getToAddress());

			Optional<Participant> target = Optional.of(part2);

			CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
			// One Outbound Ringing event on the caller's extension, originating at the caller.
			CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Ringing, cfCall, CallEvent.PSCallDirection.Outbound, source, target);
			callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(source.get().getMediaAddress()).build());
			callEvent.setOriginatingPhoneNumber(source.get().getMediaAddress());
			Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
			callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

			Collection<CallData> cd = callEvent.getCallDataList();
			if (cd == null) {
				logger.debug("callAttachedData:is empty");
			}
			ceList.add(callEvent);
			logger.debug("Created Ringing Events for Outbound call only");
		} else {
			logger.error("Failed to create Call Events for Outbound only call for Ringing. Reason: Insufficient participants");
		}
		return ceList;
	}

	private Collection<CallEvent<CiscoFinesseCall>> createXferredRingingEvents(FinesseCallEvent fce, Collection<Participant> participants) {
		// part1 and part2 are the first and second ACTIVE participants in iteration order. Both
		// must exist before either event is built.
		Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).findFirst();
		Optional<Participant> part2 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).skip(1).findFirst();

		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (part1.isPresent() && part2.isPresent()) {
			if (part1.get().isInternal()) {
				// part1's event is Outbound and originates at part1. part2's event is Inbound and
				// also originates at part1, and each internal one is linked to the parent call's
				// [from, to] pair for consult or transfer calls.
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Ringing, cfCall, CallEvent.PSCallDirection.Outbound, part1, part2);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
				callEvent.setOriginatingPhoneNumber(part1.get().getMediaAddress());
				if (fce.isConsult() || fce.isTransfer()) {
					Collection<String> parentCallParticipants = getParentCallParticipants(fce);
					callEvent.linkParentCall(parentCallParticipants);
				}
				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
				logger.debug("Created Xferred Ringing Events for Outbound call for part1. ");
			}

			if (part2.get().isInternal()) {
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Ringing, cfCall, CallEvent.PSCallDirection.Inbound, part2, part1);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part2.get().getMediaAddress()).build());
				callEvent.setOriginatingPhoneNumber(part1.get().getMediaAddress());
				if (fce.isConsult() || fce.isTransfer()) {
					Collection<String> parentCallParticipants = getParentCallParticipants(fce);
					callEvent.linkParentCall(parentCallParticipants);
				}
				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
				logger.debug("Created Xferred Ringing Events for Inbound call for part2.");
			}
			logger.debug("Created Xferred Ringing Events ");
		} else {
			logger.error("Failed to create Call Events for Outbound call for Xfer ringing. Reason: Insufficient participants");
		}
		return ceList;
	}

	private Collection<CallEvent<CiscoFinesseCall>> createConnectedEvents(FinesseCallEvent fce, Collection<Participant> participants) {

		MediaProperties.CallType callType = fce.getMediaProperties().getCallType();
		// For an ACD_IN call with more than two parties, removeIf keeps only the DNIS and
		// from-address parties, changing the collection passed in. E.g. from 5550100, DNIS 1001
		// and a third party 1002: 1002 is removed, leaving the caller and the agent.
		if (callType == MediaProperties.CallType.ACD_IN && participants.size() > 2) {
			String dnis = fce.getMediaProperties().getDNIS();
			String fromAddress = fce.getFromAddress();
			participants.removeIf(participant -> !participant.getMediaAddress().equals(dnis) && !participant.getMediaAddress().equals(fromAddress));
		}
		// After trimming, the first two ACTIVE participants are paired; fewer than two gives an
		// error log and an empty list.
		Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).findFirst();
		Optional<Participant> part2 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).skip(1).findFirst();
		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (part1.isPresent() && part2.isPresent()) {
			if (part1.get().isInternal()) {
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Connected, cfCall, CallEvent.PSCallDirection.Outbound, part1, part2);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
				// The direction passed to createCallEvent is overwritten here. The party at the
				// from address is Outbound and originates the call; otherwise the event is Inbound
				// and originates at the other party.
				if (part1.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress())) {
					callEvent.setOriginatingPhoneNumber(part1.get().getMediaAddress());
					callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
					logger.debug("Created for part1 Call Events for Outbound call for status Connected");
				} else {
					callEvent.setOriginatingPhoneNumber(part2.get().getMediaAddress());
					callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
					logger.debug("Created for part1 Call Events for Inbound call for status Connected");
				}

				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
			}

			if (part2.get().isInternal()) {
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Connected, cfCall, CallEvent.PSCallDirection.Inbound, part2, part1);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part2.get().getMediaAddress()).build());

				if (part2.get().getMediaAddress().equalsIgnoreCase(fce.getFromAddress())) {
					callEvent.setOriginatingPhoneNumber(part2.get().getMediaAddress());
					callEvent.setDirection(CallEvent.PSCallDirection.Outbound);
					logger.debug("Created for part2 Call Events for Outbound call for status Connected");
				} else {
					callEvent.setOriginatingPhoneNumber(part1.get().getMediaAddress());
					callEvent.setDirection(CallEvent.PSCallDirection.Inbound);
					logger.debug("Created for part2 Call Events for Inbound call for status Connected");
				}
				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
			}
			logger.debug("Created Call Events for status Connected");
		} else {
			logger.error("Failed to create Call Events for Connected. Reason: Insufficient participants");
		}

		return ceList;
	}

	private Collection<CallEvent<CiscoFinesseCall>> createRingingEvents(FinesseCallEvent fce, Collection<Participant> participants) {
		// source is the first INITIATED participant and target the first ALERTING one. Each
		// internal side gets a ringing event, and both events originate at the source.
		Optional<Participant> source = participants.stream().filter(p -> p.getState().equals(Participant.State.INITIATED)).findFirst();
		Optional<Participant> target = participants.stream().filter(p -> p.getState().equals(Participant.State.ALERTING)).findFirst();
		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (source.isPresent() && target.isPresent()) {
			if (source.get().isInternal()) {
				// The source side is Outbound on its own extension. The target side below is
				// Inbound on the target's extension, with the parts order reversed.
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Ringing, cfCall, CallEvent.PSCallDirection.Outbound, source, target);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(source.get().getMediaAddress()).build());
				callEvent.setOriginatingPhoneNumber(source.get().getMediaAddress());

				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
				logger.debug("Created Ringing Events for Outbound call for source");
			}

			if (target.get().isInternal()) {
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Ringing, cfCall, CallEvent.PSCallDirection.Inbound, target, source);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(target.get().getMediaAddress()).build());
				callEvent.setOriginatingPhoneNumber(source.get().getMediaAddress());

				Collection<CallVariable> callVariables = fce.getMediaProperties().getCallVariables();
				callVariables.forEach(e -> callEvent.addCallData(e.getName(), e.getValue(), CallData.CallDataSource.CUSTOM));

				Collection<CallData> cd = callEvent.getCallDataList();
				if (cd == null) {
					logger.debug("callAttachedData:is empty");
				}
				ceList.add(callEvent);
				logger.debug("Created Ringing Events for Inbound call for target");
			}
		} else {
			logger.error("Failed to create Call Events for Outbound call for Ringing. Reason: Insufficient participants");
		}
		return ceList;
	}

	private CallEvent<CiscoFinesseCall> createCallEvent(CallEvent.PSCallStatus callStatus, CiscoFinesseCall cfCall, CallEvent.PSCallDirection direction, Optional<Participant> part1, Optional<Participant> part2) {

		Collection<String> parts = new ArrayList<>();
		// The parts order is part1 then part2, so callers pass the event's own side first. Both
		// Optionals are read with get(), so callers must have checked presence.
		parts.add(part1.get().getMediaAddress());
		parts.add(part2.get().getMediaAddress());

		CallEvent<CiscoFinesseCall> ce = new CallEvent<>(cfCall, parts);
		ce.setDirection(direction);
		ce.setStatus(callStatus);
		return ce;
	}

	// if dropped, and all participants dropped, then all said and done.
	private boolean haveAllParticipantsDropped(FinesseCallEvent fce) {
		if (fce.getState().equals(FinesseCallEvent.CallState.DROPPED)) {
			Collection<Participant> participants = fce.getParticipants();
			boolean allCallsDropped = true;

			for (Participant participant : participants) {
				// &= folds every participant into the flag, so any non-DROPPED participant makes
				// the result false. createCallEvents never gets here with an empty collection.
				allCallsDropped &= participant.getState().equals(Participant.State.DROPPED);
			}
			return allCallsDropped;
		}
		return false;
	}

	private boolean haveAllParticipantsACTIVEstate(FinesseCallEvent fce) {

		// Counts the ACTIVE participants and compares with the total, e.g. 3 of 3 gives true and 2
		// of 3 gives false.
		if (fce.getParticipants().stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).collect(Collectors.toList()).size() == fce.getParticipants().size()) {
			return true;
		}
		return false;
	}

	private boolean isOneParticipantAndIsDropped(FinesseCallEvent fce, Collection<Participant> participants) {
		// True only for a single participant that is DROPPED. The debug lines repeat both checks
		// for tracing.
		if (participants.stream().filter(p -> p.getState().equals(Participant.State.DROPPED)).findFirst().isPresent() && (participants.size() == 1)) {
			logger.debug("isOneParticipantAndIsDropped(): returning true");

			logger.debug("participants.stream().filter((p -> p.getState().equalsIgnoreCase(\"DROPPED\"))).findFirst().isPresent() = {}",
					participants.stream().filter((p -> p.getState().equals(Participant.State.DROPPED))).findFirst().isPresent());

			logger.debug("participants.size() == 1 is {} ", (participants.size() == 1));

			return true;
		}
		logger.debug("isOneParticipantAndIsDropped(): returning false");

		logger.debug("participants.stream().filter((p -> p.getState().equalsIgnoreCase(\"DROPPED\"))).findFirst().isPresent() = {}",
				participants.stream().filter((p -> p.getState().equals(Participant.State.DROPPED))).findFirst().isPresent());

		logger.debug("participants.size() == 1 is {} ", (participants.size() == 1));

		return false;
	}

	private boolean isOneParticipantWithStateCauseOther(FinesseCallEvent fce, Collection<Participant> participants) {
		// Exactly one participant with cause OTHER, ignoring case: skip(1) finding a second one
		// makes the result false. E.g. causes OTHER, "" and OTHER give false.
		if (participants.stream().filter((p -> p.getStateCause().equalsIgnoreCase("OTHER"))).findFirst().isPresent()) {
			if (!participants.stream().filter(p -> p.getStateCause().equalsIgnoreCase("OTHER")).skip(1).findFirst().isPresent()) {
				return true;
			}
		}
		return false;
	}

	private Collection<String> getParentCallParticipants(FinesseCallEvent fce) {
		// The parent call is identified by the [from, to] pair of the current event, in that
		// order.
		Collection<String> parentCallParticipants = new ArrayList<>();
		parentCallParticipants.add(fce.getFromAddress());
		parentCallParticipants.add(fce.getToAddress());
		return parentCallParticipants;
	}

	private CallEvent.PSCallStatus parseCallStatus(FinesseCallEvent fce) {
		String agentCallState = fce.getAgentCallState();
		// A HELD agent call state wins over everything, even a DELETE. Next a DELETE gives Hangup,
		// and only then is the call state mapped.
		if (null != agentCallState && agentCallState.equals("HELD")) {
			return CallEvent.PSCallStatus.Held;
		}

		if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
			return CallEvent.PSCallStatus.Hangup;
		}
		// ACCEPTED and HELD call states count as Connected. A state not listed in the switch
		// leaves it and makes the method return null, which callers then pass to setStatus.
		switch (fce.getState()) {
			case INITIATING:
			case INITIATED:
			case ALERTING:
				return CallEvent.PSCallStatus.Ringing;
			case ACTIVE:
				return CallEvent.PSCallStatus.Connected;
			case FAILED:
			case DROPPED:
				return CallEvent.PSCallStatus.Hangup;
			case ACCEPTED:
				return CallEvent.PSCallStatus.Connected;
			case HELD:
				return CallEvent.PSCallStatus.Connected;
		}
		return null;
	}
}
