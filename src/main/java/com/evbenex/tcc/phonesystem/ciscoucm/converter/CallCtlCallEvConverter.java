/*
 * Turns one JTAPI call-control event seen by one monitored extension into zero or more CallEvent
 * objects. getCallCtlCallEvents passes the wrapped event to createCallEvent, which drops events
 * with a negative cause or no mapped status, resolves the calling and called addresses, and then
 * either builds a single event or branches into hangup handling. Hangup handling picks among
 * per-connection, conference, hunt-connection and consult-call cases, reads live calls from the
 * CallManager singleton, and can append synthetic Connected events. The helper objects built in
 * the constructor all share this instance's extension, and several hangup helpers read the wrapped
 * event field directly.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.CallCtlConnDisconnectedEvImpl;
import com.cisco.jtapi.CallEvImpl;
import com.cisco.jtapi.CallImpl;
import com.cisco.jtapi.CiscoHuntConnectionImpl;
import com.cisco.jtapi.extensions.CiscoAddress;
import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.TenfoldCall;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.huntgroup.HuntGroupHandler;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.retrievers.CallEvAddressRetriever;
import com.evbenex.tcc.tfcloud.Ccm.Extension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnEv;
import javax.telephony.events.CallEv;
import javax.telephony.events.ConnEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance is bound to one event and one extension, so a new converter is built for every
 * event that is converted.
 */
public class CallCtlCallEvConverter {

	private static final Logger logger = LoggerFactory.getLogger(CallCtlCallEvConverter.class);

	/**
	 * Several hangup helpers read this field instead of their parameter; on the hangup path both
	 * refer to the same object, because getHangupEvents receives this event after a cast.
	 */
	private final CallCtlCallEv callEv;
	private final Extension extension;
	private VoicelinkConnectionIdGenerator voicelinkConnectionIdGenerator;
	private ParentCallFinder parentCallFinder;
	private RoutableAddressCallEventsFilter callFilter;
	private CallStatusFinder callStatusFinder;
	private ConnectedThroughQueueEventHandler connectedThroughQueueEventHandler;
	private ConsultTagHandler consultTagHandler;
	/**
	 * The caller's list is kept here and also handed to the connection id generator, which uses it
	 * when it stamps ids on events.
	 */
	private LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;

	private CallEvAddressRetriever callEvAddressRetriever;


	/**
	 * All helpers receive the same extension. callFilter is shared by the address retriever and by
	 * the warm-transfer address methods, so both apply the same media-terminal test.
	 */
	public CallCtlCallEvConverter(CallCtlCallEv callEv, Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping) {
		this.callEv = callEv;
		this.extension = extension;
		this.callParticipantConnectionIdMapping = callParticipantConnectionIdMapping;

		voicelinkConnectionIdGenerator = new VoicelinkConnectionIdGenerator(this.extension, callParticipantConnectionIdMapping);
		parentCallFinder = new ParentCallFinder(extension.getNumber());
		callFilter = new RoutableAddressCallEventsFilter();
		callStatusFinder = new CallStatusFinder(this.extension);
		connectedThroughQueueEventHandler = new ConnectedThroughQueueEventHandler(extension);
		consultTagHandler = new ConsultTagHandler();
		callEvAddressRetriever = new CallEvAddressRetriever(callFilter);
	}


	public Collection<CallEvent> getCallCtlCallEvents() {
		return createCallEvent(callEv);
	}


