/*
 * Handles the CSTA call control events of one monitored station. Each handler finds or creates the
 * AvayaCall that the AvayaStation files under its call ID, and updates the call's parties and
 * state. It then passes a Tenfold call event, built by this listener's controller, to the call
 * through raise. The station's call map is the shared state. Calls are removed when this station
 * or the last other party leaves them. On a transfer or conference, the call is refiled under the
 * call ID of the station's new connection.
 */
package com.evbenex.tcc.phonesystem.avaya;

import ch.ecma.csta.binding.CallClearedEvent;
import ch.ecma.csta.binding.ConferencedEvent;
import ch.ecma.csta.binding.ConnectionClearedEvent;
import ch.ecma.csta.binding.ConnectionID;
import ch.ecma.csta.binding.ConnectionList;
import ch.ecma.csta.binding.ConnectionListItem;
import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.DeviceID;
import ch.ecma.csta.binding.EstablishedEvent;
import ch.ecma.csta.binding.ExtendedDeviceID;
import ch.ecma.csta.binding.HeldEvent;
import ch.ecma.csta.binding.LocalDeviceID;
import ch.ecma.csta.binding.NetworkReachedEvent;
import ch.ecma.csta.binding.OriginatedEvent;
import ch.ecma.csta.binding.RetrievedEvent;
import ch.ecma.csta.binding.ServiceInitiatedEvent;
import ch.ecma.csta.binding.TransferedEvent;
import ch.ecma.csta.binding.types.EventCause;
import ch.ecma.csta.callcontrol.CallControlListener;

import com.evbenex.tcc.manager.CallTag;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaStation;
import com.evbenex.tcc.phonesystem.avaya.station.AvayaTenfoldEventController;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Arrays;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the call control events of one monitored station: keeps the station's calls up to date and raises the
 * Tenfold call events (ringing, connected, held, hangup, transfer, conference) for them.
 */
public class AvayaCallControlListener implements CallControlListener {
    private static final Logger logger = LoggerFactory.getLogger(AvayaCallControlListener.class);

    private final AvayaStation station;
    private final AvayaAdapter adapter;
    private final String extension;
    /**
     * One controller per listener, built for this station's extension. It turns calls and CSTA
     * events into Tenfold call events; raise skips any null it returns.
     */
    private final AvayaTenfoldEventController controller;

    public AvayaCallControlListener(AvayaStation station, AvayaAdapter adapter, Ccm.Extension extension) {
        this.station = station;
        this.adapter = adapter;
        // Only the extension number is kept, and every device comparison below is made against it.
        this.extension = extension.getNumber();
        this.controller = new AvayaTenfoldEventController(extension);
    }

    @Override
    public void serviceInitiated(ServiceInitiatedEvent event) {
        // Only records a call not yet known; no Tenfold event is raised until the call is
        // originated, delivered or answered.
        String callId = event.getInitiatedConnection().getCallID();
        if (station.getCall(callId) == null) {
            station.addCall(AvayaCall.createFromEvent(event, extension));
        }
    }

    @Override
    public void originated(OriginatedEvent event) {
        String callId = event.getOriginatedConnection().getCallID();
        AvayaCall call = station.getCall(callId);
        // The call may already exist from serviceInitiated; if so, it is updated rather than
        // replaced.
        if (call == null) {
            call = AvayaCall.createFromEvent(event, extension);
            station.addCall(call);
        } else {
            call.updateFromOriginatedEvent(event, extension);
        }
        // If the station has a consult call pending for the dialled extension, the parent call it
        // returns is linked to this call. established later uses that link to tag this call as
        // Consult.
        AvayaCall parentCall = station.takeConsultCall(extensionOf(event.getCalledDevice()));
        if (parentCall != null) {
            call.setParentCallToBeRemovedAfterHandover(parentCall);
        }
        raise(call, controller.createCallEvent(call, event));
    }

    @Override
    public void delivered(DeliveredEvent event) {
        String callId = event.getConnection().getCallID();
        String alerting = extensionOf(event.getAlertingDevice());
        AvayaCall call = station.getCall(callId);
        if (call != null) {
            // a call of this station rings elsewhere, or could not be put through
            call.setDeliveredEvent(event);
            // An unobtainable destination or reorder tone marks the call as failed, and the
            // alerting party is then not added.
            if (event.getCause() == EventCause.DESTNOTOBTAINABLE || event.getCause() == EventCause.REORDERTONE) {
                call.setFailedCall();
            } else if (alerting != null && !call.getActiveParties().contains(alerting)) {
                call.addToActiveParties(alerting);
            }
            return;
        }
        // For a call not yet known, only ringing at this station matters; a call ringing at
        // another device is ignored.
        if (!extension.equals(alerting)) {
            return;
        }
        // the party called here is this station; a VDN or split dialled to reach it is kept as the call's VDN
        call = AvayaCall.createFromEvent(event, extension, extensionOf(event.getCallingDevice()), alerting);
        station.addCall(call);
        // Marked as ringing so that established can clear the marker when this same call is
        // answered.
        station.setCurrentRinging(call);
        CallEvent<AvayaCall> callEvent = controller.createCallEvent(call, event);
        raise(call, callEvent);
        // IVR data is requested asynchronously once the ringing event has been raised.
        adapter.callIvrDataAsync(callEvent);
    }

