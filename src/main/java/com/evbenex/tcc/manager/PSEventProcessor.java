/*
 * Consumes phone-system events from the internal queue on one thread and turns them into cloud
 * events, which it publishes per organization. run waits a second, creates the publisher, then
 * calls _run in a loop until a stop event is taken from the queue; each _run handles one event by
 * its runtime type. Call events go through processCallEvent, which finds or creates a TenfoldCall
 * through the call mapper and CallManager according to the status, links parent calls, merges call
 * data and user fields, then refreshes the id mapping. Target organizations come from the org
 * mapper by extension or user, or from the full configured list. The org mapper is fetched lazily
 * in the loop, and stop() only enqueues a stop event.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.config.capability.CapabilityEvent;
import com.evbenex.tcc.manager.mapper.OrganizationMapper;
import com.evbenex.tcc.manager.mapper.callmapper.CallMapper;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.manager.psevents.CallAttributesChangeEvent;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.EndpointChangedEvent;
import com.evbenex.tcc.manager.psevents.PSProcessorStopEvent;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.manager.psevents.SetParentPbxCallIdEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.model.TfAgentAction;
import com.evbenex.tcc.tfcloud.model.TfAgentStatus;
import com.evbenex.tcc.tfcloud.model.TfCallAttributesChange;
import com.evbenex.tcc.tfcloud.model.TfCapabilityEvent;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.model.TfResourceChange;
import com.evbenex.tcc.tfcloud.producer.TfPublisherManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSEventProcessor implements Runnable {

	private static final Logger logger = LoggerFactory.getLogger(PSEventProcessor.class);

	/**
	 * Created at the start of run() on the processor thread; every outbound event goes through it.
	 */
	private TfPublisherManager publisherManager;

	/**
	 * Fetched lazily in the run loop rather than at construction; resolves organizations from
	 * extensions and users.
	 */
	private OrganizationMapper orgMapper;

	/**
	 * Built from the global application config; adds user-derived call data to each call that
	 * processCallEvent resolves.
	 */
	private final UserFieldExtractor userFieldExtractor = new UserFieldExtractor(MainVerticle.appConfig);

	/**
	 * Taken from the configured phone system once at construction and kept for the processor's
	 * life; consulted before participant lookups and updated after every call event except
	 * hangups.
	 */
	private CallMapper callMapper;

	/**
	 * Set only inside _run when a PSProcessorStopEvent is dequeued; stop() requests it through the
	 * queue instead of writing it.
	 */
	private boolean stop = false;

	public PSEventProcessor() {
		logger.info("Initializing PSEvent Processor");
		PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
		callMapper = phoneSystem.getCallMapper();
	}

	@Override
	public void run() {

		// Wait 1 second before starting to consume events
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Built here rather than in the constructor, so the publisher is created on the consuming
		// thread after the startup delay.
		publisherManager = new TfPublisherManager();

		while (!stop) {
			// Fetch the OrgMapper until it is available.
			if (orgMapper == null) {
				// Retried on every loop pass while still null, so a mapper that becomes available
				// later is picked up.
				orgMapper = PhoneSystemManager.getInstance().getOrgMapper();
			}

			_run();
		}

		logger.info("Stopped PSEventProcessor");
	}

	/**
	 * Handles exactly one queued event. Every Throwable is caught and logged, so one failing event
	 * never ends the run loop. A null from the queue causes a one-second pause and a return, after
	 * which the loop asks again.
	 */
	public void _run() {

		try {
			PSEvent event = PhoneSystemManager.getInstance().getFromQueue();

			if (event == null) {
				try {
					logger.error("Failed to retrieve events from TCC Internal Queue.");
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					logger.error("TCC Internal Queue Consumer thread interrupted.");
				}
			} else if (event instanceof CallEvent) {
				CallEvent<?> cEvent = (CallEvent<?>) event;

				logger.info("Processing Call Event: {}", cEvent);

				// May be null when the event has no status or a status other than Hangup, Ringing,
				// Connected or Held.
				TenfoldCall<?> tfCall = processCallEvent(cEvent);

				// Runs after processCallEvent, so it overrides any parent that the
				// parent-association step assigned to an inbound consult call.
				if (cEvent.getPhoneSystem() != PhoneSystem.PHONE_SYSTEM.GENESYS)
					removeParentFromConsultInboundCall(tfCall);

				// A null call yields an empty Optional, which is still passed to the org lookup.
				Optional<Ccm.Extension> extension = Optional.ofNullable(tfCall).map(TenfoldCall::getExtension);

				Collection<String> orgs = orgMapper.getOrgsByExtension(extension);

				// With no organizations nothing is published; the call state changes made above
				// are kept.
				if (!orgs.isEmpty()) {
					sendEventsForOrgs(tfCall, orgs);
				} else {
					logger.error("Failed send events for orgs. Reason: Can't get number (from TenfoldCall) "
							+ "or/and phone system (from CallEvent)");
				}
			} else if (event instanceof AgentStatusEvent) {
				AgentStatusEvent asEvent = (AgentStatusEvent) event;

				logger.info("Processing Agent Status Event: {}", asEvent);

				TfAgentStatus agentStatusEvent = new TfAgentStatus(asEvent);

				Collection<String> orgs = orgMapper.getOrgsByUser(agentStatusEvent.getUser());

				sendEventsForOrgs(agentStatusEvent, orgs);

			} else if (event instanceof EndpointChangedEvent) {
				EndpointChangedEvent oEvent = (EndpointChangedEvent) event;

				// Only updates CallManager state; nothing is published for this event.
				CallManager.getInstance().updateOtherExtension(oEvent.getMainExtension(), oEvent.getOldEndpoint(),
						oEvent.getNewEndpoint());

			} else if (event instanceof SetParentPbxCallIdEvent) {
				SetParentPbxCallIdEvent sEvent = (SetParentPbxCallIdEvent) event;

				// Records a consult parent keyed by main extension and other DN; ringing events
				// read it in setParentConnectionId and hangups remove it in
				// removeConsultCallFromMapping.
				CallManager.getInstance().addConsultParent(sEvent.getMainExtension(), sEvent.getOtherDn(),
						sEvent.getParentPbxCallId());

			} else if (event instanceof AgentActionEvent) {
				processAgentActionEvent(event);

			} else if (event instanceof ResourceChangeEvent) {
				ResourceChangeEvent resourceChangeEvent = (ResourceChangeEvent) event;

				logger.info("Processing Resource change Event: {}", resourceChangeEvent);

				TfResourceChange tfResourceChange = new TfResourceChange(resourceChangeEvent);

				// Sent once without setting an organization id, unlike the other published events.
				publisherManager.sendEventToTenfoldCloud(tfResourceChange);

			} else if (event instanceof CallDataFieldsReportedEvent) {
				CallDataFieldsReportedEvent callDataFieldsReportedEvent = (CallDataFieldsReportedEvent) event;

				logger.info("Processing AllowedCallDataEvent: {}", callDataFieldsReportedEvent);

				TfCallAttributesChange tfAllowedCallDataEvent = new TfCallAttributesChange(
						callDataFieldsReportedEvent);

				// Call-data field reports are broadcast to every configured organization, not
				// resolved per extension or user.
				Collection<String> orgs = OrganizationAffiliationConfigParser.getAllOrganizations();

				sendEventsForOrgs(tfAllowedCallDataEvent, orgs);

			} else if (event instanceof PSProcessorStopEvent) {
				logger.info("Stopping PSEventProcessor");
				// The loop in run exits after this _run returns.
				stop = true;
			} else if (event instanceof CapabilityEvent) {
				CapabilityEvent capabilityEvent = (CapabilityEvent) event;

				TfCapabilityEvent tfCapabilityEvent = new TfCapabilityEvent(capabilityEvent);

				Collection<String> orgs = OrganizationAffiliationConfigParser.getAllOrganizations();

				// Capability events also go to every configured organization.
				sendEventsForOrgs(tfCapabilityEvent, orgs);
			} else {

				logger.warn("Retrieved Unknown event from TCC Internal Queue. Type: {}, event", event);

			}
		} catch (Throwable t) {
			logger.error("Failed to process a Phone System Event. ", t);
		}
	}

	/**
	 * Returns immediately and does not wait for the processor thread; the stop takes effect only
	 * when _run dequeues this event.
	 */
	public void stop() {
		PhoneSystemManager.getInstance().addToQueue(new PSProcessorStopEvent());
	}

	private void processAgentActionEvent(PSEvent event) {

		AgentActionEvent acEvent = (AgentActionEvent) event;

		logger.info("Processing Agent Action Event: {}", acEvent);

		// A successful login refreshes the user mappings before the org lookup below, so the new
		// user can resolve to organizations in the same event.
		if (acEvent.getAction().equals("agentlogin") && acEvent.getStatus().equals("success"))
			PhoneSystemManager.getInstance().refreshUserMappings(acEvent.getUser());

		TfAgentAction tfAcEvent = new TfAgentAction(acEvent);

		Collection<String> orgs = orgMapper.getOrgsByUser(tfAcEvent.getUser());

		sendEventsForOrgs(tfAcEvent, orgs);
	}

	/**
	 * Result is the call after status, parent, data and mapping updates, or null. Status rule
	 * example: a call already Connected that receives a duplicate Ringing stays Connected, while a
	 * call that is InLimbo or has no status becomes Ringing.
	 */
	private TenfoldCall<?> processCallEvent(CallEvent<?> cEvent) {
		CallEvent.PSCallStatus status = cEvent.getStatus();
		TenfoldCall<?> tfCall = null;

		// Switch based on the new status
		if (status != null) {
			// get proper list of participants with number formatting
			Collection<Ccm.Extension> participants = cEvent.getParticipants();
			// Participants are formatted against the event's own extension number before they are
			// used for lookups, call creation and the other-extension search.
			TenfoldCall.formatParticipants(participants, cEvent.getExtension().getNumber());

			if (status.equals(CallEvent.PSCallStatus.Hangup)) {
				// The call is removed from CallManager first; the id mapping is cleared only if a
				// call was actually removed.
				tfCall = handleHangupEvent(cEvent, participants);
				if (tfCall != null)
					callMapper.removeCallFromMapping(cEvent, tfCall);

			} else if (status.equals(CallEvent.PSCallStatus.Ringing)) {
				tfCall = handleRingingEvent(cEvent, participants);

			} else if (status.equals(CallEvent.PSCallStatus.Connected) || status.equals(CallEvent.PSCallStatus.Held)) {
				// Connected and Held share one path; any other status leaves tfCall null and skips
				// all later steps.
				tfCall = handleExistingCallEvent(cEvent, participants);
			}

			if (tfCall != null) {
				// Override the call status with the status in the CallEvent, except when the
				// new status is ringing and the call already has a status other than InLimbo.
				if (cEvent.getStatus() != CallEvent.PSCallStatus.Ringing
						|| tfCall.getStatus() == CallEvent.PSCallStatus.InLimbo
						|| tfCall.getStatus() == null) {
					tfCall.setStatus(status);
				}

				handleParentCallAssociations(cEvent, tfCall);
				mergeCallData(cEvent, tfCall);
				userFieldExtractor.addUserCallData(tfCall);
			} else {
				logger.debug("Ignore marking call status: {}", status);
			}

		} else {
			logger.error("Call Event not processed. Reason: Call Status absent: {}", cEvent);
		}

		// Attribute changes are applied after the status, parent and data merges, so they are not
		// overwritten by them.
		if (tfCall != null && cEvent instanceof CallAttributesChangeEvent)
			tfCall.update((CallAttributesChangeEvent)cEvent);

		if (tfCall != null)
			tfCall.setEventCreatedTs(cEvent.getCreatedTs());

		// Non-hangup calls are (re)mapped so the next event with the same ids is found by
		// checkIdMapping; hangups were unmapped above.
		if (tfCall != null && cEvent.getStatus() != CallEvent.PSCallStatus.Hangup)
			callMapper.addCallToMapping(cEvent, tfCall);

		return tfCall;
	}

	/**
	 * Order matters: an explicit parent from the event wins, otherwise a participant search runs;
	 * the connection-id lookup is tried only if both left no parent, and the Conference-to-Consult
	 * revert runs last on hangups.
	 */
	private void handleParentCallAssociations(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {

		if (cEvent.getParentCall() != null) {
			handleParentCallMetadata(cEvent, tfCall);
		} else {
			tryToAssignParentCall(tfCall);
		}

		// If no parent was found yet, try a lookup by the parent's phone system connection id
		if (StringUtils.isEmpty(tfCall.getParentConnectionId())
				&& StringUtils.isNotEmpty(cEvent.getParentPhoneSystemConnectionId())) {
			tryToAssignParentCallFromConnectionId(cEvent, tfCall);
		}

		// Lastly, outside Genesys, turn a Conference parent back into a Consult on hangup
		if (cEvent.getPhoneSystem() != PhoneSystem.PHONE_SYSTEM.GENESYS
				&& StringUtils.isNotEmpty(tfCall.getParentConnectionId())
				&& cEvent.getStatus() == CallEvent.PSCallStatus.Hangup) {

			TenfoldCall<?> parentCall = CallManager.getInstance().findCallById(tfCall.getParentConnectionId());
			// Only a parent on the same extension and tagged Conference is retagged Consult, and
			// it is republished to its own organizations.
			if (parentCall != null && tfCall.getExtension().getNumber().equals(parentCall.getExtension().getNumber())
					&& parentCall.getCallTag() == CallTag.Conference) {
				parentCall.setCallTag(CallTag.Consult);
				Collection<String> orgs = orgMapper.getOrgsByExtension(Optional.of(parentCall.getExtension()));
				sendEventsForOrgs(parentCall, orgs);
			}
		}
	}

	/**
	 * Entries are matched by key: a match found by findAny gets the event's source and value in
	 * place, and unmatched entries are appended. Example: call {a=1} with event {a=2, b=3} becomes
	 * {a=2, b=3}. When the call has no list, the event's list is assigned as is.
	 */
	private void mergeCallData(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		if (cEvent.getCallDataList() != null && cEvent.getCallDataList().size() > 0) {
			if (tfCall.getCallData() != null) {
				for (CallData callData: cEvent.getCallDataList()) {
					Optional<CallData> optionalCallData = tfCall.getCallData()
							.stream()
							.filter(tfData -> tfData.getKey().equals(callData.getKey()))
							.findAny();
					if (optionalCallData.isPresent()) {
						optionalCallData.get().setSource(callData.getSource());
						optionalCallData.get().setValue(callData.getValue());
					} else {
						tfCall.getCallData().add(callData);
					}
				}
			} else {
				tfCall.setCallData(cEvent.getCallDataList());
			}
		}
	}

	/*
	   Inbound consult calls must not keep a parent connection id
	 */
	private void removeParentFromConsultInboundCall(TenfoldCall tfCall) {
		if (tfCall != null && tfCall.getCallTag() == CallTag.Consult
				&& tfCall.getDirection() == CallEvent.PSCallDirection.Inbound) {
			tfCall.setParentConnectionId(null);
		}
	}

	/**
	 * Copies parent id, call data and tag from a found call only if that call itself has a parent
	 * connection id. For participants [A, B] the lookup is made with [B, A].
	 */
	private void tryToAssignParentCall(TenfoldCall<?> tfCall) {
		logger.info("Searching for parent call for {}", tfCall.printParticipantsInfo());
		ArrayList<Ccm.Extension> participants = new ArrayList<>(tfCall.getParticipants());
		Collections.reverse(participants); // Search with the participants in reverse order
		TenfoldCall<?> callThatCanHaveParent
			= CallManager.getInstance().findCallByExtensions(participants);

		if (callThatCanHaveParent != null
				&& StringUtils.isNotEmpty(callThatCanHaveParent.getParentConnectionId())) {
			logger.info("Copying parent connection id {} and call tag {} from call {} to {}",
					callThatCanHaveParent.getParentConnectionId(),
					callThatCanHaveParent.getCallTag(),
					callThatCanHaveParent.getConnectionId(),
					tfCall.getConnectionId());
			tfCall.setParentConnectionId(callThatCanHaveParent.getParentConnectionId());
			tfCall.setCallData(callThatCanHaveParent.getCallData());
			tfCall.setCallTag(callThatCanHaveParent.getCallTag());
		} else {
			logger.info("Parent call for {} was not found", tfCall.printParticipantsInfo());
		}
	}

	private void handleParentCallMetadata(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		TenfoldCall<?> parentCall = cEvent.getParentCall();
		// Parents with fewer than two participants are ignored. The lookup includes recently
		// removed calls, so a parent that has already hung up can still be linked.
		if (parentCall.getParticipants() != null && parentCall.getParticipants().size() >= 2) {
			Collection<Ccm.Extension> parentCallParticipants
					= TenfoldCall.formatAllParticipants(parentCall.getParticipants());
			TenfoldCall<?> parentCallFromManager
					= CallManager.getInstance()
					.findCallByExtensionsIncludingLastRemovedCalls(parentCallParticipants);
			if (parentCallFromManager != null) {
				tfCall.setParentConnectionId(parentCallFromManager.getConnectionId());
				tfCall.setCallData(parentCallFromManager.getCallData());
				// A BlindTransfer tag is copied only when the child call has no tag yet; other
				// parent tags always replace the child's tag.
				if (parentCallFromManager.getCallTag() != CallTag.BlindTransfer
						|| tfCall.getCallTag() == null) {
					tfCall.setCallTag(parentCallFromManager.getCallTag());
				}
			}
		}
	}

	private void tryToAssignParentCallFromConnectionId(CallEvent<?> cEvent, TenfoldCall<?> tfCall) {
		String parentPhoneSystemConnectionId = cEvent.getParentPhoneSystemConnectionId();
		logger.debug("Searching for parent call using phone system connection id: {}", parentPhoneSystemConnectionId);
		TenfoldCall<?> parentCallFromManager =
				CallManager
						.getInstance()
						.findCallByPsConnectionId(parentPhoneSystemConnectionId);
		if (parentCallFromManager != null) {
			tfCall.setParentConnectionId(parentCallFromManager.getConnectionId());
			tfCall.setCallData(parentCallFromManager.getCallData());
			// Parent id and call data are always copied, but the tag only when the parent has one.
			if (parentCallFromManager.getCallTag() != null) {
				tfCall.setCallTag(parentCallFromManager.getCallTag());
			}
		} else {
			logger.error("Parent call with phone system connection id {} not found",
					parentPhoneSystemConnectionId);
		}
	}

	/**
	 * Lookup order is id mapping, then participants, then phone-system connection id. With
	 * forceNewCallCreation a new call is created and registered even if the id mapping found one.
	 * A found call takes a differing non-null tag from the event, and always takes the event's
	 * call type.
	 */
	private TenfoldCall<?> handleExistingCallEvent(CallEvent<?> cEvent, Collection<Ccm.Extension> callParticipants) {

		TenfoldCall<?> tfCall = callMapper.checkIdMapping(cEvent);

		if (!cEvent.forceNewCallCreation() && tfCall == null) {

			tfCall = CallManager.getInstance().findCallByExtensions(callParticipants);

			if (tfCall == null && StringUtils.isNotEmpty(cEvent.getPhoneSystemConnectionId()))
				tfCall = CallManager.getInstance().findCallByPsConnectionId(cEvent.getPhoneSystemConnectionId());

			if (tfCall != null) {
				if (cEvent.getCallTag() != null && !cEvent.getCallTag().equals(tfCall.getCallTag())) {
					logger.warn("An existing call to associate Connected Event found. Updating new call tag to: {}",
							cEvent.getCallTag());
					tfCall.setCallTag(cEvent.getCallTag());
				}
				tfCall.setType(cEvent.getCallType());
			}
		}

		if (cEvent.forceNewCallCreation() || tfCall == null) {
			logger.warn("Failed to find an existing call to associate Connected Event. Creating new call: {}", cEvent);

			tfCall = new TenfoldCall<>(cEvent, callParticipants);
			CallManager.getInstance().addCall(tfCall);
		}

		return tfCall;
	}

	/**
	 * Unlike Connected or Held, there is no connection-id fallback; a found call is reused and
	 * treated as a duplicate ringing event.
	 */
	private TenfoldCall<?> handleRingingEvent(CallEvent<?> cEvent, Collection<Ccm.Extension> callParticipants) {

		TenfoldCall<?> tfCall = callMapper.checkIdMapping(cEvent);

		if (tfCall == null)
			tfCall = CallManager.getInstance().findCallByExtensions(callParticipants);

		if (tfCall == null) {
			tfCall = new TenfoldCall<>(cEvent, callParticipants);
			CallManager.getInstance().addCall(tfCall);
		} else {
			logger.info("Duplicate Call Ringing Event as an existing call found: {}", cEvent);
		}

		// Applies to found and new calls alike, replacing the parent id with whatever the consult
		// mapping returns.
		if (cEvent.needsParentCall())
			setParentConnectionId(tfCall, cEvent, callParticipants);

		return tfCall;
	}

	private TenfoldCall<?> handleHangupEvent(CallEvent<?> cEvent, Collection<Ccm.Extension> callParticipants) {

		logger.info("Processing Hangup Call Event");

		// The consult-parent entry is cleared before the call itself is removed.
		if (cEvent.needsParentCall())
			removeConsultCallFromMapping(cEvent, callParticipants);

		// Returns the removed call or null; processCallEvent continues with this result.
		return CallManager.getInstance().removeCall(cEvent, callParticipants);
	}

	/**
	 * Returns the last participant whose number differs from the event's extension, or null if
	 * none does. Example: extension 100 with participants [100, 200, 300] gives 300.
	 */
	private String getOtherExtension(CallEvent<?> cEvent, Collection<Ccm.Extension> participants) {
		String otherExtension = null;
		for (Ccm.Extension participantExtension : participants) {
			if (!participantExtension.getNumber().equals(cEvent.getExtension().getNumber())) {
				otherExtension = participantExtension.getNumber();
			}
		}
		return otherExtension;
	}

	private void removeConsultCallFromMapping(CallEvent<?> cEvent, Collection<Ccm.Extension> participants) {
		String otherExtension = getOtherExtension(cEvent, participants);

		// if other Extension was found remove it from the consult parent mapping
		if (otherExtension != null) {
			CallManager.getInstance().removeConsultParent(cEvent.getExtension().getNumber(), otherExtension);
		}
	}

	/**
	 * Sets only the parent connection id; unlike the other parent paths, no call data or tag is
	 * copied.
	 */
	private void setParentConnectionId(TenfoldCall tfCall,
									   CallEvent<?> cEvent,
									   Collection<Ccm.Extension> participants) {
		String otherExtension = getOtherExtension(cEvent, participants);

		// if other Extension was found take the parent from the consult parent mapping
		if (otherExtension != null) {
			String parentPbxCallId = CallManager
					.getInstance()
					.getConsultParent(cEvent.getExtension().getNumber(), otherExtension);

			tfCall.setParentConnectionId(parentPbxCallId);
			logger.info("Setting parent Call but no calldata.");
		}
	}

	/**
	 * The same event object is given each organization id in turn and sent after each assignment.
	 * Example: orgs [o1, o2] give two sends and leave orgId o2. An empty collection sends nothing
	 * and logs nothing.
	 */
	private void sendEventsForOrgs(TfEvent tfEvent, Collection<String> orgs) {
		if (tfEvent == null) {
			logger.error("Failed to send event to cloud for organizations {}. Reason: event is null", orgs);
			return;
		}
		if (orgs == null) {
			logger.error("Failed to send event {} to cloud for organizations. Reason: organization collection is null", tfEvent);
			return;
		}

		for (String org : orgs) {
			tfEvent.setOrgId(org);
			publisherManager.sendEventToTenfoldCloud(tfEvent);
		}
	}
}