	/**
	 * Returns an empty collection when the event is ignored, the hangup path's list for hangups,
	 * and otherwise the queue handler's additions followed by the one event built here.
	 */
	private Collection<CallEvent> createCallEvent(CallCtlCallEv callEv) {

		logger.info("Received a call change event: {}, extension: {}, MetaCode: {}, CallControlCause: {}", callEv, extension.getNumber(), callEv.getMetaCode(), callEv.getCallControlCause());

		Collection<CallEvent> callEvents = new ArrayList<>();

		int callControlCause = callEv.getCallControlCause();

		// A negative cause is treated as unknown and yields no events, before any status lookup or
		// address logging happens.
		if (callControlCause < 0) {
			logger.info("Ignore {}. Reason: Unknown callControlCause value - current value: {}", callEv, callControlCause);
			return callEvents;
		}

		PSCallStatus callStatus = callStatusFinder.findCallStatus(callEv);

    	// Address logging runs before the null-status check, so events that are then ignored still
    	// appear in the debug log.
    	logAddresses(callEv);

		if (callStatus == null) {
			logger.debug("Ignore {} Reason: Not found call status", callEv);
			return callEvents;
		}

		// These default addresses come from the retriever. The warm-transfer and conference
		// branches below may replace them before direction and participants are chosen.
		Address callingAddress = callEvAddressRetriever.getCallingAddress(callEv);
		Address calledAddress = callEvAddressRetriever.getCalledAddress(callEv);

		// A warm transfer is a Connected status with the transfer cause; both addresses are then
		// taken from the call's current addresses or from the event, as the two helper methods
		// decide.
		if(isWarmTransfer(callStatus, callEv)){
			logger.debug("Warm transfer event. Change address from Connected event. Before: callingAddress: {}, calledAddress: {}", callingAddress, calledAddress);
			Address callingAddressForWarmTransfer = getCallingAddressForWarmTransfer(callEv);
			Address calledAddressForWarmTransfer = getCalledAddressForWarmTransfer(callEv);
			callingAddress = callingAddressForWarmTransfer;
			calledAddress = calledAddressForWarmTransfer;
			logger.debug("Warm transfer event. New callingAddress: {}, new called address: {}", callingAddress.getName(), calledAddress.getName());
		}

		// For a conference merge the retriever's choice is bypassed and the event's own calling
		// and called addresses are used as they are.
		if(isConference(callStatus, callEv)){
			logger.debug("Change address from Connected event for conference merging");
			callingAddress = callEv.getCallingAddress();
			calledAddress = callEv.getCalledAddress();
		}

		// Only hangups that carry a connection go to the hangup path. A Hangup status on an event
		// without a connection falls through and is built like any other status.
		if (callStatus == PSCallStatus.Hangup && callEv instanceof CallCtlConnEv) {
			logger.debug("Create hangup events");
			CallCtlConnEv ev = (CallCtlConnEv) callEv;
			return getHangupEvents(ev);
		}

		// Direction depends only on whether the calling name equals the extension number, so
		// callingAddress must be non-null from here on.
		PSCallDirection callDirection = findCallDirection(callingAddress);
		CallEvent<Call> callEvent;

		// Participants are always the extension first and then the far party: the calling name
		// when inbound, the called name when outbound.
		if (callDirection == PSCallDirection.Inbound) {
			callEvent = createTenfoldCallEvent(callEv.getCall(), extension.getNumber(), callingAddress.getName());
		} else {
			// An outbound event has no far party without a called address, so it is dropped rather
			// than built with one participant.
			if (calledAddress == null) {
				logger.debug("Ignore {}. Reason: Called Address is null", callEv);
				return callEvents;
			}

			callEvent = createTenfoldCallEvent(callEv.getCall(), extension.getNumber(), calledAddress.getName());
		}

		// For inbound calls the originating number comes from the event's raw calling address, not
		// from the warm-transfer or conference adjustment above.
		String originatingNumber = findOriginatingNumber(callDirection, callEv);
		logger.info("Originating phone number calculated: {}", originatingNumber);
		callEvent.setOriginatingPhoneNumber(originatingNumber);
		callEvent.setDirection(callDirection);
		callEvent.setStatus(callStatus);

		// The connection id is stamped before the hunt handler may swap the event, so a
		// replacement event does not necessarily carry it.
		voicelinkConnectionIdGenerator.addVoicelinkConnectionIdToEventUsingEvent(callEvent, callEv);

		// Only Ringing events are checked for hunt-group handling. If the called extension is
		// already busy, the whole result is an empty list and nothing reaches the caller.
		if (callStatus == PSCallStatus.Ringing) {

			HuntGroupHandler huntGroupHandler = new HuntGroupHandler(callEv, callEvent);

			if (huntGroupHandler.isHuntCall()) {
				logger.info("A call is recognized as Hunt Call.");
				// check whether we should forward the ringing event
				if (huntGroupHandler.isCalledBusy(extension.getNumber())) {
					// called is already busy, so the ringing event is dropped
					return new ArrayList<>();
				}
				// The hunt handler's event replaces the one built above; the parent linking and
				// tagging that follow apply to the replacement.
				callEvent = huntGroupHandler.getCallEvent();
			}
		}

		// Parent linking runs after any hunt swap, so it always targets the event that is
		// returned.
		linkParentCall(callEvent, callEv);

		// The warm-transfer and conference conditions need different causes and cannot both hold.
		// A warm-transfer event therefore also reaches the consult-tag handler in the else branch
		// below.
		if (isWarmTransfer(callStatus, callEv)) {
			callEvent.setCallTag(CallTag.WarmTransfer);

		}

		if (isConference(callStatus, callEv)) {
			callEvent.setCallTag(CallTag.Conference);
		} else {
			consultTagHandler.addConsultTag(callEvent, callEv, callingAddress);
		}

		// The queue handler receives the result collection before this event is appended, so
		// anything it places there comes ahead of the new event.
		connectedThroughQueueEventHandler.handlePreviousQueueConnectedEvent(callEvent, callEvents);

		logger.info("Create call event with status {} - extension: {} from event: {} - metaCode: {} - callControlCause: {} - calling address: {} - called address: {}."
				+ "originating phone number: {}, Participants: {}", callEvent.getStatus(), extension.getNumber(), callEv, callEv.getMetaCode(), callEv.getCallControlCause(),
				callingAddress.getName(), calledAddress != null ? calledAddress.getName() : null, callEvent.getOriginatingPhoneNumber(), callEvent.getParticipantsStrings());
        // Address types are logged last and inside their own try block, so a failure there cannot
        // discard the event.
        logAddressType(callingAddress, calledAddress);
		callEvents.add(callEvent);

		return callEvents;
	}

	/**
	 * Requires all three conditions together: Connected status, the merging meta code and the
	 * conference cause.
	 */
	private boolean isConference(PSCallStatus callStatus, CallCtlCallEv callEv) {
		return callStatus == PSCallStatus.Connected && callEv.getMetaCode() == CallEv.META_CALL_MERGING
				&& callEv.getCallControlCause() == CallCtlCallEv.CAUSE_CONFERENCE;
	}

