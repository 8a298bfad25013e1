/*
 * Receives pubsub items that Cisco Finesse publishes over XMPP, parses each payload into a
 * FinesseEvent and routes it by type. Call events are deduplicated, converted into CallEvents,
 * linked to a parent call's participants when they are consults or transfers, recorded in the
 * calls map and passed to the PSEventListener. Agent events that carry a user become PSEvents for
 * the same listener. API error events are logged, and an invalid-device error logs the user out
 * through the adapter. Parent linking reads and rewrites the adapter's static parentParticipants
 * map, keyed by from-address and then to-address.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.xmpp;

import com.google.common.cache.Cache;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseAdapter;
import com.evbenex.tcc.phonesystem.ciscofinesse.CiscoFinesseEventConverter;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.ApiErrorNotification;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseAgentEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseCallEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseEvent;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.FinesseUser;
import com.evbenex.tcc.phonesystem.ciscofinesse.event.xml.Participant;
import com.evbenex.tcc.phonesystem.ciscofinesse.model.CiscoFinesseCall;
import com.evbenex.tcc.tfcloud.Ccm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmppItemEventListener implements ItemEventListener {
    private final static Logger logger = LoggerFactory.getLogger(XmppItemEventListener.class);

    private PSEventListener listener;
    private int previousEventParticipants = 0;
    /**
     * Shared cache of already converted call notifications, keyed by the event name and data
     * joined by a space, with the raw XML as the value.
     */
    private Cache<String, String> notificationsCache;

    private Ccm.User user;
    private CiscoFinesseAdapter cfa;

    private Collection<String> parentCallParticipants = new ArrayList<>();

    /**
     * The constructor replaces this initial map with the caller's callsCache, so writes made here
     * are visible to the caller until setCalls swaps in another map.
     */
    private HashMap<String, CiscoFinesseCall> calls = new HashMap<String, CiscoFinesseCall>();

    private HashMap<String, String> currentCalls = new HashMap<String, String>();

    public XmppItemEventListener(PSEventListener listener, Cache<String, String> notificationsCache,
                                 HashMap<String, CiscoFinesseCall> callsCache, Ccm.User user, CiscoFinesseAdapter cfa) {
        this.listener = listener;
        this.notificationsCache = notificationsCache;
        this.calls = callsCache;
        this.user = user;
        this.cfa = cfa;
    }

    @Override
    public void handlePublishedItems(ItemPublishEvent itemsPublished) {

        List<Item> items = itemsPublished.getItems();
        boolean gotError = false;

        for (Item item : items) {
            String xml;
            try {
                // The cast is unchecked: every published item is expected to be a PayloadItem.
                PayloadItem pi = (PayloadItem) item;
                xml = pi.toXML();

                FinesseEvent fe = FinesseEvent.parseXml(xml);

                // A true result means the payload is a Finesse API error, handled in the else
                // branch.
                if (!fe.isValidErrorEvent()) {
                    logger.debug("Received a new Call Event XML from Finesse: {}", xml);
                    if (fe.getType().equals(FinesseEvent.EventType.CALL)) {
                        // the same dialog update comes on the node of each agent on the call: convert it once
                        if (notificationsCache.asMap().putIfAbsent(fe.getEvent() + " " + fe.getData(), xml) != null) {
                            continue;
                        }
                        FinesseCallEvent fce = FinesseCallEvent.build(fe);

                        // The call converter is built with the adapter on each event, while the
                        // agent branch below builds one without it.
                        CiscoFinesseEventConverter conv = new CiscoFinesseEventConverter(this.cfa);

                        Collection<CallEvent<CiscoFinesseCall>> callEvents = conv.createCallEvents(fce);

                        // consult and transfer calls get linked to the participants of their parent call
                        if (fce.isConsult() || fce.isTransfer())
                            fillParentCallParticipants(callEvents, fce);

                        for (CallEvent<CiscoFinesseCall> ce : callEvents) {
                            // Entries are keyed by the event's extension number, so a later event
                            // for the same extension replaces the stored call handle before the
                            // listener sees the event.
                            calls.put(ce.getExtension().getNumber(), ce.getCallHandle());
                            listener.handleEvent(ce);
                        }
                    } else if (fe.getType().equals(FinesseEvent.EventType.AGENT)) {
                        logger.info("Received a new Agent Event from Finesse.");
                        // Handle agent events
                        FinesseAgentEvent fce = FinesseAgentEvent.build(fe);

                        FinesseUser user = fce.getUser();
                        // handle user
                        if (user != null) {
                            logger.info("Received a User event for user: {}", user);
                            CiscoFinesseEventConverter conv = new CiscoFinesseEventConverter();

                            Collection<PSEvent> agentEvents = conv.createAgentEvents(fce);

                            for (PSEvent ae : agentEvents) {
                                listener.handleEvent(ae);
                            }
                        }

                    } else {
                        logger.info("Skipping Finesse Event. Reason: Type is Other. {}", xml);
                    }
                } else {
                    // Only an invalid-device error triggers action; other API errors are just
                    // logged.
                    ApiErrorNotification apiErrors = ApiErrorNotification.buildApiError(fe);
                    logger.error("Received API error event from Cisco Finesse. Error: {} ", apiErrors);

                    /*
                     * If received Invalid Device error, then this means that the user
                     * is currently logged into an Extension that is not configured for it self.
                     * So we cannot continue like this. For now we just log the user out.
                     */
                    if (apiErrors.isInvalidDevice()) {
                        logger.error("Received Invalid Device error. User logged into extension that is not configured for itself."
                                     + " Logging out!");
                        // The logout goes through the adapter for the user this listener was
                        // created for, not for any user named in the error.
                        this.cfa.logoutInvalidUser(this.user);
                    }
                }

            } catch (IOException e) {
                // An IOException on one item is logged with the whole item list, and the loop
                // carries on with the next item.
                logger.error("Failed to process Cisco Finesse Event. {}", items, e);

            }
        }
    }

    private void fillParentCallParticipants(Collection<CallEvent<CiscoFinesseCall>> callEvents,
                                            FinesseCallEvent fce) {
        // The lookup runs once for each call event, and each run can change the shared
        // parentParticipants entry. For example, a first run may trim three participants to two,
        // and later runs then find two straight away.
        for (CallEvent<CiscoFinesseCall> ce : callEvents) {
            final Collection<String> parentCallParticipants = getParentCallParticipants(ce, fce);
            // getParentCallParticipants returns either null or a two-element ArrayList, so the
            // casts used for logging hold whenever this check passes.
            if (parentCallParticipants != null && parentCallParticipants.size() == 2) {
                logger.debug("fillParentCallParticipants(): parents set to {} and {}", (
                        (ArrayList) parentCallParticipants).get(0), ((ArrayList) parentCallParticipants).get(1));
                ce.linkParentCall(parentCallParticipants);
            } else
                logger.debug("Can't set parentCallParticipants for event id: {}", fce.getId());
        }
    }

    private Collection<String> getParentCallParticipants(CallEvent<CiscoFinesseCall> ce, FinesseCallEvent fce) {
        Collection<String> parentCallParticipants = null;

        String p1 = fce.getFromAddress();
        String p2 = fce.getToAddress();

        // DNIS, the dialed number and key below are only written to the debug log.
        String DNIS = fce.getMediaProperties().getDNIS();
        String DialedNumber = fce.getMediaProperties().getDialedNumber();

        logger.debug("getParentCallParticipants() for p1 is {}, p2 is {}, DNIS is {}, DialedNumber is {} ", p1, p2,
                     DNIS, DialedNumber);
        String key = p1 + "_" + p2;

        // Static map shared across listeners: from-address maps to an insertion-ordered map of
        // to-address to the parent call's participants.
        LinkedHashMap<String, Collection<Participant>> consults = CiscoFinesseAdapter.parentParticipants.get(p1);
        Collection<Participant> participants = null;
        if (consults != null) {
            participants = consults.get(p2);

            // when there is no entry for toAddress, the last consult entry is moved under toAddress
            if (participants == null) {
                // Walking the LinkedHashMap to its end picks the most recently inserted consult.
                // For example, with entries for X and then Y and p2 = Z, Y's list is re-keyed
                // under Z, so the next lookup for this from/to pair finds it directly.
                Iterator<Map.Entry<String, Collection<Participant>>> iterator = consults.entrySet().iterator();
                Map.Entry<String, Collection<Participant>> consultEntry = null;
                while (iterator.hasNext())
                    consultEntry = iterator.next();
                if (consultEntry != null) {
                    consults.remove(consultEntry.getKey());
                    consults.put(p2, consultEntry.getValue());
                    participants = consultEntry.getValue();
                }
            }
        }

        if (participants != null)
            logger.debug(
                "CiscoFinesseAdapter.parentParticipants.get({}) returned parent participants: {} which has the "
                + "size: {}, for event id: {}",
                key, participants.stream().map(Participant::getMediaAddress).collect(Collectors.toList()),
                participants.size(), fce.getId());


        // The stored list is changed in place, so it must be an ArrayList for the cast to work.
        // For example, [A, B, C] becomes [B, C] and stays that way in the shared map.
        if (participants != null && participants.size() == 3) {
            // for transfer we need to remove first participant
            ((ArrayList) participants).remove(0);
            for (Iterator<Participant> iterator = participants.iterator(); iterator.hasNext(); ) {
                Participant ppt = iterator.next();
                logger.debug("Parent participants after removal: {} ", ppt.getMediaAddress());

            }
        }

        // For example, the two participants [B, C] become their two media addresses, which
        // fillParentCallParticipants then passes to linkParentCall.
        if (participants != null && participants.size() == 2) {
            parentCallParticipants = new ArrayList<>();

            for (Iterator<Participant> it2 = participants.iterator(); it2.hasNext(); ) {
                Participant ppt = it2.next();
                parentCallParticipants.add(ppt.getMediaAddress());

            }
        } else {
            // we were not able to figure out who is parent and who is consult call, doing nothing
            logger.debug("Not enough participants in state {} to check for parentParticipants.", ce.getStatus());
        }
        // Returns null when there is no entry for the from-address or the list does not end up
        // with exactly two participants.
        return parentCallParticipants;
    }

    public CiscoFinesseCall getCall(String userExtension, String id) {
        logger.debug(userExtension + " getCall  userExtension {} id {}", userExtension, id);
        // Looks the call up under the composite key extension, colon, id; for example, extension
        // 1001 and id abc give the key "1001:abc". A missing key returns null.
        return this.calls.get(userExtension + ":" + id);
    }

    public void putCall(String userExtension, String id, CiscoFinesseCall call) {
        // Stores the call under the same composite key that getCall reads.
        this.calls.put(userExtension + ":" + id, call);
    }

    public void setCalls(HashMap<String, CiscoFinesseCall> calls) {
        // Only the reference is replaced: the map is not copied, and later puts and gets go to the
        // caller's map.
        this.calls = calls;
    }

}
