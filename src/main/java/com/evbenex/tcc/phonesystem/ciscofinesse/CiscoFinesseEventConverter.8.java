package com.evbenex.tcc.phonesystem.ciscofinesse;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.CallVariable;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseUser;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.MediaProperties;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns Cisco Finesse call and agent events into call and agent events for the
 * phone system, with helper checks and status mapping.
 */
public class CiscoFinesseEventConverter {
	private static final Logger logger = LoggerFactory.getLogger(CiscoFinesseEventConverter.class);

	public Collection<PSEvent> createAgentEvents(FinesseAgentEvent agentEvent) {

		Collection<PSEvent> aList = new ArrayList<>();

		FinesseUser user = agentEvent.getUser();
		if (user != null && user.isValid()) {
			Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(user.getExtension()).build();

			Ccm.UserStatus uStatus = getStatus(user);
			Ccm.User tfUser = Ccm.User.newBuilder().setUsername(user.getLoginId()).setId(user.getLoginId()).setStatus(uStatus).build();

			String tfStatus = getTfStatus(user);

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
		if (StringUtils.isEmpty(state)) {
			logger.error("Failed to find Agent State in Cisco Finesse Event. Will send back Ready as default. User: {}",
					user);

			return CiscoFinesseStatuses.Status.Available.toString();
		}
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
		Ccm.UserStatus uStatus = Ccm.UserStatus.newBuilder().setStatus(statusString).build();
		return uStatus;
	}

	private boolean shouldProcess(Collection<Participant> participants, FinesseCallEvent fce) {
		if (participants != null && !participants.isEmpty()) {
			return true;
		}
		return false;
	}

	private Collection<CallEvent<CiscoFinesseCall>> createOutboundRingingEvents(FinesseCallEvent fce, Collection<Participant> participants) {
		Optional<Participant> source = participants.stream().filter(p -> p.getState().equals(Participant.State.INITIATED)).findFirst();
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (source.isPresent() && source.get().isInternal()) {

			Participant part2 = new Participant();
			part2.setMediaAddress(fce.getToAddress());

			Optional<Participant> target = Optional.of(part2);

			CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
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
		Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).findFirst();
		Optional<Participant> part2 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).skip(1).findFirst();

		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (part1.isPresent() && part2.isPresent()) {
			if (part1.get().isInternal()) {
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
		if (callType == MediaProperties.CallType.ACD_IN && participants.size() > 2) {
			String dnis = fce.getMediaProperties().getDNIS();
			String fromAddress = fce.getFromAddress();
			participants.removeIf(participant -> !participant.getMediaAddress().equals(dnis) && !participant.getMediaAddress().equals(fromAddress));
		}
		Optional<Participant> part1 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).findFirst();
		Optional<Participant> part2 = participants.stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).skip(1).findFirst();
		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (part1.isPresent() && part2.isPresent()) {
			if (part1.get().isInternal()) {
				CallEvent<CiscoFinesseCall> callEvent = createCallEvent(CallEvent.PSCallStatus.Connected, cfCall, CallEvent.PSCallDirection.Outbound, part1, part2);
				callEvent.setExtension(Ccm.Extension.newBuilder().setNumber(part1.get().getMediaAddress()).build());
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
		Optional<Participant> source = participants.stream().filter(p -> p.getState().equals(Participant.State.INITIATED)).findFirst();
		Optional<Participant> target = participants.stream().filter(p -> p.getState().equals(Participant.State.ALERTING)).findFirst();
		CiscoFinesseCall cfCall = new CiscoFinesseCall(fce);
		Collection<CallEvent<CiscoFinesseCall>> ceList = new ArrayList<>();

		if (source.isPresent() && target.isPresent()) {
			if (source.get().isInternal()) {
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
				allCallsDropped &= participant.getState().equals(Participant.State.DROPPED);
			}
			return allCallsDropped;
		}
		return false;
	}

	private boolean haveAllParticipantsACTIVEstate(FinesseCallEvent fce) {

		if (fce.getParticipants().stream().filter(p -> p.getState().equals(Participant.State.ACTIVE)).collect(Collectors.toList()).size() == fce.getParticipants().size()) {
			return true;
		}
		return false;
	}

	private boolean isOneParticipantAndIsDropped(FinesseCallEvent fce, Collection<Participant> participants) {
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
		if (participants.stream().filter((p -> p.getStateCause().equalsIgnoreCase("OTHER"))).findFirst().isPresent()) {
			if (!participants.stream().filter(p -> p.getStateCause().equalsIgnoreCase("OTHER")).skip(1).findFirst().isPresent()) {
				return true;
			}
		}
		return false;
	}

	private Collection<String> getParentCallParticipants(FinesseCallEvent fce) {
		Collection<String> parentCallParticipants = new ArrayList<>();
		parentCallParticipants.add(fce.getFromAddress());
		parentCallParticipants.add(fce.getToAddress());
		return parentCallParticipants;
	}

	private CallEvent.PSCallStatus parseCallStatus(FinesseCallEvent fce) {
		String agentCallState = fce.getAgentCallState();
		if (null != agentCallState && agentCallState.equals("HELD")) {
			return CallEvent.PSCallStatus.Held;
		}

		if (fce.getEvent().equals(FinesseEvent.Method.DELETE)) {
			return CallEvent.PSCallStatus.Hangup;
		}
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