    /**
     * The meta code is not checked here; any Connected event with the transfer cause counts as a
     * warm transfer.
     */
    private boolean isWarmTransfer(PSCallStatus callStatus, CallCtlCallEv callEv) {
		return callStatus == PSCallStatus.Connected && callEv.getCallControlCause() == CallCtlCallEv.CAUSE_TRANSFER;
	}

	/**
	 * The comparison ignores case. With extension "1001", a calling name "1001" gives Outbound,
	 * and "2002" gives Inbound.
	 */
	private PSCallDirection findCallDirection(Address callingAddr) {
		if (!callingAddr.getName().equalsIgnoreCase(extension.getNumber())) {
			return PSCallDirection.Inbound;
		}

		return PSCallDirection.Outbound;
	}

	/**
	 * The varargs are copied into a new ArrayList so the participant list can grow. The event is
	 * always tagged with this converter's extension, and callers may override that afterwards.
	 */
	private CallEvent<Call> createTenfoldCallEvent(Call call, String... pArray) {
		Collection<String> participants = new ArrayList<>(Arrays.asList(pArray));
		CallEvent<Call> callEvent = new CallEvent<>(call, participants);
		callEvent.setExtension(extension);
		return callEvent;
	}


	/**
	 * Outbound calls always report the monitored extension as originator. Inbound calls report the
	 * calling name read straight from the event.
	 */
	private String findOriginatingNumber(PSCallDirection direction, CallCtlCallEv ciscoEvent) {
		if (direction == PSCallDirection.Inbound) {
			Address addr = ciscoEvent.getCallingAddress();
			logger.info("Inbound Originating Number: Calling Address: {}", addr.getName());
			return addr.getName();
		}
		return extension.getNumber();
	}


	/**
	 * Linking by connection id is tried first. The participant-based search runs only when that
	 * leaves the parent connection id empty, and an empty or null result links nothing.
	 */
	private void linkParentCall(CallEvent<?> callEvent, CallCtlCallEv ev) {
		if (callEvent == null) {
			return;
		}

		parentCallFinder.linkByConnectionId(callEvent, ev);

		if (StringUtils.isNotEmpty(callEvent.getParentPhoneSystemConnectionId())) {
			return;
		}

		Collection<String> parentCall = parentCallFinder.findParentCallParticipants(ev);
		if (parentCall != null && !parentCall.isEmpty()) {
			logger.debug("Link parent call {} to callEvent: {}", parentCall, callEvent);
			callEvent.linkParentCall(parentCall);
		}

	}

	/**
	 * Falls back to the event's calling address when the call is not a CiscoCall or has no current
	 * calling address. The current address is used only when the event's calling name is a
	 * media-terminal address by callFilter; otherwise the event's own address is returned.
	 */
	private Address getCallingAddressForWarmTransfer(CallCtlCallEv callEv){
		Call call = callEv.getCall();
		CiscoCall ciscoCall = (call instanceof CiscoCall) ? (CiscoCall)call : null;
		if(ciscoCall == null){
			return callEv.getCallingAddress();
		}
		Address currentCallingAddress = ciscoCall.getCurrentCallingAddress();
		if(currentCallingAddress == null){
			return callEv.getCallingAddress();
		}

		if(callFilter.isMediaTerminalAddress(callEv.getCallingAddress().getName())){
			return ciscoCall.getCurrentCallingAddress();
		}

		logger.info("Special case for warm transfers - changing currentCallingAddress to: {}", callEv.getCallingAddress());
		return callEv.getCallingAddress();
	}

	/**
	 * Mirrors the calling-side method for the called address, using the same fallbacks and the
	 * same media-terminal test.
	 */
	private Address getCalledAddressForWarmTransfer(CallCtlCallEv callEv){
		Call call = callEv.getCall();
		CiscoCall ciscoCall = (call instanceof CiscoCall) ? (CiscoCall)call : null;
		if(ciscoCall == null){
			return callEv.getCalledAddress();
		}
		Address currentCalledAddress = ciscoCall.getCurrentCalledAddress();
		if(currentCalledAddress == null){
			return callEv.getCalledAddress();
		}

		if(callFilter.isMediaTerminalAddress(callEv.getCalledAddress().getName())){
			return ciscoCall.getCurrentCalledAddress();
		}

		logger.info("Special case for warm transfers - changing currentCalledAddress to: {}", callEv.getCalledAddress());
		return callEv.getCalledAddress();
	}

