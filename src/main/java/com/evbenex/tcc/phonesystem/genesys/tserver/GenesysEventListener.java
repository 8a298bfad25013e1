/*
 * Turns T-Server protocol messages into phone-system events for a PSEventListener. onMessage drops
 * messages whose ThisDN is not an allowed extension, wraps the rest in GenesysEvent and hands them
 * to processEvent, which switches on the event type. Call events are built as CallEvent objects
 * from ConnID, AgentID, the place mapped from ThisDN and the other party; agent events become
 * AgentStatusEvent or AgentActionEvent; user-data events become ResourceChangeEvent for campaigns,
 * previews, voicemail and recording. Most call events pass through handleCallEvent, which attaches
 * user data, links consult and transfer parents, and tracks the other party per ConnID and ThisDN
 * in connectionIdExtensionOtherDnMapping. Each event then goes through populateEvent, which remaps
 * agent statuses, updates the PSCache and calls the listener.
 */
package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.commons.collections.KeyValuePair;
import com.genesyslab.platform.commons.protocol.Message;
import com.genesyslab.platform.commons.protocol.MessageHandler;
import com.genesyslab.platform.configuration.protocol.types.CfgActionCodeType;
import com.genesyslab.platform.voice.protocol.tserver.AgentWorkMode;
import com.genesyslab.platform.voice.protocol.tserver.CallType;
import com.genesyslab.platform.voice.protocol.tserver.DNRole;
import com.genesyslab.platform.voice.protocol.tserver.TServerEvent;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAddressInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentLogin;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentLogout;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentNotReady;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAgentReady;
import com.genesyslab.platform.voice.protocol.tserver.events.EventAttachedDataChanged;
import com.genesyslab.platform.voice.protocol.tserver.events.EventDNDOn;
import com.genesyslab.platform.voice.protocol.tserver.events.EventLinkConnected;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyChanged;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyDeleted;
import com.genesyslab.platform.voice.protocol.tserver.events.EventPartyInfo;
import com.genesyslab.platform.voice.protocol.tserver.events.EventRegistered;
import com.genesyslab.platform.voice.protocol.tserver.events.EventReleased;
import com.genesyslab.platform.voice.protocol.tserver.events.EventUserEvent;
import com.google.gson.Gson;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.AgentStatus;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;
import com.evbenex.tcc.phonesystem.cache.AgentStatusCacheEvent;
import com.evbenex.tcc.phonesystem.cache.PSCache;
import com.evbenex.tcc.phonesystem.cache.UsernameExtensionCacheEvent;
import com.evbenex.tcc.phonesystem.genesys.GenesysCall;
import com.evbenex.tcc.phonesystem.genesys.GenesysConfig;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.phonesystem.genesys.model.GenesysAgent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenesysEventListener implements MessageHandler {

	private static final Logger logger = LoggerFactory.getLogger(GenesysEventListener.class);

	/**
	 * Map the PhoneSystemEvent status/reason codes to the Tenfold plugin code
	 */
	private final PSStatusMapping statusMapping;

	/**
	 * Reference to listener to propagate PhoneSystemEvents
	 */
	private final PSEventListener listener;

	/**
	 * Overwritten by every EventEstablished with the event built for it; static, so one value is
	 * shared by all listener instances.
	 */
	public static CallEvent<GenesysCall> lastEstablishedCallEvent = null;
	/**
	 * Overwritten by every EventRinging with the event built for it; static and shared in the same
	 * way as lastEstablishedCallEvent.
	 */
	public static CallEvent<GenesysCall> lastRingingCallEvent = null;
	/**
	 * Source of place lookups, call queries, agent-name resolution and status requests used
	 * throughout event processing.
	 */
	private TServerClient tserverClient = null;
	private boolean connectDelay = false;
	/**
	 * Key is ConnID + "_" + ThisDN and value is the last other party seen for that leg, e.g.
	 * "00A1_5001" -> "5551234". handleCallEvent binds it on the first non-hangup event and
	 * replaces it when OtherDN changes. A hangup or a release without OtherDN removes it, and
	 * processEventPartyDeleted can rewrite it to the DNIS.
	 */
	private final HashMap<String, String> connectionIdExtensionOtherDnMapping = new HashMap<>();

	private final GenesysConfig config;
	private final PSCache mappingHolder;

	/**
	 * The status mapping is read from the cache once, here, and reused for every agent status
	 * event that populateEvent remaps.
	 */
	public GenesysEventListener(TServerClient tserverClient, PSCache mappingHolder,
			PSEventListener listener, GenesysConfig config) {
		this.tserverClient = tserverClient;
		this.statusMapping = mappingHolder.getPsStatusMapping();
		this.mappingHolder = mappingHolder;
		this.listener = listener;
		this.config = config;
	}

	/**
	 * The checks run in order. A message with no ThisDN passes. Login and logout pass even for
	 * extensions outside the allowed list, so the session bookkeeping for those agents still runs.
	 * Every other message passes only when the cache allows its DN.
	 */
	private boolean isMessageAllowed(Message message) {
		String thisDn = (String) message.getMessageAttribute("ThisDN");
		// Always allow events that do not have thisDn
		if (StringUtils.isEmpty(thisDn)) {
			return true;
		}
		// Agent login and logout events are always allowed
		if (message.messageId() == EventAgentLogin.ID || message.messageId() == EventAgentLogout.ID) {
			return true;
		}
		// If the dn is in the list, we can allow
		return mappingHolder.isExtensionAllowed(thisDn);
	}

	/**
	 * Filtered messages return before any logging or processing. EventError messages are logged
	 * here in full and again in processEvent with their ErrorMessage attribute.
	 */
	@Override
	public void onMessage(Message message) {
		long processingStart = System.currentTimeMillis();
		// Don't process message if it is not allowed
		if (!isMessageAllowed(message)) {
			return;
		}
		logger.debug("Genesys event listener filtering time: {} ms", System.currentTimeMillis() - processingStart);
		GenesysEvent event = new GenesysEvent(message);
		logger.info("Received new Genesys Event: {}", event);
		if (message.messageName().equalsIgnoreCase("EventError")) {
			logger.error("Error event: {}", message);
		}
		processEvent(event);
		logger.debug("Genesys event listener processing time: {} ms", System.currentTimeMillis() - processingStart);
	}

	/**
	 * The switch fills at most one of cEvent, agentEvent or rEvent, and those are dispatched after
	 * it. Branches that send their own events either return early or leave all three null. Any
	 * exception is logged and swallowed, so one malformed event cannot stop later messages from
	 * being handled.
	 */
	public void processEvent(GenesysEvent gEvent) {
		try {
			CallEvent<GenesysCall> cEvent = null;
			AgentStatusEvent agentEvent = null;
			ResourceChangeEvent rEvent = null;
			Ccm.User user = null;
			CallEvent.PSCallType callType = CallEvent.PSCallType.External;
			switch (gEvent.getType()) {
				case EventRinging:
					cEvent = processRingingEvent(gEvent);
					lastRingingCallEvent = cEvent;
					break;
				case EventAttachedDataChanged:
					rEvent = parseEventAttachedDataChanged(gEvent);
					break;
				case EventEstablished:
					logger.debug("trying to create PSEvent established");
					cEvent = processEventEstablished(gEvent);
					lastEstablishedCallEvent = cEvent;
					break;
				case EventReleased:
					// processReleasedEvent returns null when it has already sent the hangup events
					// itself. Returning here keeps the common dispatch from sending them a second
					// time.
					EventReleased releaseEvent = (EventReleased) (gEvent.getMessage());
					cEvent = processReleasedEvent(gEvent, releaseEvent);
					if (cEvent == null) {
						return;
					}
					break;
				case EventHeld:
				case EventRetrieved:
				case EventDialing:
				case EventDestinationBusy:
				case EventAbandoned:
					// These five types share one builder; the only difference between them is the
					// status that getCallStatus picks for the type.
					cEvent = parseBasicCallEvent(gEvent);
					break;
				case EventError:
					logger.error("Genesys Error event received: {}", gEvent.getAttrValue("ErrorMessage"));

					break;
				// Only the transferred-by and conferenced-by third-party roles produce events. Any
				// other role leaves cEvent null, so nothing is sent for it.
				case EventPartyChanged:
					logger.debug("trying to create PSEvent EventPartyChanged");

					EventPartyChanged event = (EventPartyChanged) (gEvent.getMessage());
					CallEvent.PSCallDirection direction = findCallDirection(gEvent);
					callType = CallEvent.PSCallType.External;
					String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
					String username = gEvent.getAttrValue("AgentID", "").toString();
					GenesysCall call = new GenesysCall(genesysConnectionId, username);
					call.addParticipant(getUserNumber(gEvent));
					// For a transfer, three events go out in this order: a Hangup for the leg with
					// the transferring DN, sent straight to populateEvent without user data or
					// mapping updates; a Ringing for the new other party through handleCallEvent;
					// and a Connected that the common dispatch below sends through
					// handleCallEvent.
					if (event.getThirdPartyDNRole() == DNRole.RoleTransferredBy) {
						call.addParticipant(gEvent.getAttrValue("ThirdPartyDN").toString());
						cEvent = new CallEvent<>(call, call.getParticipants());
						cEvent.setDirection(direction);
						cEvent.setCallType(callType);
						cEvent.setExtension(getUserExtension(gEvent));
						PSCallStatus status = PSCallStatus.Hangup;
						cEvent.setStatus(status);
						logger.debug("create EventPartyChanged for hangup", cEvent);
						logger.debug("sending tenfold event hangup");
						// The event is serialized here only to write it to the debug log.
						Gson gson = new Gson();
						logger.debug("tenfold handleEvent\n" + gson.toJson(cEvent));
						populateEvent(cEvent);
						logger.debug("tenfold handleEvent done");

						logger.debug("trying to create PSEvent established for EventPartyChanged");

						direction = findCallDirection(gEvent);
						callType = CallEvent.PSCallType.External;
						genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
						username = gEvent.getAttrValue("AgentID", "").toString();
						call = new GenesysCall(genesysConnectionId, username);
						call.addParticipant(getUserNumber(gEvent));
						call.addParticipant(gEvent.getAttrValue("OtherDN").toString());
						cEvent = new CallEvent<>(call, call.getParticipants());
						cEvent.setExtension(getUserExtension(gEvent));
						cEvent.setDirection(direction);
						if (direction == CallEvent.PSCallDirection.Outbound) {
							cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
						} else {
							cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("OtherDN").toString());
						}
						cEvent.setCallType(callType);
						status = PSCallStatus.Ringing;
						cEvent.setStatus(status);

						handleCallEvent(cEvent, gEvent);
						// The Connected event reuses the same GenesysCall and participants as the
						// Ringing event just sent, and differs only in its status.
						cEvent = new CallEvent<>(call, call.getParticipants());
						cEvent.setExtension(getUserExtension(gEvent));
						cEvent.setDirection(direction);
						if (direction == CallEvent.PSCallDirection.Outbound) {
							cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
						} else {
							cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("OtherDN").toString());
						}
						cEvent.setCallType(callType);
						status = PSCallStatus.Connected;
						cEvent.setStatus(status);
						logger.debug("finished create PSEventEstablished for EventPartyChanged", cEvent);
					} else if (event.getThirdPartyDNRole() == DNRole.RoleConferencedBy) {

						direction = findCallDirection(gEvent);
						callType = CallEvent.PSCallType.External;
						genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
						username = gEvent.getAttrValue("AgentID", "").toString();
						// if previous ConnID exist, it means the merge is between two internal Agent
						if (event.getPreviousConnID() != null && !event.getPreviousConnID().toString().isEmpty()) {
							logger.debug("previousConnID {}", event.getPreviousConnID());
							call = new GenesysCall(genesysConnectionId, username);
							call.addParticipant(getUserNumber(gEvent));
							// using third party DN for other DN since this would be the second agent
							call.addParticipant(event.getThirdPartyDN());
							cEvent = new CallEvent<>(call, call.getParticipants());
							cEvent.setExtension(getUserExtension(gEvent));
							cEvent.setDirection(direction);
							if (direction == CallEvent.PSCallDirection.Outbound) {
								cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
							} else {
								cEvent.setOriginatingPhoneNumber(event.getThirdPartyDN());
							}
							cEvent.setCallType(callType);
							PSCallStatus status = PSCallStatus.Hangup;
							cEvent.setStatus(status);
							logger.debug("Send hangup event for internal second agent call {}", cEvent);
							populateEvent(cEvent);
						}

						logger.debug("trying to create PSEvent established for EventPartyChanged");
						// Participants are the user's place plus every OrigDN-i that is not the
						// third-party DN. Example: NumOfOrigDNs=2, OrigDN-1=5551234, OrigDN-2=5002
						// (the ThirdPartyDN) gives [place(ThisDN), 5551234]. otherParty ends as
						// the last value read, here 5002, even though that value was excluded.
						call = new GenesysCall(genesysConnectionId, username);
						call.addParticipant(getUserNumber(gEvent));

						String otherParty = "";
						int NumOfOrigDNs = event.getExtensions().getPair("NumOfOrigDNs").getIntValue();
						logger.debug("NumOfOrigDNs " + NumOfOrigDNs);
						for (int i = 1; i <= NumOfOrigDNs; i++) {
							otherParty = event.getExtensions().getString("OrigDN-" + i);
							logger.debug("otherParty OrigDN-" + i + " = " + otherParty);
							if (!otherParty.equalsIgnoreCase(event.getThirdPartyDN())) {
								call.addParticipant(otherParty);
							}
						}

						// The Ringing event goes out via populateEvent, which skips
						// handleCallEvent, before the Connected event is prepared.
						cEvent = createRingingAfterMergeForSecondAgent(call, gEvent, otherParty);
						populateEvent(cEvent);
						cEvent = new CallEvent<>(call, call.getParticipants());
						cEvent.setExtension(getUserExtension(gEvent));
						cEvent.setDirection(direction);
						if (direction == CallEvent.PSCallDirection.Outbound) {
							cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
						} else {
							cEvent.setOriginatingPhoneNumber(otherParty);
						}
						cEvent.setCallType(callType);
						PSCallStatus status = PSCallStatus.Connected;
						cEvent.setStatus(status);
						logger.debug("finished create PSEventEstablished for EventPartyChanged {}", cEvent);
					}
					break;
				case EventPartyDeleted:
					// processEventPartyDeleted decides for itself whether to emit anything, so the
					// common dispatch is skipped.
					processEventPartyDeleted(gEvent);
					return;
				case EventPartyAdded:
					logger.debug("Ignoring EventPartyAdded");
					return;
				case EventAgentLogout:
					agentEvent = handleLogoutEvent(gEvent);
					break;
				// A login sends an AgentActionEvent at once, carrying user metadata and at most
				// nine agent groups, then binds the username to the raw ThisDN in the cache. No
				// AgentStatusEvent is produced for a login.
				case EventAgentLogin:
					EventAgentLogin loginEvent = (EventAgentLogin) (gEvent.getMessage());
					logger.info("Agent has logged in from SIP Server: {}", gEvent.getAttrValue("ThisDN"));
					// The agent ID is resolved through getAgentID, so the identifier depends on
					// the configured agent ID type.
					String userName = getAgentID(loginEvent.getAgentID());
					String place = tserverClient.getConfigServerClient().getPlaceIdByDn(loginEvent.getThisDN());
					user = createUserWithMetadata(userName, place);
					AgentActionEvent loginActionEvent = new AgentActionEvent(user,
							"agentlogin", "success");
					loginActionEvent.setAgentGroups(getAgentGroupsForUser(userName));
					logger.info("Sending login event for user: {} in place: {}", userName, place);
					listener.handleEvent(loginActionEvent);
					mappingHolder.handleCacheEvent(new UsernameExtensionCacheEvent(userName, loginEvent.getThisDN()));
					break;
				case EventAgentNotReady:
					EventAgentNotReady notreadyEvent = (EventAgentNotReady) (gEvent.getMessage());
					agentEvent = processNotReadyEvent(notreadyEvent);
					break;
				case EventDNDOn:
					EventDNDOn eventDNT = (EventDNDOn) (gEvent.getMessage());
					// The username is resolved from the SIP login first, then from the cached user
					// for the extension. If neither yields a name, the event is dropped with a
					// warning.
					userName = tserverClient.getUserNameFromSipLogin(eventDNT.getAgentID());
					if (userName == null) {
						Ccm.User cachedUser = mappingHolder.getUserByExtension(eventDNT.getThisDN());
						if (cachedUser == null) {
							logger.warn("Missing information from DNDOn event");
							return;
						}
						userName = cachedUser.getUsername();
					}

					user = Ccm.User.newBuilder().setId(userName).setUsername(userName).addExtensions(
							Ccm.Extension.newBuilder().setNumber(eventDNT.getThisDN()).build())
							.build();
					// "Do Not Disturb" is the phone-system status; populateEvent maps it to the
					// configured downstream status.
					agentEvent = new AgentStatusEvent(user, "Do Not Disturb",
							getUserExtension(gEvent));
					logger.debug("EventDNDOn {}", agentEvent);
					break;
				case EventAgentReady:
					EventAgentReady readyEvent = (EventAgentReady) (gEvent.getMessage());
					// Unlike the NotReady and DNDOn handling, Ready resolves the name through
					// getAgentID. The user's extension number is the raw ThisDN, while the event's
					// extension is the place mapped from ThisDN.
					userName = getAgentID(readyEvent.getAgentID());
					user = Ccm.User.newBuilder().setId(userName).setUsername(userName).addExtensions(
							Ccm.Extension.newBuilder().setNumber(readyEvent.getThisDN()).build())
							.build();
					agentEvent = new AgentStatusEvent(user, "Ready", getUserExtension(gEvent));
					logger.debug("EventAgentReady {}", agentEvent);
					break;
				case EventLinkConnected:
					logger.trace("Received EventLinkConnected from Genesys. Event Details:{} ",
							(EventLinkConnected) gEvent.getMessage());
					// After the link to the server comes back, the client is asked to restore the
					// states it tracks.
					tserverClient.restoreStates();
					break;
				// For each DN registration with a non-empty ThisDN, agent status is requested
				// asynchronously. When AgentID is also present, the campaign association for that
				// agent is checked first.
				case EventRegistered:
					logger.trace("Received EventRegistered from Genesys. Event Details:{} ",
							(EventRegistered) gEvent.getMessage());
					EventRegistered eventRegistered = (EventRegistered) (gEvent.getMessage());
					// Handle agent login by requesting current status of the agent
					String dn = eventRegistered.getThisDN();
					if (!StringUtils.isEmpty(dn)) {
						if (!StringUtils.isEmpty(eventRegistered.getAgentID())) {
							// check if there is an association between the agent
							// and any campaign group
							tserverClient.checkAndRaiseCampaignStatus(dn, eventRegistered.getAgentID());
						}
						logger.trace("EventRegistered received for dn {}", dn);
						logger.trace("sending agentStatus request for dn {}", dn);
						tserverClient.requestAgentStatusAsync(dn);
					}
					break;
				case EventAddressInfo:
					EventAddressInfo eventAddressInfo = (EventAddressInfo) (gEvent.getMessage());
					String thisDN = eventAddressInfo.getThisDN();
					if (!StringUtils.isEmpty(thisDN)) {
						logger.trace("EventAddressInfo received for dn {}, sending request for status", thisDN);
						// The status and reason come from tserverClient.parseAgentStatus. An event
						// is built only when the message carries an AgentID, so address info for a
						// DN with no logged-in agent is only logged.
						AgentStatus agentStatus = tserverClient.parseAgentStatus(eventAddressInfo);
						if (!StringUtils.isEmpty(eventAddressInfo.getAgentID())) {
							userName = tserverClient
									.getUserNameFromSipLogin(eventAddressInfo.getAgentID());
							user = Ccm.User.newBuilder().setId(userName).setUsername(userName)
									.addExtensions(getUserExtension(gEvent)).build();
							agentEvent = new AgentStatusEvent(user,
									agentStatus.getStatusReasonCodePair().getStatus(),
									user.getExtensions(0));
							// A reason is attached only when the parsed pair has one; otherwise
							// populateEvent may fill it from the status mapping.
							if (agentStatus.getStatusReasonCodePair().getReasonCode() != null) {
								agentEvent.setReason(agentStatus.getStatusReasonCodePair().getReasonCode());
							}
						} else {
							logger.debug(" dn {} EventAddressInfo unknown agentid, probably not yet logged in, ignore event",
									thisDN);
						}
					}
					break;
				case EventUserEvent:
					rEvent = processEventUserEvent(gEvent);
					break;
				default:
					logger.debug("Ignore event: {}", gEvent.getType());
					break;
			}
			// Call events go through handleCallEvent for user data, parent linking and other-party
			// tracking. Agent and resource events go straight to populateEvent.
			if (cEvent != null) {
				handleCallEvent(cEvent, gEvent);
			}
			if (agentEvent != null) {
				populateEvent(agentEvent);
			}
			if (rEvent != null) {
				populateEvent(rEvent);
			}
		} catch (Exception e) {
			logger.error("Error handling genesys event, reason: ", e);
		}
	}

	/**
	 * Emits a consult Connected event when a party leaves a call, unless one of the ignore rules
	 * below applies. The other party comes from connectionIdExtensionOtherDnMapping rather than
	 * from the event itself.
	 */
	private void processEventPartyDeleted(GenesysEvent gEvent) {
		logger.debug("Processing EventPartyDeleted");
		EventPartyDeleted partyDeletedEvent = (EventPartyDeleted) (gEvent.getMessage());
		CallEvent.PSCallDirection direction = findCallDirection(gEvent);
		String dnis = partyDeletedEvent.getDNIS();
		String otherDn = partyDeletedEvent.getOtherDN();
		String ani = partyDeletedEvent.getANI();
		String thirdParty = partyDeletedEvent.getThirdPartyDN();
		DNRole otherDnRole = partyDeletedEvent.getOtherDNRole();
		String genesysConnectionId = partyDeletedEvent.getConnID().toString();
		// Identify this dn
		String thisDn = partyDeletedEvent.getThisDN();
		String thisPlace = getUserNumber(gEvent);
		String mapKey = genesysConnectionId + "_" + thisDn;
		// Get the other dn from our map
		String clientPhoneNumber = connectionIdExtensionOtherDnMapping.get(mapKey);
		logger.debug("thisDn: {}, otherDn: {}, DNIS: {}, ANI: {}, " +
				"thirdParty: {}, clientPhoneNumber: {}",

				thisDn, otherDn, dnis, ani, thirdParty, clientPhoneNumber);
		// Deleted party handling, unless this dn is the ANI and the other dn is the third party
		if (!thisDn.equals(ani) || !otherDn.equals(thirdParty)) {
			// The deleted party is the dialed number itself, so no event is sent.
			if (otherDnRole == DNRole.RoleDeletedParty && otherDn.equals(dnis)) {
				logger.debug("Ignoring EventPartyDeleted");
				return;
			} else if (otherDnRole == DNRole.RoleDeletedParty && !dnis.equals(thisDn)) {
				logger.debug("Changing other dn {} to {} for {} because of EventPartyDeleted - customer disconnected",
						otherDn, dnis, thisPlace);
				listener.handleEvent(new EndpointChangedEvent(thisPlace, otherDn, dnis));
				connectionIdExtensionOtherDnMapping.put(mapKey, dnis);
				return;
			}
		}
		// Return if it's us
		if (thisDn.equals(clientPhoneNumber)) {
			logger.debug("Ignoring EventPartyDeleted");
			return;
		}
		// Example: map "00A1_5001" -> "5551234", inbound, sends a Connected consult event with
		// participants [place(5001), 5551234] and origin 5551234.
		String username = gEvent.getAttrValue("AgentID", "").toString();
		GenesysCall call = new GenesysCall(genesysConnectionId, username);
		call.addParticipant(thisPlace);
		call.addParticipant(clientPhoneNumber);
		CallEvent<GenesysCall> cEvent = new CallEvent<>(call, call.getParticipants());
		cEvent.setDirection(direction);
		cEvent.setCallType(CallEvent.PSCallType.External);
		cEvent.setExtension(getUserExtension(gEvent));
		cEvent.setCallTag(CallTag.Consult);
		// getCallStatus maps EventPartyDeleted to Connected, so the remaining party is reported as
		// still connected.
		PSCallStatus status = getCallStatus(gEvent.getType());
		if (direction == CallEvent.PSCallDirection.Outbound) {
			cEvent.setOriginatingPhoneNumber(thisDn);
		} else {
			cEvent.setOriginatingPhoneNumber(clientPhoneNumber);
		}
		cEvent.setStatus(status);
		populateEvent(cEvent);
	}

	/**
	 * Limits the groups sent with a login to nine. A null collection, or one with nine or fewer
	 * groups, is returned unchanged.
	 */
	private Collection<AgentGroup> getAgentGroupsForUser(String userName) {
		Collection<AgentGroup> userGroups = mappingHolder.getGroupsByAgentId(userName);
		int MAX_SUPPORT_GROUPS = 9;
		if (userGroups != null && userGroups.size() > MAX_SUPPORT_GROUPS) {
			logger.warn("User {} has more than {} groups. Will drop some groups to ensure we do not block user",
					userName, MAX_SUPPORT_GROUPS);
			String[] agentGroupIncludeList = config.getStatusAgentGroupIncludeList();
			// With an include list, groups whose ID and name are both absent from the list are
			// removed through the iterator, so the collection returned by getGroupsByAgentId is
			// modified in place.
			if (agentGroupIncludeList != null && agentGroupIncludeList.length > 0) {
				logger.debug("For User: {}, Total groups found for User: {}, Total groups found in include list: {}",
						userName, userGroups.size(), agentGroupIncludeList.length);
				HashSet<String> groupSet = new HashSet<>(Arrays.asList(agentGroupIncludeList));
				// let's filter the include list now
				Iterator<AgentGroup> iter = userGroups.iterator();
				while (iter.hasNext()) {
					AgentGroup group = iter.next();
					if ((!groupSet.contains(group.getGroupId()) && !groupSet.contains(group.getGroupName()))) {
						iter.remove();
					}
				}
			}
			// Example: 12 groups of which 10 match the include list leaves 10, and the first 9 in
			// iteration order are returned. Without an include list, 12 groups are cut straight to
			// 9.
			if (userGroups.size() > MAX_SUPPORT_GROUPS) {
				logger.warn("Agent Groups size is still large for user: {}", userName);
				return userGroups.stream().limit(MAX_SUPPORT_GROUPS).collect(Collectors.toList());
			} else {
				return userGroups;
			}
		}
		return userGroups;
	}

	/**
	 * Returns null and sends nothing when the logout carries no agent ID. Otherwise it sends the
	 * AgentActionEvent immediately and returns a "Logout" AgentStatusEvent for the common
	 * dispatch.
	 */
	private AgentStatusEvent handleLogoutEvent(GenesysEvent gEvent) {
		EventAgentLogout logoutEvent = (EventAgentLogout) (gEvent.getMessage());
		logger.info("Agent has logged out from SIP Server: {}", gEvent.getAttrValue("ThisDN"));
		String agentId = logoutEvent.getAgentID();
		if (agentId == null) {
			logger.warn("There is no agent id in logout event for DN: {} - user was already logged out",
					logoutEvent.getThisDN());
			return null;
		}
		String userName = tserverClient.getUserNameFromSipLogin(logoutEvent.getAgentID());
		String place = tserverClient.getConfigServerClient().getPlaceIdByDn(logoutEvent.getThisDN());
		Optional<GenesysAgent> optionalAgent = tserverClient.getConfigServerClient()
				.getCachedAgents().stream().filter(agent -> agent.getUsername().equals(userName))
				.findFirst();
		Ccm.User.Builder userBuilder = Ccm.User.newBuilder();
		// The user's extension number is the place for ThisDN; an email is added only when the
		// username matches a cached agent.
		userBuilder.setId(userName).setUsername(userName)
				.addExtensions(Ccm.Extension.newBuilder().setNumber(place).build());
		optionalAgent.ifPresent(agent -> userBuilder.setEmail(agent.getEmail()));
		Ccm.User user = userBuilder.build();
		AgentStatusEvent agentEvent = new AgentStatusEvent(user, "Logout", getUserExtension(gEvent));
		logger.info("Sending logout event for user: {} in place: {}", userName, place);
		AgentActionEvent agentActionEvent = new AgentActionEvent(user, "agentlogout", "success");
		// When removeSwappingExtensionAgent reports true for the user, the logout is sent with
		// terminateUserSession set to false.
		if (tserverClient.removeSwappingExtensionAgent(userName)) {

			agentActionEvent.setTerminateUserSession(false);
		}
		listener.handleEvent(agentActionEvent);
		return agentEvent;
	}

	// Return the hangup event, or null when the events were already sent
	private CallEvent<GenesysCall> processReleasedEvent(GenesysEvent gEvent,
			EventReleased releaseEvent) {
		// Three shapes are handled: a conference member whose call query succeeds, a conference
		// member whose query returns null, and any other role.
		CallEvent.PSCallType callType = CallEvent.PSCallType.External;
		CallEvent<GenesysCall> cEvent = null;
		// For a conference member, the call is queried by ThisDN and ConnID. If the query answers,
		// one Hangup is sent per party-i extension key, i from 1 up to the extension collection's
		// length, each with the user's place and that party.
		if (releaseEvent.getThisDNRole() == DNRole.RoleConferenceMember) {
			CallEvent.PSCallDirection direction = findCallDirection(gEvent);
			callType = CallEvent.PSCallType.External;
			String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
			String username = gEvent.getAttrValue("AgentID", "").toString();
			EventPartyInfo conf_callInfo =
					tserverClient.requestQueryCall(gEvent.getAttrValue("ThisDN").toString(),
							gEvent.getAttrValue("ConnID").toString());
			if (conf_callInfo != null) {
				KeyValueCollection confExt = conf_callInfo.getExtensions();
				for (int i = 1; i <= confExt.length(); i++) {
					String otherParty = confExt.getString("party-" + i);
					GenesysCall call = new GenesysCall(genesysConnectionId, username);
					call.addParticipant(getUserNumber(gEvent));
					call.addParticipant(otherParty);
					CallEvent<GenesysCall> cEvent1 = new CallEvent<>(call, call.getParticipants());
					cEvent1.setExtension(getUserExtension(gEvent));
					cEvent1.setDirection(direction);
					cEvent1.setCallType(callType);
					PSCallStatus status = getCallStatus(gEvent.getType());
					if (direction == CallEvent.PSCallDirection.Outbound) {
						cEvent1.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
					} else {
						cEvent1.setOriginatingPhoneNumber(otherParty);
					}
					cEvent1.setStatus(status);
					if (cEvent1 != null) {
						logger.debug("sending tenfold event");
						Gson gson = new Gson();
						logger.debug("tenfold handleEvent\n" + gson.toJson(cEvent1));
						populateEvent(cEvent1);
						logger.debug("tenfold handleEvent exit\n");
					}
				}
				// Events for each conference party were sent already
				return null;
			} else {
				// When the query returns nothing, the other party is OtherDN if present. Otherwise
				// it is the value stored for ConnID_ThisDN, which is removed from the map at the
				// same time.
				direction = findCallDirection(gEvent);
				callType = CallEvent.PSCallType.External;
				genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
				username = gEvent.getAttrValue("AgentID", "").toString();
				GenesysCall call = new GenesysCall(genesysConnectionId, username);
				call.addParticipant(getUserNumber(gEvent));
				String thisDn = gEvent.getAttrValue("ThisDN").toString();
				String clientPhoneNumber = null;
				if (gEvent.getAttrValue("OtherDN") == null) {
					String mapKey = genesysConnectionId + "_" + thisDn;
					clientPhoneNumber = connectionIdExtensionOtherDnMapping.remove(mapKey);
					call.addParticipant(clientPhoneNumber);
				} else {
					call.addParticipant(gEvent.getAttrValue("OtherDN").toString());
				}
				cEvent = new CallEvent<>(call, call.getParticipants());
				cEvent.setDirection(direction);
				cEvent.setCallType(callType);
				cEvent.setExtension(getUserExtension(gEvent));
				PSCallStatus status = getCallStatus(gEvent.getType());
				cEvent.setStatus(status);
				if (direction == CallEvent.PSCallDirection.Outbound) {
					cEvent.setOriginatingPhoneNumber(thisDn);
				} else {
					// If we haven't cleared the clientPhoneNumber, then make sure that it gets set
					// and return
					if (clientPhoneNumber != null) {
						cEvent.setOriginatingPhoneNumber(clientPhoneNumber);
						cEvent.setHuntCall(tserverClient.isHuntGroupCall(gEvent));
						populateEvent(cEvent);
						return null;
					} else if (gEvent.getAttrValue("OtherDN") == null) {
						cEvent.setOriginatingPhoneNumber(releaseEvent.getDNIS());
					} else {
						cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("OtherDN").toString());
					}
				}
			}
		} else {

			// For any other role, the other party is OtherDN, or the DNIS when OtherDN is absent.
			// Outbound calls originate from ThisDN; inbound calls originate from that other party.
			CallEvent.PSCallDirection direction = findCallDirection(gEvent);
			callType = CallEvent.PSCallType.External;
			String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
			String username = gEvent.getAttrValue("AgentID", "").toString();
			GenesysCall call = new GenesysCall(genesysConnectionId, username);
			call.addParticipant(getUserNumber(gEvent));
			if (gEvent.getAttrValue("OtherDN") == null) {
				call.addParticipant(releaseEvent.getDNIS());
			} else {
				call.addParticipant(gEvent.getAttrValue("OtherDN").toString());
			}
			cEvent = new CallEvent<>(call, call.getParticipants());
			cEvent.setDirection(direction);
			cEvent.setCallType(callType);
			cEvent.setExtension(getUserExtension(gEvent));
			PSCallStatus status = getCallStatus(gEvent.getType());
			if (direction == CallEvent.PSCallDirection.Outbound) {
				cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
			} else if (gEvent.getAttrValue("OtherDN") == null) {
				cEvent.setOriginatingPhoneNumber(releaseEvent.getDNIS());
			} else {
				cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("OtherDN").toString());
			}
			cEvent.setStatus(status);
		}
		// The hunt-group flag is set on every event that is returned for the common dispatch.
		cEvent.setHuntCall(tserverClient.isHuntGroupCall(gEvent));
		return cEvent;
	}

	/**
	 * Synchronously queries the T-Server for the call identified by this event's ThisDN and
	 * ConnID; callers must accept a null result.
	 */
	private EventPartyInfo getParentCallFromEvent(GenesysEvent gEvent) {
		EventPartyInfo parentCall = null;
		TServerEvent tEvent = (TServerEvent) (gEvent.getMessage());
		parentCall = tserverClient.requestQueryCall(tEvent.getThisDN(),
				tEvent.getConnID().toString());
		return parentCall;
	}

	/**
	 * Returns null unless the queried leg is a conference member. FirstConferencePartyDN in user
	 * data takes precedence; otherwise party-2 is used for inbound calls and party-1 for any other
	 * call type. When party-1 is absent, an error is logged.
	 */
	private String getOtherDNFromParentCall(EventPartyInfo parentCall) {
		String otherDN = null;
		if (parentCall.getThisDNRole() == DNRole.RoleConferenceMember) {
			if (parentCall.getUserData().containsKey("FirstConferencePartyDN")) {
				otherDN = parentCall.getUserData().getString("FirstConferencePartyDN");
			} else if (parentCall.getExtensions() != null
					&& parentCall.getExtensions().containsKey("party-1")) {
				logger.info("getOtherDNFromParentCall CallType {}",
						parentCall.getCallType());
				if (parentCall.getCallType() == CallType.Inbound) {
					otherDN = parentCall.getExtensions().getString("party-2");
				} else if (parentCall.getCallType() == CallType.Outbound) {
					otherDN = parentCall.getExtensions().getString("party-1");
				} else {
					otherDN = parentCall.getExtensions().getString("party-1");
				}
			} else {
				logger.error(
						"extension {} failed to retrieve other party extension from parentCall {}",
						parentCall.getThisDN(), parentCall);
			}
		}
		logger.info("getOtherDNFromParentCall return {}", otherDN);
		return otherDN;
	}

	/**
	 * Finds the external party of a conference call. It uses ANI for inbound calls, DNIS for
	 * outbound calls and party-1 otherwise, and it proceeds only when party-1 is present. A null
	 * parentCall, or a role other than conference member, gives null.
	 */
	private String getExternalPartyFromParentCall(EventPartyInfo parentCall) {
		String otherDN = null;
		if (parentCall != null && parentCall.getThisDNRole() == DNRole.RoleConferenceMember) {
			if (parentCall.getExtensions() != null
					&& parentCall.getExtensions().containsKey("party-1")) {
				logger.info("getExternalPartyFromParentCall CallType {}",
						parentCall.getCallType());
				if (parentCall.getCallType() == CallType.Inbound) {
					otherDN = parentCall.getANI();
				} else if (parentCall.getCallType() == CallType.Outbound) {
					otherDN = parentCall.getDNIS();
				} else {
					otherDN = parentCall.getExtensions().getString("party-1");
				}
			} else {
				logger.error(
						"extension {} failed to retrieve external party extension from parentCall {}",
						parentCall.getThisDN(), parentCall);
			}
		}
		logger.info("getExternalPartyFromParentCall return {}", otherDN);
		return otherDN;
	}

	/**
	 * For a conference member, looks for the first party-i that is neither ThisDN nor the other
	 * DN. When one is found, the given event is sent first, and a second Connected event for that
	 * party is returned, linked to the place of the other DN and the party. Otherwise the input
	 * event is returned unchanged.
	 */
	private CallEvent<GenesysCall> checkNSendSecondConnectForConferenceCall(
			EventPartyInfo parentCall, CallEvent<GenesysCall> cEvent) {
		String thisDN = parentCall.getThisDN();
		CallEvent<GenesysCall> newEvent = cEvent;
		if (parentCall.getThisDNRole() == DNRole.RoleConferenceMember) {
			// only need connect for sip extension
			String otherDN = getOtherDNFromParentCall(parentCall);
			if (!otherDN.equalsIgnoreCase(thisDN)) {
				KeyValueCollection confExt = parentCall.getExtensions();
				for (int i = 1; i <= confExt.length(); i++) {
					if (confExt.containsKey("party-" + i)) {
						String otherParty = confExt.getString("party-" + i);
						if (!otherParty.equalsIgnoreCase(thisDN)
								&& !otherParty.equalsIgnoreCase(otherDN)) {
							if (cEvent != null) {
								// send original Connected Event
								populateEvent(cEvent);
								newEvent = null;
							}
							GenesysCall call = new GenesysCall(parentCall.getConnID().toString(),
									parentCall.getAgentID());
							call.addParticipant(cEvent.getExtension().getNumber());
							call.addParticipant(otherParty);
							newEvent = new CallEvent<>(call, call.getParticipants());
							newEvent.setExtension(cEvent.getExtension());
							CallEvent.PSCallDirection direction = cEvent.getDirection();
							newEvent.setDirection(cEvent.getDirection());
							if (direction == CallEvent.PSCallDirection.Outbound) {
								newEvent.setOriginatingPhoneNumber(otherDN);
							} else {
								newEvent.setOriginatingPhoneNumber(otherParty);
							}
							newEvent.setCallType(CallEvent.PSCallType.External);
							newEvent.setStatus(CallEvent.PSCallStatus.Connected);
							logger.info("link to original conference call dn1 {} dn2 {}",
									tserverClient.getConfigServerClient().getPlaceIdByDn(otherDN),
									otherParty);
							newEvent.linkParentCall(Arrays.asList(tserverClient
									.getConfigServerClient().getPlaceIdByDn(otherDN), otherParty));
							logger.debug("creating a second connected event for conference {}",
									newEvent);
							return newEvent;
						}
					}
				}
			}
		}
		return newEvent;
	}

	/**
	 * When OtherDN is missing, the external party comes from a query for the parent call, and it
	 * may be null if the query fails. Outbound calls originate from ThisDN and inbound calls from
	 * that party. getCallStatus gives Connected.
	 */
	private CallEvent<GenesysCall> processEventEstablished(GenesysEvent gEvent) {
		CallEvent.PSCallDirection direction = findCallDirection(gEvent);
		CallEvent.PSCallType callType = CallEvent.PSCallType.External;
		String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
		String username = gEvent.getAttrValue("AgentID", "").toString();
		GenesysCall call = new GenesysCall(genesysConnectionId, username);
		String otherDN = null;
		EventPartyInfo parentCall = null;
		if (gEvent.getAttrValue("OtherDN") == null) {
			// special case, retrieve from parentCall
			parentCall = getParentCallFromEvent(gEvent);
			otherDN = getExternalPartyFromParentCall(parentCall);

		} else {
			otherDN = gEvent.getAttrValue("OtherDN").toString();

		}
		call.addParticipant(getUserNumber(gEvent));
		call.addParticipant(otherDN);
		CallEvent<GenesysCall> cEvent = new CallEvent<>(call, call.getParticipants());
		cEvent.setExtension(getUserExtension(gEvent));
		cEvent.setDirection(direction);
		if (tserverClient.isHuntGroupCall(gEvent)) {
			cEvent.setHuntCall(true);
		}
		if (direction == CallEvent.PSCallDirection.Outbound) {
			cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
		} else {
			cEvent.setOriginatingPhoneNumber(otherDN);
		}
		cEvent.setCallType(callType);
		PSCallStatus status = getCallStatus(gEvent.getType());
		cEvent.setStatus(status);
		logger.debug("finished create PSEventEstablished", cEvent);
		return cEvent;
	}

	/**
	 * The keys are checked in priority order: GSW_USER_EVENT first, then GSW_ERROR, then gsipmwi.
	 * The first key present decides the outcome, and null is returned when none applies.
	 */
	private ResourceChangeEvent processEventUserEvent(GenesysEvent gEvent) {
		logger.debug("trying to create PSEvent {}", gEvent.getType());
		ResourceChangeEvent rEvent = null;
		EventUserEvent eventUserEvent = (EventUserEvent) (gEvent.getMessage());
		logger.debug("EventUserEvent: {} ", eventUserEvent);
		if (eventUserEvent.getUserData() != null) {
			String gswUserEvent = getUserData(eventUserEvent.getUserData(), "GSW_USER_EVENT");
			String GSW_ERROR = getUserData(eventUserEvent.getUserData(), "GSW_ERROR");
			boolean isGsipmwi = eventUserEvent.getUserData().containsKey("gsipmwi");
			if (gswUserEvent != null) {
				logger.info("outbound contact server OCS notification received {}", gswUserEvent);
				// Campaign lifecycle notifications become campaign resource events built by the
				// client from the GSW_* fields and ThisDN. Group assignment and status requests
				// produce nothing, PreviewRecord produces a preview event, and unknown values are
				// only logged.
				switch (gswUserEvent) {
					case "CampaignStarted":
					case "CampaignStopped":
					case "CampaignModeChanged":
					case "CampaignLoaded":
					case "CampaignUnloaded":
						logger.info("sending event {}", gswUserEvent);
						rEvent = tserverClient.getCampaignEvent(gswUserEvent,
								getUserData(eventUserEvent.getUserData(), "GSW_CAMPAIGN_NAME"),
								getUserData(eventUserEvent.getUserData(), "GSW_CAMPAIGN_MODE"),
								getUserData(eventUserEvent.getUserData(),
										"GSW_CAMPAIGN_GROUP_NAME"),
								eventUserEvent.getThisDN(),
								getUserData(eventUserEvent.getUserData(),
										"GSW_APPLICATION_ID"));
						break;
					case "CampaignGroupAssigned":
						// nothing is sent for a group assignment
						logger.info("sending event {}", gswUserEvent);
						break;
					case "CampaignStatusRequest":
						break;
					case "PreviewRecord":
						logger.info("getting event for PreviewRecord");
						rEvent = tserverClient.getPreviewEvent(eventUserEvent);
						break;
					default:
						logger.warn("unknown contact server OCS notification received {}", gswUserEvent);
				}
			} else if (GSW_ERROR != null) {
				// Only the "No Records Available" error, compared without regard to case, produces
				// a preview event; other GSW_ERROR values are ignored.
				if (GSW_ERROR.equalsIgnoreCase("No Records Available")) {
					logger.info("getting event for PreviewRecord No Records Available");
					rEvent = tserverClient.getPreviewEvent(eventUserEvent);
				}
			} else if (isGsipmwi) {
				rEvent = getVoiceMailEvent(eventUserEvent);
			}
		}
		return rEvent;
	}

	/**
	 * Builds a VOICEMAIL resource event from the gsipmwi list. The mailbox becomes the record ID,
	 * name and "VoiceMail-" display name, and the new and old message counts become INT data
	 * mappings. Any exception while reading the list or resolving the user is logged, and null is
	 * returned.
	 */
	public ResourceChangeEvent getVoiceMailEvent(EventUserEvent eventUserEvent) {

		KeyValueCollection list = eventUserEvent.getUserData().getList("gsipmwi");
		// gsipmwi key/value collection
		ResourceChangeEvent rEvent = null;
		if (list != null) {
			try {
				String mailbox = list.getString("Mailbox");
				int newMessages = list.getInt("NewMessages");
				int oldMessages = list.getInt("OldMessages");
				// The user is resolved from the agent logged in on ThisDN, and the extension is
				// the place mapped from ThisDN.
				String agentID = tserverClient
						.getUserNameFromSipLogin(tserverClient.getAgentID(eventUserEvent.getThisDN()));
				Ccm.User user = Ccm.User.newBuilder().setId(agentID).setUsername(agentID)
						.addExtensions(Ccm.Extension.newBuilder()
								.setNumber(tserverClient.getConfigServerClient()
										.getPlaceIdByDn(eventUserEvent.getThisDN()))
								.build())
						.build();

				Ccm.UserRecord.Builder recordBuilder = Ccm.UserRecord.newBuilder().setId(mailbox)
						.setDisplayName("VoiceMail-" + mailbox)
						.setName(mailbox);

				recordBuilder.putDataMapping("NewMessages", Ccm.TypedValue.newBuilder()
						.setIntValue(newMessages).setType(Ccm.TypedValue.Type.INT).build()).build();
				recordBuilder.putDataMapping("OldMessages", Ccm.TypedValue.newBuilder()
						.setIntValue(oldMessages).setType(Ccm.TypedValue.Type.INT).build()).build();
				rEvent = new ResourceChangeEvent(ResourceType.VOICEMAIL,
						ResourceAction.VOICEMAIL,
						recordBuilder.build(), user);
			} catch (Exception e) {
				logger.error("Error getting voicemail reason:", e);
			}
		}
		logger.debug("getVoiceMailEvent exit with rEvent {} ", rEvent);
		return rEvent;
	}

	/**
	 * Returns null when the collection is null or lacks the key. Otherwise the value is
	 * concatenated with an empty string, so numbers come back in text form and a stored null comes
	 * back as "null".
	 */
	public String getUserData(KeyValueCollection userData, String key) {
		logger.debug("getUserData enter with key {}", key);
		String value = null;
		if (userData != null && userData.containsKey(key)) {
			value = userData.getPair(key).getValue() + "";
		}
		logger.debug("getUserData exit with value {}", value);
		return value;
	}

	/**
	 * Builds the same call shape as processEventEstablished, with status Ringing. When OtherDN is
	 * missing, the parent call query supplies the external party.
	 */
	private CallEvent<GenesysCall> processRingingEvent(GenesysEvent gEvent) {

		CallEvent.PSCallDirection direction = findCallDirection(gEvent);
		CallEvent.PSCallType callType = CallEvent.PSCallType.External;
		String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
		String username = gEvent.getAttrValue("AgentID", "").toString();
		GenesysCall call = new GenesysCall(genesysConnectionId, username);
		call.addParticipant(getUserNumber(gEvent));
		String otherDN = "";
		EventPartyInfo parentCall = null;

		if (gEvent.getAttrValue("OtherDN") == null) {
			// special case, retrieve from parentCall
			parentCall = getParentCallFromEvent(gEvent);
			otherDN = getExternalPartyFromParentCall(parentCall);
		} else {
			otherDN = gEvent.getAttrValue("OtherDN").toString();
		}
		call.addParticipant(otherDN);
		CallEvent<GenesysCall> cEvent = new CallEvent<>(call, call.getParticipants());
		cEvent.setExtension(getUserExtension(gEvent));
		cEvent.setDirection(direction);
		cEvent.setCallType(callType);
		if (tserverClient.isHuntGroupCall(gEvent)) {
			cEvent.setHuntCall(true);
		}
		PSCallStatus status = getCallStatus(gEvent.getType());
		cEvent.setStatus(status);
		if (direction == CallEvent.PSCallDirection.Outbound) {
			cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
		} else {
			cEvent.setOriginatingPhoneNumber(otherDN);
		}
		return cEvent;
	}

	private void checkSetHuntCall(CallEvent<GenesysCall> cEvent, GenesysCall call,
			GenesysEvent gEvent) {

		if (tserverClient.isHuntGroupCall(gEvent)) {

		}
	}

	/**
	 * AfterCallWork work mode yields status "AfterCallWork" with no reason. Any other work mode
	 * yields "NotReady", with a reason resolved from the event's reasons list when possible.
	 */
	private AgentStatusEvent processNotReadyEvent(EventAgentNotReady notreadyEvent) {
		String userName = tserverClient.getUserNameFromSipLogin(notreadyEvent.getAgentID());
		Ccm.User user = Ccm.User.newBuilder().setId(userName).setUsername(userName).addExtensions(
				Ccm.Extension.newBuilder()
						.setNumber(tserverClient.getConfigServerClient()
								.getPlaceIdByDn(notreadyEvent.getThisDN()))
						.build())
				.build();
		AgentStatusEvent agentEvent;
		if ((notreadyEvent.getAgentWorkMode() != null)
				&& (notreadyEvent.getAgentWorkMode() == AgentWorkMode.AfterCallWork)) {
			agentEvent = new AgentStatusEvent(user, "AfterCallWork", user.getExtensions(0));
		} else {
			String astatus = "NotReady";
			String reason = null;
			if (notreadyEvent.getReasons() != null) {
				// Each reason pair's value is looked up as a CFGNotReady action code, and the
				// first non-empty name ends the loop. Example: pairs {"Break":"12"} whose code has
				// a name "Lunch" give reason "Lunch".
				Iterator it = notreadyEvent.getReasons().iterator();
				while (it.hasNext()) {
					KeyValuePair pair = (KeyValuePair) it.next();
					String reasonCode = pair.getStringValue();
					reason = tserverClient.getActionCodeNameFromCode(reasonCode,
							CfgActionCodeType.CFGNotReady);
					logger.info("retrieve reasoncode from KeyValuePair {}", pair);
					if (!StringUtils.isEmpty(reason)) {
						break;
					} else {
						logger.warn("failed to find reasoncode from KeyValuePair {}", pair);
					}
				}
				// When no lookup gave a name and unknown codes are not ignored, the key of the
				// first pair becomes the reason, e.g. "Break". An empty, non-null lookup result
				// skips this fallback and leaves no reason.
				if (reason == null && !tserverClient.isIfIgnoreUnknownReasonCode()) {
					reason = ((KeyValuePair) notreadyEvent.getReasons().iterator().next()).getStringKey();
					logger.warn("using unknown reason {}", reason);
				}
			}
			agentEvent = new AgentStatusEvent(user, astatus, user.getExtensions(0));
			if (!StringUtils.isEmpty(reason)) {
				agentEvent.setReason(reason);
			}
		}
		logger.debug("EventAgentNotReady {}", agentEvent);
		return agentEvent;
	}

	/**
	 * Event types not listed here, such as EventPartyChanged or agent events, give null.
	 */
	private CallEvent.PSCallStatus getCallStatus(GenesysEvent.Type type) {
		PSCallStatus psStatus = null;
		switch (type) {
			case EventRinging:
			case EventDialing:
				psStatus = PSCallStatus.Ringing;
				break;
			case EventEstablished:
			case EventRetrieved:
			case EventPartyDeleted:
			case EventPartyAdded:
				psStatus = PSCallStatus.Connected;
				break;
			case EventReleased:
			case EventAbandoned:
				psStatus = PSCallStatus.Hangup;
				break;
			case EventHeld:
				psStatus = PSCallStatus.Held;
				break;
			case EventDestinationBusy:
				psStatus = PSCallStatus.InLimbo;
				break;
			default:
				break;
		}
		return psStatus;
	}

	private CallEvent.PSCallDirection findCallDirection(GenesysEvent gEvent) {
		// RoleOrigination means an outbound call, anything else is inbound
		if (StringUtils.equals("RoleOrigination",
				gEvent.getAttrValue("ThisDNRole", "").toString())) {
			// A missing ThisDNRole is compared as an empty string, so it also counts as inbound.
			return CallEvent.PSCallDirection.Outbound;
		} else {
			return CallEvent.PSCallDirection.Inbound;
		}
	}

	/**
	 * The single exit point for events to the listener. Call and resource events pass through
	 * untouched apart from logging; agent status events are remapped first.
	 */
	private void populateEvent(PSEvent event) {
		Gson gson = new Gson();
		if (event instanceof CallEvent) {
			logger.debug("sending CallEvent on extension{} details {}",
					((CallEvent) event).getExtension().getNumber(), gson.toJson(event));
		} else if (event instanceof AgentStatusEvent) {
			AgentStatusEvent agentE = ((AgentStatusEvent) event);
			String preMappingStatus = agentE.getStatus();
			// The cache receives the status and reason before mapping, so it holds the
			// phone-system values rather than the mapped ones.
			this.mappingHolder.handleCacheEvent(
					new AgentStatusCacheEvent(agentE.getUser().getId(), agentE.getExtension().getNumber(),
							agentE.getStatus(), agentE.getReason()));
			StatusReasonCodePair mappedStatus = this.statusMapping.getTenfoldStatus(preMappingStatus);
			agentE.setStatus(mappedStatus.getStatus());
			// With ignorePsReasoncodeWhenMapped set, a non-empty mapped reason replaces the
			// event's reason. With it unset, the mapped reason is used only when the event has
			// none. Example: the flag is off, the event reason is "Lunch" and the mapped reason is
			// "Away", so "Lunch" is kept.
			if ((GenesysConfig.ignorePsReasoncodeWhenMapped()
					&& !StringUtils.isEmpty(mappedStatus.getReasonCode()))
					|| (!GenesysConfig.ignorePsReasoncodeWhenMapped()
							&& StringUtils.isEmpty(agentE.getReason()))) {
				agentE.setReason(mappedStatus.getReasonCode());
			} else {
				agentE.setReason(agentE.getReason());
			}
			logger.debug("sending AgentStatusEvent on extension{} details {}",
					agentE.getExtension().getNumber(), gson.toJson(agentE));
		} else if (event instanceof ResourceChangeEvent) {
			logger.debug("sending ResourceChangeEvent  details {}", gson.toJson(event));
		} else {
			logger.debug("sending otherevent {}", event);
		}
		listener.handleEvent(event);
		logger.debug("populateEvent event exit");
	}

	/**
	 * The extension number is the place ID that the config server returns for ThisDN, not the DN
	 * itself.
	 */
	private Ccm.Extension getUserExtension(GenesysEvent gEvent) {
		return Ccm.Extension.newBuilder().setNumber(tserverClient.getConfigServerClient()
				.getPlaceIdByDn(gEvent.getAttrValue("ThisDN").toString())).build();
	}

	/**
	 * Returns the same place ID as getUserExtension; call participants use it for the agent's own
	 * side.
	 */
	private String getUserNumber(GenesysEvent gEvent) {
		return this.tserverClient.getConfigServerClient()
				.getPlaceIdByDn(gEvent.getAttrValue("ThisDN").toString());
	}

	/**
	 * Enriches a call event and sends it. It attaches user data, links a parent call for consults
	 * and transfers, reconciles the other party with connectionIdExtensionOtherDnMapping, and
	 * finally calls populateEvent.
	 */
	private void handleCallEvent(CallEvent<GenesysCall> cEvent, GenesysEvent gEvent) {
		TServerEvent tEvent = (TServerEvent) gEvent.getMessage();
		String genesysConnectionId = tEvent.getConnID().toString();
		KeyValueCollection userData = tEvent.getUserData();
		String thisDn = tEvent.getThisDN();
		String otherDn = tEvent.getOtherDN();
		// When OtherDN is missing, DNIS stands in for the other party in the linking and mapping
		// logic below.
		if (otherDn == null) {
			otherDn = tEvent.getDNIS();
		}
		fillUserData(tEvent, cEvent);


		// Only the first matching branch of this chain runs. The order is: outbound consult,
		// inbound consult, transfer, parent extension in user data, then plain outbound.
		boolean isConsult = tEvent.getCallType().equals(CallType.Consult);
		if (isConsult && cEvent.getDirection() == CallEvent.PSCallDirection.Outbound) {
			logger.debug("Received user data: {}", userData.toString());
			String routingBasedTargetId = userData.getString("IW_RoutingBasedTargetId");
			String routingBasedTargetType = userData.getString("IW_RoutingBasedTargetType");
			// On a ringing outbound consult, either the IW routing target (unless its type is
			// TypeDestination) or a DNIS that differs from OtherDN is reported as an endpoint
			// change against otherDn.
			if (cEvent.getStatus() == PSCallStatus.Ringing && routingBasedTargetId != null
					&& routingBasedTargetType != null
					&& !routingBasedTargetType.equals("TypeDestination")) {
				logger.debug(
						"Changing other dn {} to {} for {} because of IW_RoutingBasedTargetId",
						otherDn, routingBasedTargetId, thisDn);
				this.listener.handleEvent(new EndpointChangedEvent(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDn),
						routingBasedTargetId, otherDn));
			} else if (cEvent.getStatus() == PSCallStatus.Ringing
					&& !tEvent.getDNIS().equals(tEvent.getOtherDN())) {
				logger.debug(
						"Changing other dn {} to {} for {} because of DNIS not equal to other DN",
						tEvent.getDNIS(), otherDn, thisDn);
				this.listener.handleEvent(new EndpointChangedEvent(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDn),
						tEvent.getDNIS(), otherDn));
			}
			// The consult is linked to the original call found through TransferConnID, using this
			// DN's place and the original call's OtherDN.
			EventPartyInfo parentCall = tserverClient.requestQueryCall(thisDn,
					tEvent.getTransferConnID().toString());
			if (parentCall != null && parentCall.getOtherDN() != null) {

				cEvent.linkParentCall(Arrays.asList(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDn),
						parentCall.getOtherDN()));
			}
		} else if (isConsult) {
			// On an inbound consult, the original call is queried from the other DN's side, and
			// the link uses that call's ThisDN place and OtherDN.
			EventPartyInfo parentCall = tserverClient.requestQueryCall(otherDn,
					tEvent.getTransferConnID().toString());
			if (parentCall != null && parentCall.getThisDN() != null && parentCall.getOtherDN() != null) {

				cEvent.linkParentCall(Arrays.asList(tserverClient.getConfigServerClient().getPlaceIdByDn(parentCall.getThisDN()),
						parentCall.getOtherDN()));
			}
		} else if (tEvent.getThirdPartyDNRole() == DNRole.RoleTransferredBy
				&& !tEvent.getDNIS().equals(tEvent.getThisDN())) {
			String thirdPartyDN = tEvent.getThirdPartyDN();
			String thirdPartyPlace = this.tserverClient.getConfigServerClient().getPlaceIdByDn(thirdPartyDN);
			cEvent.linkParentCall(Arrays.asList(thirdPartyPlace, tEvent.getOtherDN()));
		} else if (tEvent.getUserData() != null && !StringUtils.isEmpty(
				tEvent.getUserData().getString(GenesysConfig.ParentCallExtensionUserDataField))) {
			// the user data holds the parent call extension
			String parentConnectionDn =
					tEvent.getUserData().getString(GenesysConfig.ParentCallExtensionUserDataField);
			cEvent.linkParentCall(Arrays.asList(tserverClient.getConfigServerClient().getPlaceIdByDn(parentConnectionDn),
					otherDn));
		} else if (cEvent.getDirection() == CallEvent.PSCallDirection.Outbound) {
			// Use IW_RoutingBasedTargetId as the other party for
			// outbound calls made via RoutingBasedRequestType=MakeCall
			// only do it for outbound call direction since the OtherDn seems ok for inbound
			ensureCorrectPhoneNumber(userData, cEvent);
		}
		// Worked example: Ringing on 00A1/5001 with OtherDN 8000 stores "00A1_5001" -> 8000.
		// Established with OtherDN 5551234 stores 5551234 and sends
		// EndpointChangedEvent(place(5001), 8000, 5551234). The Released with OtherDN 5551234 then
		// removes the entry.
		String mapKey = genesysConnectionId + "_" + thisDn;
		if (cEvent.getStatus() == PSCallStatus.Hangup) {
			// Get the other dn from our map from our previous state
			String oldOtherDn = connectionIdExtensionOtherDnMapping.get(mapKey);
			// The otherDn is the same as thisDn in the hangup event, so we can't use
			// otherDn event data
			if (otherDn.equals(thisDn)) {
				logger.debug("Other dn {} is the same as thisDn", otherDn);
				otherDn = oldOtherDn;
			} else if (oldOtherDn != null && !oldOtherDn.equals(otherDn)) {
				logger.debug("Old other dn {} does not equal other dn {} during hangup for this dn {}",
						oldOtherDn, otherDn, thisDn);
				this.listener.handleEvent(new EndpointChangedEvent(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDn),
						oldOtherDn, otherDn));
				connectionIdExtensionOtherDnMapping.remove(mapKey);
			} else {
				// Other dn unchanged, drop the mapping
				connectionIdExtensionOtherDnMapping.remove(mapKey);
			}
		} else {
			// The first event for a leg binds whatever other party it carries, including the DNIS
			// fallback.
			if (!connectionIdExtensionOtherDnMapping.containsKey(mapKey)) {
				// If we have not seen this connectid/extension combo before, we can bind it
				connectionIdExtensionOtherDnMapping.put(mapKey, otherDn);
			} else {
				// Get the other dn from our map from our previous state
				String oldOtherDn = connectionIdExtensionOtherDnMapping.get(mapKey);
				// The otherDn is the same as thisDn in the tEvent, meaning we have no otherDn
				if (otherDn.equals(thisDn)) {
					logger.debug("Other dn {} is the same as thisDn", otherDn);
					otherDn = oldOtherDn;
					// If the otherDn from the tEvent is different from the oldOtherDN, then we know to switch
					// to that one
				} else if (tEvent.getOtherDN() != null && !oldOtherDn.equals(otherDn)) {
					logger.debug("Old other dn {} does not equal other dn {} for this dn {}", oldOtherDn,
							otherDn, thisDn);
					connectionIdExtensionOtherDnMapping.put(mapKey, otherDn);
					listener.handleEvent(new EndpointChangedEvent(tserverClient.getConfigServerClient().getPlaceIdByDn(thisDn),
							oldOtherDn, otherDn));
				}
			}
		}
		populateEvent(cEvent);
	}

	/**
	 * Applies only when the user data says MakeCall and has a non-empty IW_RoutingBasedTargetId.
	 * Every participant other than the event's extension number is then replaced by that target.
	 */
	private void ensureCorrectPhoneNumber(KeyValueCollection userData, CallEvent<GenesysCall> cEvent) {
		if (userData == null) {
			return;
		}
		// Expected user data:
		// IW_RoutingBasedRequestType = MakeCall
		// IW_RoutingBasedTargetId = <phone number>
		// IW_RoutingBasedTargetType = TypeDNIS
		if (StringUtils.isEmpty(userData.getString("IW_RoutingBasedRequestType"))) {
			return;
		}
		if (!userData.getString("IW_RoutingBasedRequestType").equals("MakeCall")) {
			return;
		}
		if (StringUtils.isEmpty(userData.getString("IW_RoutingBasedTargetId"))) {
			return;
		}
		String otherDn = userData.getString("IW_RoutingBasedTargetId");
		// Example: participants [place 5001, 8000] with target 5551234 become [5001, 5551234].
		// Both entries match the extension because participants and extension use the same place
		// ID.
		Collection<String> participants = cEvent.getParticipantsStrings();
		ArrayList<String> newParticipants = new ArrayList<>();
		for (String participant : participants) {
			if (participant.equals(cEvent.getExtension().getNumber())) {
				newParticipants.add(participant);
			} else {
				newParticipants.add(otherDn);
			}
		}
		cEvent.setParticipants(newParticipants);
	}

	/**
	 * With an allow list configured, exactly the listed keys are added, each read with getString
	 * whether or not the call carries it. Without a list, every user-data pair is added with its
	 * value in text form, all tagged CUSTOM.
	 */
	private void fillUserData(TServerEvent tEvent, CallEvent<GenesysCall> cEvent) {
		if (tEvent.getUserData() != null) {
			KeyValueCollection kvc = tEvent.getUserData();
			if (this.mappingHolder.getUserDataAllowedList() != null) {

				logger.debug(
						"Found Call Data allow list. Will only send down configured User Data key values to Tenfold cloud.");
				this.mappingHolder.getUserDataAllowedList().stream().forEach(callData -> {
					String value = kvc.getString(callData.getKey());
					cEvent.addCallData(callData.getKey(), value, CallData.CallDataSource.CUSTOM);
				});
			} else {
				logger.debug(
						"No allow list found for Call Data. Will send down all User Data key values to Tenfold cloud.");
				Iterator it = kvc.iterator();
				while (it.hasNext()) {
					KeyValuePair userData = (KeyValuePair) it.next();
					cEvent.addCallData(userData.getStringKey(), userData.getValue() + "",
							CallData.CallDataSource.CUSTOM);
				}
				logger.info("UserData found for callEvent connid {} number of element {}",
						tEvent.getConnID().toString(), tEvent.getUserData().size());
			}
		} else {
			logger.info("No UserData found for callEvent connid {}", tEvent.getConnID().toString());
		}
	}

	/**
	 * Used for held, retrieved, dialing, busy and abandoned events. These require an OtherDN,
	 * which serves as the other participant and, for inbound calls, as the origin.
	 */
	private CallEvent<GenesysCall> parseBasicCallEvent(GenesysEvent gEvent) {
		logger.debug("trying to create PSEvent {}", gEvent.getType());
		CallEvent.PSCallDirection direction = findCallDirection(gEvent);
		CallEvent.PSCallType callType = CallEvent.PSCallType.External;
		String genesysConnectionId = gEvent.getAttrValue("ConnID").toString();
		String username = gEvent.getAttrValue("AgentID", "").toString();
		GenesysCall call = new GenesysCall(genesysConnectionId, username);
		call.addParticipant(getUserNumber(gEvent));
		call.addParticipant(gEvent.getAttrValue("OtherDN").toString());
		CallEvent<GenesysCall> cEvent = new CallEvent<>(call, call.getParticipants());
		cEvent.setExtension(getUserExtension(gEvent));
		cEvent.setDirection(direction);
		cEvent.setCallType(callType);
		PSCallStatus status = getCallStatus(gEvent.getType());
		cEvent.setStatus(status);
		if (direction == CallEvent.PSCallDirection.Outbound) {
			cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
		} else {
			cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("OtherDN").toString());
		}
		logger.debug("{} {}", gEvent.getType(), cEvent);
		return cEvent;
	}

	/**
	 * Two independent jobs run here. User data containing GSW_CHAIN_ID is stored on the client
	 * under the ConnID. A GSIP_RECORD key produces a CALL_RECORDING resource event; otherwise null
	 * is returned.
	 */
	private ResourceChangeEvent parseEventAttachedDataChanged(GenesysEvent gEvent) {
		logger.debug("trying to create PSEvent {}", gEvent.getType());
		EventAttachedDataChanged dataChangeEvent =
				(EventAttachedDataChanged) (gEvent.getMessage());

		logger.trace("EventAttachedDataChanged: {} ", dataChangeEvent);
		if ((dataChangeEvent.getConnID() != null) && (dataChangeEvent.getUserData() != null)
				&& dataChangeEvent.getUserData().containsKey("GSW_CHAIN_ID")) {
			tserverClient.addToConnIDUserDataMapping(dataChangeEvent.getConnID().toString(),
					dataChangeEvent.getUserData());
		}
		String recordingDN = dataChangeEvent.getThisDN();
		Ccm.User user = null;
		ResourceChangeEvent rEvent = null;
		if (dataChangeEvent.getUserData() != null
				&& dataChangeEvent.getUserData().getString("GSIP_RECORD") != null) {
			String recordingStatus =
					dataChangeEvent.getUserData().getString("GSIP_RECORD");
			String recordingID = dataChangeEvent.getUserData().getString("GSIP_REC_FN");
			// "on" and "paused" (any case) select their actions. "off" and any unrecognized value
			// both stay RECORDING_OFF.
			ResourceAction recordingAction = ResourceAction.RECORDING_OFF;
			if (recordingStatus.equalsIgnoreCase("on")) {
				recordingAction = ResourceAction.RECORDING_ON;
			} else if (recordingStatus.equalsIgnoreCase("off")) {
				recordingAction = ResourceAction.RECORDING_OFF;
			} else if (recordingStatus.equalsIgnoreCase("paused")) {
				recordingAction = ResourceAction.RECORDING_PAUSED;
			}
			// An event is built only when ThisDN is present. A missing AgentID leaves the username
			// empty rather than dropping the event.
			if (!StringUtils.isEmpty(recordingDN)) {
				String agentID = dataChangeEvent.getAgentID();
				String userName = "";
				if (!StringUtils.isEmpty(agentID)) {
					userName = tserverClient
							.getUserNameFromSipLogin(dataChangeEvent.getAgentID());
				}
				user = Ccm.User.newBuilder().setId(userName).setUsername(userName)
						.addExtensions(Ccm.Extension.newBuilder()
								.setNumber(tserverClient.getConfigServerClient()
										.getPlaceIdByDn(recordingDN))
								.build()).build();
				// The device is keyed by ConnID and carries the GSIP_REC_FN value as RecordingID.
				Ccm.Device device =
						Ccm.Device.newBuilder().setId(dataChangeEvent.getConnID().toString())
								.setDisplayName("CallRecording").setName("CallRecording")
								.putDeviceDetailMap("ConnID", dataChangeEvent.getConnID().toString())
								.putDeviceDetailMap("RecordingID", recordingID).build();
				rEvent = new ResourceChangeEvent(ResourceType.CALL_RECORDING, recordingAction, user,
						device);
			} else {
				logger.debug("There is no agent id in EventAttachedDataChanged for DN: {} - ignore event",
						dataChangeEvent.getThisDN());
			}

		} else {
			logger.debug("EventAttachedDataChanged not for call Recording {}",
					dataChangeEvent.getEventSequenceNumber());
		}
		return rEvent;
	}

	public boolean isConnectDelay() {
		return connectDelay;
	}

	/**
	 * Maps a login ID to the identifier chosen by the agent ID type: "1" gives the username, "2"
	 * the employee ID and "3" the external ID. Any other type falls back to the username with an
	 * error log. When the config server knows no agent for the login, the login ID is returned as
	 * given.
	 */
	public String getAgentID(String loginID) {
		GenesysAgent agentinfo = tserverClient.getConfigServerClient().getAgentInfo(loginID);
		String agentID = loginID;
		if (agentinfo != null) {
			if (GenesysConfig.getAgentIDType().equals("1")) {
				agentID = agentinfo.getUsername();
			} else if (GenesysConfig.getAgentIDType().equals("2")) {
				agentID = agentinfo.getEmployeeID();
			} else if (GenesysConfig.getAgentIDType().equals("3")) {
				agentID = agentinfo.getExternalID();
			} else {
				logger.error("unknown agentIDType setting {} default to username",
						GenesysConfig.getAgentIDType());
				agentID = agentinfo.getUsername();
			}
		}
		logger.debug("getAgentID {} returning {}", loginID, agentID);
		return agentID;
	}

	public void setConnectDelay(boolean connectDelay) {
		this.connectDelay = connectDelay;
	}


	/**
	 * Builds the Ringing event for the agent joining a merged call. A parent link is added only
	 * when DNIS differs from ThisDN.
	 */
	private CallEvent<GenesysCall> createRingingAfterMergeForSecondAgent(GenesysCall call,
			GenesysEvent gEvent, String otherParty) {
		CallEvent<GenesysCall> cEvent = new CallEvent<>(call, call.getParticipants());
		cEvent.setExtension(getUserExtension(gEvent));
		CallEvent.PSCallDirection direction = findCallDirection(gEvent);
		cEvent.setDirection(direction);
		if (direction == CallEvent.PSCallDirection.Outbound) {
			cEvent.setOriginatingPhoneNumber(gEvent.getAttrValue("ThisDN").toString());
		} else {
			cEvent.setOriginatingPhoneNumber(otherParty);
		}
		cEvent.setCallType(CallEvent.PSCallType.External);
		PSCallStatus status = PSCallStatus.Ringing;
		cEvent.setStatus(status);
		TServerEvent tEvent = (TServerEvent) gEvent.getMessage();
		if (!tEvent.getDNIS().equals(tEvent.getThisDN())) {
			String thirdPartyDN = tEvent.getThirdPartyDN();
			String thirdPartyPlace = this.tserverClient.getConfigServerClient().getPlaceIdByDn(thirdPartyDN);
			// When the third party is the other party, link the parent call
			// extension to extension rather than customer to customer
			if (thirdPartyDN.equals(otherParty)) {
				String thisDn = this.tserverClient.getConfigServerClient().getPlaceIdByDn(tEvent.getThisDN());
				Optional<String> otherPartyFromParticipantsParticipant =
						call.getParticipants().stream().filter(p -> !p.equals(thisDn)).findFirst();
				if (otherPartyFromParticipantsParticipant.isPresent()) {
					cEvent.linkParentCall(Arrays.asList(thirdPartyPlace,
							otherPartyFromParticipantsParticipant.get()));
				}
			} else {
				cEvent.linkParentCall(Arrays.asList(thirdPartyPlace, otherParty));
			}
		}
		return cEvent;
	}

	/**
	 * Builds the user sent with a login. The extension carries the place both as its number and as
	 * a "place" detail. When a cached agent matches the username, first and last name (blank when
	 * null), email, attributes and skills are added.
	 */
	private Ccm.User createUserWithMetadata(String userName, String place) {
		ConfigServerClient configServerClient = this.tserverClient.getConfigServerClient();
		Optional<GenesysAgent> optionalAgent =
				tserverClient.getConfigServerClient().getCachedAgents().stream()
						.filter(agent1 -> agent1.getUsername().equals(userName)).findFirst();
		Ccm.Extension extension = Ccm.Extension.newBuilder().setNumber(place)
				.putExtensionDetailMap("place", place).build();
		Ccm.User.Builder userBuilder = Ccm.User.newBuilder()
				.setId(userName).setUsername(userName)
				.addExtensions(extension);
		if (optionalAgent.isPresent()) {
			GenesysAgent agent = optionalAgent.get();
			Map<String, String> userAttributes = configServerClient.getUserAttributes(agent);
			Map<String, String> skills = configServerClient.getUserSkills(agent);
			// "default.place" is added to the map returned by getUserAttributes before it is
			// merged into the user's detail map.
			userAttributes.put("default.place", place);
			logger.debug("User attributes for user: {}, Attributes: {}", agent.getUsername(),
					userAttributes);
			userBuilder
					.setFirstName(agent.getFirstName() != null ? agent.getFirstName() : "")
					.setLastName(agent.getLastName() != null ? agent.getLastName() : "")
					.putAllUserDetailMap(userAttributes)
					.putAllUserDetailMap(skills);
			userBuilder.setEmail(agent.getEmail());
		} else {
			logger.warn("Metadata for {} not found", userName);
		}
		return userBuilder.build();
	}

}
