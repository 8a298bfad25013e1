/*
 * Attaches a phone-system connection id to a CallEvent for one monitored extension. The main path
 * filters the call's connections down to those on the extension and takes the first Cisco
 * connection id. It then records the other participant's number with that id in a participant
 * mapping list supplied by the caller. When a call reports null connections, the id is instead
 * looked up in that mapping by phone-number matching. Pairs stored on earlier events therefore
 * serve later ones. Calling and called names come from CallEvAddressRetriever, except on
 * disconnect events, where they are rebuilt from the disconnected connection and the call
 * direction.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

import com.cisco.jtapi.extensions.CiscoCall;
import com.cisco.jtapi.extensions.CiscoConnection;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.ciscoucm.converter.retrievers.CallEvAddressRetriever;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.telephony.Address;
import javax.telephony.Call;
import javax.telephony.Connection;
import javax.telephony.callcontrol.events.CallCtlCallEv;
import javax.telephony.callcontrol.events.CallCtlConnDisconnectedEv;
import javax.telephony.events.CallEv;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicelinkConnectionIdGenerator {

	private static final Logger logger = LoggerFactory.getLogger(VoicelinkConnectionIdGenerator.class);

	private final RoutableAddressCallEventsFilter callEventsFilter;

	/**
	 * Participant-to-connection-id pairs, supplied by the caller and shared with it.
	 * addNewPairToMapping writes to this list, and the null-connections branch reads from it.
	 */
	private LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping;

	private CallEvAddressRetriever callEvAddressRetriever;

	private Ccm.Extension extension;

	public VoicelinkConnectionIdGenerator(Ccm.Extension extension, LinkedList<CallParticipantConnectionIdPair> callParticipantConnectionIdMapping) {
		this.extension = extension;
		this.callEventsFilter = new RoutableAddressCallEventsFilter();
		this.callParticipantConnectionIdMapping = callParticipantConnectionIdMapping;
		this.callEvAddressRetriever = new CallEvAddressRetriever(this.callEventsFilter);
	}

	/**
	 * Disconnect events take their own branch, which always reports success, so they return early.
	 * All other events go straight to the call-based path.
	 */
	public void addVoicelinkConnectionIdToEventUsingEvent(final CallEvent tenfoldCallEvent, final CallCtlCallEv callEv) {
		logger.info("Adding voicelink connection id to CallEvent: {}", callEv.getClass().toString());

		if (callEv instanceof CallCtlConnDisconnectedEv) {
			CallCtlConnDisconnectedEv callDisconnectedEvent = (CallCtlConnDisconnectedEv)callEv;

			boolean addingConnectionIdSuccess = addVoicelinkConnectionIdForDisconnectedEv(tenfoldCallEvent, callDisconnectedEvent);

			if (addingConnectionIdSuccess) {
				return;
			}
		}

		Call call = callEv.getCall();
		addVoiceLinkConnectionIdToEventUsingCall(tenfoldCallEvent, callEv, call);
	}

	private boolean addVoicelinkConnectionIdForDisconnectedEv(CallEvent tenfoldCallEvent, CallCtlConnDisconnectedEv callDisconnectedEvent) {
		logger.info("Adding voicelink connection id in case of disconnected event for extension: {}", this.extension.getNumber());

		Call call = callDisconnectedEvent.getCall();
		addVoiceLinkConnectionIdToEventUsingCall(tenfoldCallEvent, callDisconnectedEvent, call);
		return true;
	}

	/**
	 * Resolves the calling and called names first, then sets the id from the call's connections,
	 * or from the participant mapping when those are null. Both names stay null when the call is
	 * not a CiscoCall.
	 */
	public void addVoiceLinkConnectionIdToEventUsingCall(final CallEvent tenfoldCallEvent, CallEv callEv, Call call) {
		Connection[] connections = call.getConnections();
		String callingAddress = null;
		String calledAddress = null;

		if (call instanceof  CiscoCall) {
			if (callEv instanceof CallCtlCallEv) {
				CallCtlCallEv callCtlCallEv = (CallCtlCallEv)callEv;
				callingAddress = Optional.of(callEv)
						.map(ev -> this.callEvAddressRetriever.getCallingAddress(callCtlCallEv))
						.map(Address::getName).orElse(null);
				calledAddress = Optional.of(callEv)
						.map(ev -> this.callEvAddressRetriever.getCalledAddress(callCtlCallEv))
						.map(Address::getName).orElse(null);

				if (callEv instanceof CallCtlConnDisconnectedEv) {
					CallCtlConnDisconnectedEv disconnectedEv = (CallCtlConnDisconnectedEv) callEv;
					String connAddress = Optional.ofNullable(disconnectedEv.getConnection())
							.map(Connection::getAddress)
							.map(Address::getName)
							.orElse("");

					String extensionNr = this.extension.getNumber();
					String callingAddressName = Optional.of(disconnectedEv)
							.map(CallCtlCallEv::getCallingAddress)
							.map(Address::getName)
							.orElse("");

					// Direction is judged from the monitored extension. Example: extension "1001"
					// with event calling name "1001" is Outbound, giving calling "1001" and called
					// the disconnected connection's address, say "2002". Any other calling name
					// makes it Inbound, with the two swapped.
					CallEvent.PSCallDirection callDirection = (extensionNr.equals(callingAddressName)) ?
							CallEvent.PSCallDirection.Outbound :
							CallEvent.PSCallDirection.Inbound;
					if (callDirection == CallEvent.PSCallDirection.Outbound) {
						callingAddress = extensionNr;
						calledAddress = connAddress;
					} else {
						callingAddress = connAddress;
						calledAddress = extensionNr;
					}
					logger.info("Calculated for disconnectedEv: calling: {}, called: {}", callingAddress, calledAddress);
				}
			} else {
				// Events that are not call-control events use the retriever's plain CallEv
				// lookups.
				callingAddress = Optional.of(callEv)
						.map(ev -> this.callEvAddressRetriever.getCallingAddressForCallEv(callEv))
						.map(Address::getName).orElse(null);
				calledAddress = Optional.of(callEv)
						.map(ev -> this.callEvAddressRetriever.getCalledAddressForCallEv(callEv))
						.map(Address::getName).orElse(null);
			}
		}

		if (connections == null) {
			logger.info("Adding voicelink connection id by call.getConnections() failed because they are null." +
					"Trying to add the voicelinkConnectionId in another way. Extension: {}", this.extension.getNumber());

			if (call instanceof CiscoCall) {
				// The other participant is the called side when the extension placed the call, and
				// the calling side otherwise.
				String otherParticipantAddress = (this.extension.getNumber().equals(callingAddress))
						? calledAddress
						: callingAddress;

				logger.info("Trying to find phone number on a call with current extension in the mapping:  other participant phoneNumber: {}, extension: {}", otherParticipantAddress, this.extension.getNumber());

				// Numbers are compared with libphonenumber matching rather than string equality.
				// Any matching pair is taken, so when one participant has several pairs, which id
				// wins is not fixed.
				Optional<CallParticipantConnectionIdPair> foundPair = callParticipantConnectionIdMapping.stream()
						.filter(pair -> areNumbersMatching(pair.callParticipant, otherParticipantAddress))
						.findAny();

				if (!foundPair.isPresent()) {
					logger.info("Cannot find phone number: {} in the mapping, so there is no connectionId that we can use for callEvent (leaving it as null).", otherParticipantAddress);
					return;
				}

				String connectionId = foundPair.get().connectionId;

				logger.info("Added connection id: {} for extension: {}, calling: {}, called: {}, tenfold call event: {}", connectionId, this.extension.getNumber(), callingAddress, calledAddress, tenfoldCallEvent);

				logger.info("Found connectionId: {}. Setting it in CallEvent.", connectionId);
				tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
			}
			return;
		}

		// Keeps only connections whose address string equals the extension number. Connections
		// without an address are dropped.
		List<Connection> connectionsList = Arrays.stream(connections)
				.filter(c -> {
					if (c.getAddress() == null) {
						return false;
					}
					return c.getAddress().toString().equals(this.extension.getNumber());
				})
				.collect(Collectors.toList());

		logger.info("Number of Connections for extension {}: {}", this.extension.getNumber(), connectionsList.stream().count());

		List<CiscoConnection> ciscoConnections = connectionsList.stream()
				.map(c -> (CiscoConnection) c)
				.filter(c -> c != null)
				.collect(Collectors.toList());

		logger.info("Number of valid (non-null) CiscoConnections for extension {}: {} ", this.extension.getNumber(), ciscoConnections.stream().count());

		// The mapping is updated only when an id was found and both names are non-empty, so each
		// stored pair has a known participant.
		boolean addingIdSuccess = addConnectionIdsToTenfoldCallEvent(ciscoConnections, tenfoldCallEvent);

		if (addingIdSuccess) {
			String connectionId = tenfoldCallEvent.getPhoneSystemConnectionId();
			logger.info("Added connection id: {} for extension: {}, calling: {}, called: {}, tenfold call event: {}", connectionId, this.extension.getNumber(), callingAddress, calledAddress, tenfoldCallEvent);
			if (StringUtils.isNotEmpty(callingAddress) && StringUtils.isNotEmpty(calledAddress)) {
				addNewPairToMapping(connectionId, callingAddress, calledAddress);
			}
		}
	}

	private void addNewPairToMapping(final String connectionId, final String callingAddress, final String calledAddress) {
		// Pairs are appended without checking for an existing entry for the same participant.
		if (StringUtils.isNotEmpty(connectionId)) {
			String otherParticipantAddress = (this.extension.getNumber().equals(callingAddress))
					? calledAddress
					: callingAddress;

			CallParticipantConnectionIdPair memberConnectionIdPair = new CallParticipantConnectionIdPair(otherParticipantAddress, connectionId);
			logger.info("Adding new pair to callParticipantConnectionIdMapping. CallParticipant: {}, connectionId: {}", otherParticipantAddress, connectionId);
			callParticipantConnectionIdMapping.add(memberConnectionIdPair);
		}
	}

	private boolean areNumbersMatching(String phoneNumber1, String phoneNumber2) {
		PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
		if (phoneNumberUtil == null) return false;

		// MatchType constants are ordered NOT_A_NUMBER, NO_MATCH, SHORT_NSN_MATCH, NSN_MATCH,
		// EXACT_MATCH, so this accepts the last three. For example, a national number and the same
		// number with its country code count as a match.
		return phoneNumberUtil.isNumberMatch(phoneNumber1, phoneNumber2).ordinal()
				>= PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.ordinal();
	}

	private boolean addConnectionIdsToTenfoldCallEvent(List<CiscoConnection> ciscoConnections, final CallEvent tenfoldCallEvent) {
		LinkedList<Integer> callConnectionIds = new LinkedList<>();
		for (CiscoConnection ciscoConnection: ciscoConnections) {
			try {
				// A connection whose getConnectionID returns null throws NullPointerException on
				// intValue. That connection is skipped and logged only at debug level.
				int ciscoConnectionId = ciscoConnection.getConnectionID().intValue();
				callConnectionIds.add(ciscoConnectionId);
				logger.info("Added ciscoConnectionId {} to the call event!", ciscoConnectionId);
			} catch (NullPointerException ex) {
				logger.debug("Connection was null");
			}

		}
		// Only the first collected id is used: ids 17 and 42 give connection id "17".
		if (!callConnectionIds.isEmpty()) {
			logger.info("Added ciscoConnectionId: {} to the CallEvent which will be sent to cloud (monitored extension: {}).", callConnectionIds.getFirst(), this.extension.getNumber());
			String connectionId = callConnectionIds.getFirst().toString();
			tenfoldCallEvent.setPhoneSystemConnectionId(connectionId);
			return true;
		}

		return false;
	}
}