	/**
	 * Create hangup events for all the addresses (for conference).
	 */
	private Collection<CallEvent> getHangupEvents(CallCtlConnEv ev) {
		// A missing connection or address becomes "", which never equals a real extension number
		// and so takes the else branch below.
		String connAddress = Optional.ofNullable(ev.getConnection()).map(Connection::getAddress).map(Address::getName).orElse("");
        String called = Optional.ofNullable(ev.getCalledAddress()).map(Address::getName).orElse(null);
        String extensionNumber = extension.getNumber();
        int metaCode = ev.getMetaCode();
		int callControlCause = ev.getCallControlCause();
		List<String> addresses = new ArrayList<>();
		// A missing call yields an empty list, so the later size checks and stream operations
		// still work.
		List<Connection> callConnections = Optional.ofNullable(ev.getCall()).map(Call::getConnections).map(Arrays::asList).orElse(Collections.emptyList());
		// When the disconnecting connection is this extension's own, every named connection left
		// on the call is a candidate hangup address. Otherwise only the disconnecting party is.
		if(connAddress.equals(extensionNumber)) {
			addresses = createAddresses(callConnections);
			if(addresses.isEmpty()) {

				logger.error("addresses empty");

				// With no other connections left, a transferring meta code combined with the
				// transfer cause produces no hangup at all.
				if(metaCode == CallEv.META_CALL_TRANSFERRING && callControlCause == CallCtlCallEv.CAUSE_TRANSFER) {
					logger.info("Ignoring hangup event");
					return new ArrayList<>();
				}
				// Feature reason 2 on a disconnect is routed to the two-argument overload, which
				// builds at most one event from the call's current addresses.
				if(metaCode == CallEv.META_CALL_ENDING && ev instanceof CallCtlConnDisconnectedEvImpl) {
					CallCtlConnDisconnectedEvImpl callCtlConnDisconnectedEv = (CallCtlConnDisconnectedEvImpl)ev;
					int ciscoFeatureReason = callCtlConnDisconnectedEv.getCiscoFeatureReason();
					if(ciscoFeatureReason == 2) {
						logger.info("Case of (blind?) transfer, creating hangup event for extension: {}", extensionNumber);
						return getHangupEvents(ev, extensionNumber);
					}
				}
				// In all other empty cases the extension's own address is used, giving one hangup
				// event for it.
				addresses.add(connAddress);
			}
		}else {
			addresses.add(connAddress);
		}

		// One hangup event per address. The consult and removing-party branches below may discard
		// this list and return another.
		List<CallEvent> callEvents = addresses.stream().map( address -> {
			return createHangupEvent(address, ev);
		}).collect(Collectors.toList());
		
		// Applies when the disconnecting party belongs to an active connected consult call, is the
		// event's called party, and the call is ending.
		if(isConsultCall(connAddress) && connAddress.equals(called) && metaCode == CallEv.META_CALL_ENDING) {
			return clientHangsUpDuringWarmTransfer(ev, connAddress, addresses);
		}
		// Removing a party while more than one connection remains is treated as a conference
		// change rather than a plain hangup.
		if(metaCode == CallEv.META_CALL_REMOVING_PARTY && callConnections.size() > 1) {
			if(callEv.getCall() instanceof CallImpl) {
				CallImpl callImpl = (CallImpl)callEv.getCall();
				int ciscoFeatureReason = -1;
				// ev and the callEv field are the same object here, so the instanceof check on one
				// guards the cast of the other.
				if(ev instanceof CallEvImpl) {
					CallEvImpl callEvImpl = (CallEvImpl) callEv;
					ciscoFeatureReason = callEvImpl.getCiscoFeatureReason();
					logger.info("CallEv is CallEvImpl, ciscoFeatureReason: {}",ciscoFeatureReason);

				}
				// Unless the feature reason is 9, any hunt connections on the call send the event
				// to the hunt-specific path, which returns at most one event.
				if(ciscoFeatureReason != 9) {
					logger.info("CiscoFeatureReason != conference");
					CiscoHuntConnectionImpl[] huntConnections = callImpl.getHuntConnections();
					if(huntConnections != null && huntConnections.length > 0) {
						logger.info("getHangupEventsForHuntConnections...");
						return getHangupEventsForHuntConnections(ev, connAddress);
					}
				}		
			}
			logger.info("Case of metaCode = META_CALL_REMOVING_PARTY. createHangupEvents.");
			// Checked before the addresses are rebuilt. Synthetic Connected events are added only
			// when every remaining connection is CONNECTED.
			boolean allConnectionsInStatusConnected = callConnections.stream().allMatch(connection -> connection.getState() == Connection.CONNECTED);
			addresses = createAddresses(callConnections);
			// Replaces the per-address list built earlier with one hangup event per Cisco
			// connection, each pairing connAddress with that connection.
			callEvents = createHangupEvents(connAddress, ev);
			logger.info("allConnectionsInStatusConnected: {}, addresses: {}",allConnectionsInStatusConnected,addresses);
			if(allConnectionsInStatusConnected && callConnections.stream().count() >= 2 ) {
				additionalConnectedEvent(ev, callEvents, addresses);
			}
		}
		return callEvents;
	}