    @Override
    public void networkReached(NetworkReachedEvent event) {
        String callId = event.getOutboundConnection().getCallID();
        // Creates and raises only for an outbound call not already known; a known call raises
        // nothing here.
        if (station.getCall(callId) == null) {
            AvayaCall call = AvayaCall.createFromEvent(event, extension);
            station.addCall(call);
            raise(call, controller.createCallEvent(call, event));
        }
    }

    @Override
    public void established(EstablishedEvent event) {
        String callId = event.getEstablishedConnection().getCallID();
        AvayaCall call = station.getCall(callId);
        // A call first seen when it is answered is built from this event and given this station's
        // extension as its agent extension.
        if (call == null) {
            call = AvayaCall.createFromEvent(event);
            call.setAgent_extension(extension);
            station.addCall(call);
        } else {
            call.setEstablishedEvent(event);
            call.setCallConnected(true);
        }
        station.setEstablishedCall(callId, event);
        String answering = extensionOf(event.getAnsweringDevice());
        // The answering party is added only once, so a repeated established event does not
        // duplicate it.
        if (answering != null && !call.getActiveParties().contains(answering)) {
            call.addToActiveParties(answering);
        }
        // Compares object identity: the ringing marker is cleared only when this very call object
        // was the ringing one.
        if (call == station.getCurrentRinging()) {
            station.setCurrentRinging(null);
        }
        raise(call, call.getParentCallToBeRemovedAfterHandover() != null
                ? controller.createCallEvent(call, event, CallTag.Consult) : controller.createCallEvent(call, event));
    }

    @Override
    public void held(HeldEvent event) {
        AvayaCall call = station.getCall(event.getHeldConnection().getCallID());
        // Only a hold made by this station raises an event; a hold by another party is ignored.
        if (call != null && extension.equals(extensionOf(event.getHoldingDevice()))) {
            raise(call, controller.createCallEvent(call, event));
        }
    }

    @Override
    public void retrieved(RetrievedEvent event) {
        AvayaCall call = station.getCall(event.getRetrievedConnection().getCallID());
        // Only a retrieve made by this station raises an event, mirroring held.
        if (call != null && extension.equals(extensionOf(event.getRetrievingDevice()))) {
            raise(call, controller.createCallEvent(call, event));
        }
    }

    @Override
    public void connectionCleared(ConnectionClearedEvent event) {
        String callId = event.getDroppedConnection().getCallID();
        AvayaCall call = station.getCall(callId);
        if (call == null) {
            return;
        }
        // dropped is null when the connection has no device ID; then only the all-parties test can
        // end the call.
        String dropped = extensionOf(event.getDroppedConnection());
        // Example: station 201 with parties [201, 5551234] when 5551234 drops. Every party is
        // either 201 or the dropped one, so the call ends here. An empty party list also passes
        // allMatch.
        if (extension.equals(dropped) || call.getActiveParties().stream()
                .allMatch(party -> party.equals(extension) || party.equals(dropped))) {
            // this station left the call, or the last other party did: the call is over here
            station.removeCall(callId);
            raise(call, controller.createCallEvent(call, event));
        } else if (!call.getConferenced()) { // a conference keeps its parties up to its hangup, as reported
            call.removeActiveParty(dropped);
        }
    }

    @Override
    public void callCleared(CallClearedEvent event) {
        // Raises only when removeCall returns a call, so a call already ended by connectionCleared
        // is not reported a second time.
        AvayaCall call = station.removeCall(event.getClearedCall().getCallID());
        if (call != null) {
            raise(call, controller.createCallEvent(call, event));
        }
    }

    @Override
    public void transferred(TransferedEvent event) {
        // Either old call may be absent; callIdOf then gives null.
        String primaryId = callIdOf(event.getPrimaryOldCall());
        String secondaryId = callIdOf(event.getSecondaryOldCall());
        // As the transferring device, the station leaves both old calls. Each old call it still
        // holds is removed and raises its own event; a null id is skipped before removeCall.
        if (extension.equals(extensionOf(event.getTransferringDevice()))) {
            // this station handed its call(s) over and is out of them
            for (String callId : Arrays.asList(primaryId, secondaryId)) {
                AvayaCall call = callId == null ? null : station.removeCall(callId);
                if (call != null) {
                    raise(call, controller.createCallEvent(call, event));
                }
            }
            return;
        }
        // Otherwise this station is a remaining party, and its call is looked up under the primary
        // old ID first, then the secondary one.
        String oldId = station.getCall(primaryId) != null ? primaryId : secondaryId;
        AvayaCall call = station.getCall(oldId);
        if (call == null) {
            return;
        }
        // The old leg's hangup event is built before moveToNewCallId refiles the call.
        CallEvent<AvayaCall> oldLeg = controller.createCallHangupEvent(call);
        ConnectionID ownConnection = moveToNewCallId(call, oldId, event.getTransferredConnections());
        // Example: the station held call 12, and its connection in the list carries call 15. The
        // call is refiled under 15 and the old leg's hangup is raised. If the ID stays 12, or no
        // connection of this station is listed, no hangup is raised.
        if (ownConnection != null && !oldId.equals(ownConnection.getCallID())) {
            raise(call, oldLeg); // this station's consultation call was joined into the transferred call
        }
        // createTransferEvents can give several events, and each is raised in order on the moved
        // call.
        for (CallEvent<AvayaCall> callEvent : controller.createTransferEvents(call, event)) {
            raise(call, callEvent);
        }
    }