	/**
	 * Builds nothing unless the event is a disconnect and the call's current calling and called
	 * addresses both exist and one of them is the extension.
	 */
	private ArrayList<CallEvent> getHangupEvents(CallCtlConnEv ev, String extensionNumber) {
		logger.info("getting hangup events for ev: {}, extension: {}", ev, extensionNumber);
		ArrayList<CallEvent> callEvents = new ArrayList<>();
		if(ev instanceof CallCtlConnDisconnectedEvImpl) {

			// The call is read from the callEv field and cast to CiscoCall without an instanceof
			// check.
			Optional<CiscoCall> ciscoCallOptional = Optional.of(callEv)
					.map(CallEv::getCall)
					.map(call -> (CiscoCall) call);

			Optional<String> currentCallingAddress = ciscoCallOptional.map(CiscoCall::getCurrentCallingAddress).map(Address::getName);
			Optional<String> currentCalledAddress = ciscoCallOptional.map(CiscoCall::getCurrentCalledAddress).map(Address::getName);

			if(currentCallingAddress.isPresent() && currentCalledAddress.isPresent() &&
					(extensionNumber.equals(currentCalledAddress.get()) || extensionNumber.equals(currentCallingAddress.get()))) {

				// The participant that is not the extension becomes the second participant.
				// Current calling "1001", current called "2002" and extension "1001" give
				// participants "1001" and "2002".
				String secondNumber = currentCallingAddress.get().equals(extensionNumber) ? currentCalledAddress.get() : currentCallingAddress.get();
				CallEvent<Call> callEvent = createTenfoldCallEvent(callEv.getCall(), extensionNumber, secondNumber);
				callEvent.setStatus(PSCallStatus.Hangup);
				// Direction is fixed to Inbound and no originating number is set, unlike
				// createHangupEvent.
				callEvent.setDirection(PSCallDirection.Inbound);
				voicelinkConnectionIdGenerator.addVoicelinkConnectionIdToEventUsingEvent(callEvent, callEv);
				linkParentCall(callEvent, ev);

				logger.info("Created hangup event: {} for extension: {}, participants: {}", callEvent, extensionNumber, callEvent.getParticipants());

				callEvents.add(callEvent);
			}

		}
		return callEvents;
	}


	/**
	 * Returns an empty list or a list holding one hangup event for connAddress.
	 */
	private LinkedList<CallEvent> getHangupEventsForHuntConnections(CallCtlConnEv ev, String connAddress) {
		LinkedList<CallEvent> hangupEvents = new LinkedList<>();
		String extensionNr = extension.getNumber();
		// The event is built and stamped with its connection id first, because that id is what the
		// active-call check below compares against.
		CallEvent hangupEvent = createHangupEvent(connAddress, ev);
		List<TenfoldCall<?>> activeTenfoldCalls = getActiveTenfoldCalls();

		logger.info("getHangupEventsForHuntConnections, callEv: {}, connAddress: {}, extension: {}", callEv, connAddress, extensionNr);
		logger.info("Current active tenfold calls: {}, extension: {}", activeTenfoldCalls, extension.getNumber());
		for(TenfoldCall<?> tenfoldCall: activeTenfoldCalls){
			logger.trace("Tenfold call extension: {}, participants: {}, phoneSystemConnectionId: {}, current event extension: {}", tenfoldCall.getExtension(), tenfoldCall.getParticipants(), tenfoldCall.getPhoneSystemConnectionId(), extensionNr);
		}

		// The event is kept only if some active call lists connAddress as a participant and also
		// has the same phone system connection id.
		boolean isTenfoldCallFound = activeTenfoldCalls.stream().filter(tenfoldCall -> tenfoldCall.getParticipants().stream().anyMatch(p -> p.getNumber().equals(connAddress)))
				.anyMatch(tenfoldCall -> tenfoldCall.getPhoneSystemConnectionId().equals(hangupEvent.getPhoneSystemConnectionId()));


		logger.info("isTenfoldCallFound: {}", isTenfoldCallFound);
		if(isTenfoldCallFound){
			logger.info("Added hangup event: {}", hangupEvent);
			hangupEvents.add(hangupEvent);
		}
		return hangupEvents;
	}


	/**
	 * Skips null connections, null addresses and empty names. Order is kept and duplicate names
	 * are not removed.
	 */
	private List<String> createAddresses(List<Connection> connections) {
		return connections.stream().filter(Objects::nonNull).map(Connection::getAddress).
						filter(Objects::nonNull).map(Address::getName).
						filter(StringUtils::isNotEmpty).collect(Collectors.toList());
	}

	/**
	 * Builds hangup events for every participant of the matching consult calls, then appends
	 * synthetic Connected events for those same participants.
	 */
	private List<CallEvent> clientHangsUpDuringWarmTransfer(CallCtlConnEv ev, String connAddress, List<String> addresses) {

		logger.info("Client hangs up during warm transfer case.");
		// Read before the addresses list is expanded, so the consult participants do not depend on
		// that expansion.
		Collection<String> consultCallAddresses = activeConsultCallParticipants(connAddress);
		if(addresses.size() > 1 ) {
			removeRemainedParticipantFromCall(addresses);
		}
		List<CallEvent> callEvents = consultCallAddresses.stream().map(address ->
						createHangupEvent(address, ev)).collect(Collectors.toList());

		logger.info("creating additional connected consult event {}", ev);
		additionalConnectedEvent(ev, callEvents, new ArrayList<>(consultCallAddresses));
		return callEvents;
	}

	/**
	 * True when at least one Cisco-backed, non-hangup call tagged Consult, in Connected status,
	 * lists the address exactly as a participant.
	 */
	private boolean isConsultCall(String address) {
		return activeConsultCall(address).anyMatch(Objects::nonNull);
	}

	/**
	 * Collects participant numbers from every matching consult call into a HashSet, so duplicates
	 * collapse and iteration order is unspecified.
	 */
	private Collection<String> activeConsultCallParticipants(String address) {
		Set<String> addresses = new HashSet<>();
		activeConsultCall(address).forEach(t -> t.getParticipants().stream()
				.map(Extension::getNumber).forEach(addresses::add));
		return addresses;
	}

	/**
	 * Participant numbers are compared with exact string equality, not the phone-number matching
	 * used by compareAddresses. Every call re-reads the CallManager.
	 */
	private Stream<TenfoldCall<?>> activeConsultCall(String address) {
		List<TenfoldCall<?>> activeTenfoldCalls = getActiveTenfoldCalls();
		return activeTenfoldCalls.stream().filter(Objects::nonNull)
				.filter(t -> Objects.nonNull(t.getCallTag()))
				.filter(t -> t.getCallTag().equals(CallTag.Consult))
				.filter(t ->t.getStatus().equals(PSCallStatus.Connected))
				.filter(t -> t.getParticipants().stream()
						.map(Extension::getNumber)
						.anyMatch(n -> n.equals(address)));
	}

	/**
	 * Grows the caller's list in place with the other participants of every known call, hangups
	 * included, that shares a number with it. The list is checked while it grows, so with [A,B], a
	 * call [B,C] adds C and a later call [C,D] then adds D.
	 */
	private void removeRemainedParticipantFromCall(List<String> addresses) {
		CallManager.getInstance().findAllCalls().stream()
				.filter(Objects::nonNull)
				.map(t -> t)
				.filter(t -> t.getParticipants().stream()
						.map(Extension::getNumber)
						.anyMatch(addresses::contains))

				.forEach(t -> t.getParticipants().stream()
						.map(Extension::getNumber)
						.filter(n -> !addresses.contains(n))
						.forEach(addresses::add));
	}

	/**
	 * A null or empty result leaves callEvents unchanged; otherwise the Connected events are
	 * appended after the existing ones.
	 */
	private void additionalConnectedEvent(CallCtlConnEv ev, List<CallEvent> callEvents, List<String> addresses) {
		Collection<CallEvent> additionalConnectedEvents = createAdditionalConnectedEvent(addresses, callEvents, ev);

		if (additionalConnectedEvents == null || additionalConnectedEvents.isEmpty()) {
			logger.debug("For event {} and extension {}. Not found additional Connected event", ev, extension.getNumber());
		} else {
			callEvents.addAll(additionalConnectedEvents);
			logger.info("found additional Connected event {}", additionalConnectedEvents);
		}
	}

	/**
	 * Builds one Connected event per address, but returns null, discarding events already built,
	 * as soon as no active call contains any of the addresses.
	 */
	private Collection<CallEvent> createAdditionalConnectedEvent(List<String> addresses, Collection<CallEvent> callEvents, CallCtlConnEv ev) {
		Collection<CallEvent> newEvents = new ArrayList<>();
		for (String address: addresses){
			Collection<String> callingAddresses = getCallingAddresses(ev);
			Collection<String> calledAddresses = getCalledAddresses(ev);
			// Inbound when the address matches a calling address and Outbound when it matches only
			// a called address. With no match the direction stays null and the event is still
			// built.
			PSCallDirection callDirection = null;
			Predicate<String> checkAddress = addr -> compareAddresses(addr, address);
			Optional<String> callingOptional = callingAddresses.stream().filter(checkAddress).findFirst();
			if(callingOptional.isPresent()) {
				callDirection = PSCallDirection.Inbound;
			}
			Optional<String> calledOptional = calledAddresses.stream().filter(checkAddress).findFirst();
			if(callDirection == null && calledOptional.isPresent()) {
				callDirection = PSCallDirection.Outbound;
			}
			if (callEvents == null) {
				logger.debug("Ignore creating additional Connected event. Reason: callEvent is null");
				return null;
			}

			// Takes the first known call whose participants all lie in addresses. A call with no
			// participants satisfies allMatch and yields an empty list, which then falls back to
			// the active call's participants.
			Collection<Extension> participants = CallManager.getInstance().findAllCalls().stream()
					.filter(Objects::nonNull)
					.map(t -> t)
					.map(TenfoldCall::getParticipants)
					.filter(p -> p.stream()
							.map(Extension::getNumber)
							.allMatch(addresses::contains))
					.findFirst().orElse(Collections.emptyList());

			List<TenfoldCall<?>> activeTenfoldCalls = getActiveTenfoldCalls();

			// The lookups below do not depend on the loop variable, so every iteration picks the
			// same active call and participants; only direction and extension differ per address.
			Optional<TenfoldCall<?>> optTenfoldCall = activeTenfoldCalls.stream()
					.filter(Objects::nonNull)
					.filter(t -> t.getParticipants().stream()
							.anyMatch(p -> addresses.contains(p.getNumber())))
					.findFirst();

			if (!optTenfoldCall.isPresent()) {
				logger.debug("Tenfold does not exist for addresses {}. Reason: Not found call in CallManager", Arrays.toString(addresses.toArray()));
				return null;
			}

			TenfoldCall<?> tenfoldCall = optTenfoldCall.get();
			if (participants.isEmpty()) {
				logger.debug("Participants could not find in Call Manager. Try to use from tenfold call");
				participants = tenfoldCall.getParticipants();
			}
			// Every Connected event carries all participants of the chosen call, and it is built
			// on that call's Call object rather than on the event's call.
			String[] parentParticipants = participants.stream().map(Extension::getNumber).toArray(String[]::new);
			CallEvent<Call> connectedEvent =
					createTenfoldCallEvent((Call) tenfoldCall.getCall(), parentParticipants);

			connectedEvent.setStatus(PSCallStatus.Connected);
			// The event's extension becomes the participant whose number equals the address. If
			// none matches, the converter's own extension set at creation stays.
			participants.stream().filter(p -> p.getNumber().equals(address)).findFirst().ifPresent(connectedEvent::setExtension);
			connectedEvent.setDirection(callDirection);
			voicelinkConnectionIdGenerator.addVoicelinkConnectionIdToEventUsingEvent(connectedEvent, callEv);
			newEvents.add(connectedEvent);
		}
		return newEvents;
	}