    @Override
    public void conferenced(ConferencedEvent event) {
        String primaryId = callIdOf(event.getPrimaryOldCall());
        String secondaryId = callIdOf(event.getSecondaryOldCall());
        String conferencing = extensionOf(event.getConferencingDevice());
        if (extension.equals(conferencing)) {
            // the consultation call is merged into the held call
            AvayaCall consultCall = station.removeCall(secondaryId);
            if (consultCall != null) {
                raise(consultCall, controller.createCallHangupEvent(consultCall));
            }
            // The held primary call joins the conference, is refiled under the station's
            // conference connection, and is raised as conferenced.
            AvayaCall call = station.getCall(primaryId);
            if (call != null) {
                joinConference(call, primaryId, event.getConferenceConnections());
                raise(call, controller.createCallEvent(call, event));
            }
            return;
        }
        // For another party, added means the station knew only the secondary call, not the primary
        // one, and its call is then taken from the secondary ID.
        boolean added = station.getCall(primaryId) == null;
        String oldId = added ? secondaryId : primaryId;
        AvayaCall call = station.getCall(oldId);
        if (call == null) {
            return;
        }
        joinConference(call, oldId, event.getConferenceConnections());
        if (added) {
            // The customer is the first active party that is neither this station nor the
            // conferencing device, or null when there is none.
            String customer = call.getActiveParties().stream()
                    .filter(party -> !party.equals(extension) && !party.equals(conferencing)).findFirst().orElse(null);
            raise(call, controller.createCallEvent(call, event, conferencing, customer));
        } else {
            raise(call, controller.createCallEvent(call, event));
        }
    }

    private void joinConference(AvayaCall call, String oldId, ConnectionList connections) {
        // The hangup is raised before the call is refiled, so it belongs to the leg that is being
        // merged.
        raise(call, controller.createCallHangupEvent(call)); // the merged leg ends, as on a transfer
        ConnectionID ownConnection = moveToNewCallId(call, oldId, connections);
        call.setIfInConference(true);
        call.setConferenced();
        // ownConnection is null when this station is not listed among the connections.
        call.setConnConference(ownConnection);
        call.setConnections(connections);
        // Every listed endpoint becomes an active party once; parties already present are skipped.
        for (ConnectionListItem item : connections.getConnectionListItem()) {
            String party = item.getEndpoint().getDeviceID().getExtension();
            if (!call.getActiveParties().contains(party)) {
                call.addToActiveParties(party);
            }
        }
    }

    /** Files the call under the call ID of this station's connection in the list; returns that connection. */
    private ConnectionID moveToNewCallId(AvayaCall call, String oldId, ConnectionList connections) {
        for (ConnectionListItem item : connections.getConnectionListItem()) {
            if (extension.equals(item.getEndpoint().getDeviceID().getExtension())) {
                ConnectionID ownConnection = item.getNewConnection();
                // changeCallId runs only when the ID really changes; Objects.equals also copes
                // with a null oldId.
                if (!Objects.equals(oldId, ownConnection.getCallID())) {
                    station.changeCallId(call, oldId, ownConnection.getCallID());
                }
                return ownConnection;
            }
        }
        // Callers get null here: transferred then raises no old-leg hangup, and joinConference
        // stores a null conference connection.
        logger.warn("Station {} not among the connections of call {}", extension, oldId);
        return null;
    }

    private void raise(AvayaCall call, CallEvent<AvayaCall> event) {
        // The controller may return null for events it does not report, and those are dropped
        // here.
        if (event != null) {
            call.raiseEvent(station, event);
        }
    }

    private static String callIdOf(ConnectionID connection) {
        return connection == null ? null : connection.getCallID();
    }

    private static String extensionOf(ExtendedDeviceID device) {
        // Returns null when the device or its identifier is missing, so callers compare through
        // extension.equals instead of calling methods on the result.
        return device == null || device.getDeviceIdentifier() == null ? null
                : device.getDeviceIdentifier().getExtension();
    }

    private static String extensionOf(ConnectionID connection) {
        LocalDeviceID local = connection.getDeviceID();
        if (local == null) {
            return null;
        }
        // Prefers the device content, read as an extension through a temporary DeviceID, and falls
        // back to the static ID. Returns null when neither is present.
        if (local.getContent() != null) {
            DeviceID device = new DeviceID();
            device.setContent(local.getContent());
            return device.getExtension();
        }
        return local.getStaticID() == null ? null : local.getStaticID().getExtension();
    }
}