	/**
	 * Active means backed by a CiscoCall and in any status other than Hangup, including a null
	 * status.
	 */
	private List<TenfoldCall<?>> getActiveTenfoldCalls() {
		return CallManager.getInstance().findAllCalls().stream()
				.filter(t -> t.getCall() instanceof CiscoCall)
				.filter(tenfoldCall -> tenfoldCall.getStatus() != PSCallStatus.Hangup)
				.map(t -> t)
				.collect(Collectors.toList());
	}

	/**
	 * Participants are the extension and the given address. Calling address "1001", called address
	 * "2002" and address "2002" give Outbound with the extension as originator; with no match,
	 * direction and originator stay null.
	 */
	private CallEvent createHangupEvent (String address, CallCtlConnEv ev) {

		logger.debug("Address for which the hangup events will be generated: {}", address);

		Collection<String> callingAddresses = getCallingAddresses(ev);
		Collection<String> calledAddresses = getCalledAddresses(ev);
		String newAddress = address;

		PSCallDirection callDirection = null;
		String originatingPhoneNumber = null;
		// Addresses are compared with phone-number matching, so different formattings of the same
		// number can still match.
		Predicate<String> checkAddress = addr -> compareAddresses(addr, address);
		Optional<String> callingOptional = callingAddresses.stream().filter(checkAddress).findFirst();
		if (callingOptional.isPresent()) {
			callDirection = PSCallDirection.Inbound;
			originatingPhoneNumber = callingOptional.get();
		}
		Optional<String> calledOptional = calledAddresses.stream().filter(checkAddress).findFirst();
		if (callDirection == null && calledOptional.isPresent()) {
			callDirection = PSCallDirection.Outbound;
			originatingPhoneNumber = extension.getNumber();
		}

		logger.debug("Processing Hangup event for extension: {} - change address from {} to {}", extension.getNumber(), address, newAddress);

		// newAddress always equals address here, so the logged "change" shows the same value
		// twice.
		CallEvent<Call> callEvent = createTenfoldCallEvent(callEv.getCall(), extension.getNumber(), newAddress);
		callEvent.setStatus(PSCallStatus.Hangup);
		callEvent.setDirection(callDirection);
		callEvent.setOriginatingPhoneNumber(originatingPhoneNumber);

		voicelinkConnectionIdGenerator.addVoicelinkConnectionIdToEventUsingEvent(callEvent, callEv);

		linkParentCall(callEvent, ev);

		logger.info("Create call event with status {} - extension: {} from event: {} - metaCode: {} - callControlCause: {} - address: {}, participants: {}",
				callEvent.getStatus(), extension.getNumber(), callEv, callEv.getMetaCode(), callEv.getCallControlCause(), newAddress, callEvent.getParticipants());

		return callEvent;
	}

	/**
	 * Emits one Inbound hangup per named Cisco connection, with the given address as first
	 * participant and the connection's address as second.
	 */
	private List<CallEvent> createHangupEvents(String address, CallCtlConnEv ev) {
		logger.debug("Address for which the hangup events for conference will be generated: {}", address);
		List<Connection> connections = Optional.ofNullable(ev.getCall()).map(Call::getConnections)
				.map(Arrays::asList).orElse(Collections.emptyList());

		// Connections that are not CiscoConnection are skipped. If address is itself among the
		// connections, its event lists that number twice.
		List<String> connectionAddresses = connections.stream().filter(c -> c instanceof CiscoConnection)
				.map(c -> (CiscoConnection) c).map(Connection::getAddress).map(Address::getName).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		List<CallEvent> hangupEventsForConference = new LinkedList<>();
		for (String connectionAddress : connectionAddresses) {
			logger.debug("Creating hangup event for conference. Extension: {}, address to hangup: {}", extension.getNumber(), address);

			CallEvent<Call> callEvent = createTenfoldCallEvent(callEv.getCall(), address, connectionAddress);
			callEvent.setStatus(PSCallStatus.Hangup);
			callEvent.setDirection(PSCallDirection.Inbound);

			voicelinkConnectionIdGenerator.addVoicelinkConnectionIdToEventUsingEvent(callEvent, callEv);

			linkParentCall(callEvent, ev);

			logger.info("Create call event with status {} - extension: {} from event: {} - metaCode: {} - callControlCause: {}- address: {}",
					callEvent.getStatus(), extension.getNumber(), callEv, callEv.getMetaCode(), callEv.getCallControlCause(), address);

			hangupEventsForConference.add(callEvent);
		}

		return hangupEventsForConference;
	}

	/**
	 * Collects up to three names in a fixed order: the event's calling address, the call's calling
	 * address and its current calling address. Nulls are skipped and duplicates kept, and
	 * createHangupEvent uses the first matching name as the originating number.
	 */
	private Collection<String> getCallingAddresses (CallCtlConnEv ev) {
		Collection<String> addresses = new ArrayList<>();
		Optional.ofNullable(ev.getCallingAddress()).map(Address::getName).ifPresent(addresses::add);
		Call call = ev.getCall();
		if (call instanceof CiscoCall) {
			CiscoCall ciscoCall = (CiscoCall)call;

			Optional.ofNullable(ciscoCall.getCallingAddress()).map(Address::getName).ifPresent(addresses::add);
			Optional.ofNullable(ciscoCall.getCurrentCallingAddress()).map(Address::getName).ifPresent(addresses::add);
		}

		return addresses;
	}

	/**
	 * Same order and rules as the calling side, for the event's called address, the call's called
	 * address and its current called address.
	 */
	private Collection<String> getCalledAddresses (CallCtlConnEv ev) {
		Collection<String> addresses = new ArrayList<>();
		Optional.ofNullable(ev.getCalledAddress()).map(Address::getName).ifPresent(addresses::add);
		Call call = ev.getCall();
		if (call instanceof CiscoCall) {
			CiscoCall ciscoCall = (CiscoCall)call;
			Optional.ofNullable(ciscoCall.getCalledAddress()).map(Address::getName).ifPresent(addresses::add);
			Optional.ofNullable(ciscoCall.getCurrentCalledAddress()).map(Address::getName).ifPresent(addresses::add);
		}

		return addresses;
	}

	/**
	 * Uses libphonenumber's matcher and accepts exact, national-significant-number and short
	 * national-significant-number matches; every other result, including unparsable input, counts
	 * as different.
	 */
	private boolean compareAddresses(String address1, String address2) {
		PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(address1, address2);
		return match == PhoneNumberUtil.MatchType.EXACT_MATCH ||
				match == PhoneNumberUtil.MatchType.NSN_MATCH ||
				match == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
	}


    /**
     * Non-Cisco or null addresses are logged with type -1 and an empty name. Any exception is
     * caught and logged, so this method never breaks event creation.
     */
    private void logAddressType(Address calling, Address called) {
        try {
            CiscoAddress callingCisco = (calling instanceof CiscoAddress) ? (CiscoAddress) calling : null;
            CiscoAddress calledCisco = (called instanceof CiscoAddress) ? (CiscoAddress) called : null;
            int callingType = callingCisco != null ? callingCisco.getType() : -1;
            int calledType = calledCisco != null ? calledCisco.getType() : -1;

            String callingName = calling != null ? calling.getName() : "";
            String calledName = called != null ? called.getName() : "";

            logger.debug("CiscoAddressType - calling: {}(type: {}) - called: {}(type: {})", callingName, callingType, calledName, calledType);
        } catch (Exception e) {
            logger.error("Failed to log call addresses", e);
        }
    }

	/**
	 * Missing addresses print as "!EMPTY!" so the event, call and current-call views can be
	 * compared side by side in one debug line.
	 */
	private void logAddresses(CallCtlCallEv ev) {

		String evCalled = Optional.ofNullable(ev.getCalledAddress()).map(Address::getName).orElse("!EMPTY!");
		String evCalling = Optional.ofNullable(ev.getCallingAddress()).map(Address::getName).orElse("!EMPTY!");

		CiscoCall ciscoCall = (CiscoCall) ev.getCall();

		String callCalling = Optional.ofNullable(ciscoCall.getCallingAddress()).map(Address::getName).orElse("!EMPTY!");
		String callCalled = Optional.ofNullable(ciscoCall.getCalledAddress()).map(Address::getName).orElse("!EMPTY!");
		String callCurrentCalling = Optional.ofNullable(ciscoCall.getCurrentCallingAddress()).map(Address::getName).orElse("!EMPTY!");
		String callCurrentCalled = Optional.ofNullable(ciscoCall.getCurrentCalledAddress()).map(Address::getName).orElse("!EMPTY!");

		// Only connection events carry a connection, so other events log the placeholder for it.
		String connAddress = "!EMPTY!";
		if(ev instanceof ConnEv) {
			ConnEv connEv = (ConnEv) ev;
			connAddress = Optional.ofNullable(connEv.getConnection()).map(Connection::getAddress).map(Address::getName).orElse("!EMPTY!");
		}

		logger.debug("{} - extension: {} - conn address: {} - Event[calling: {}, called: {}] - Call[calling: {}, called: {}] - CallCurrentCalling[calling: {}, called: {}]",
				ev, extension.getNumber(), connAddress, evCalling, evCalled, callCalling, callCalled, callCurrentCalling, callCurrentCalled);
	}

}
