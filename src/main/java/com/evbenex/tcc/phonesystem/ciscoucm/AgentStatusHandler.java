/*
 * Pulls the subscription id out of a posted presence notification with a regular expression and
 * asks the PresenceClient for that subscription's presence. It maps each contact's basic status
 * through CiscoAgentStatusMapper and hands one AgentStatusEvent per contact to the
 * PSEventListener. A body without an id is logged and dropped, and a null presence or contact list
 * produces no events.
 */
package com.evbenex.tcc.phonesystem.ciscoucm;

import cisco.cup.presence.soap.BasicPresenceList;
import cisco.cup.presence.soap.ContactStatusType;
import cisco.cup.presence.soap.PresenceResponse;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.phonesystem.PSEventListener;
import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the presence notifications the Cisco Presence server posts to the registered endpoint. A notification
 * names the subscription whose presence changed; the handler fetches that presence and sends an agent status
 * event per contact (the user name is the contact URI without its domain).
 */
public class AgentStatusHandler implements RequestEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(AgentStatusHandler.class);

    /**
     * Accepts the element with or without a namespace prefix, in any case, with whitespace around
     * the digits. For example "<ns1:subscriptionId> 42 </ns1:subscriptionId>" captures "42".
     */
    private static final Pattern SUBSCRIPTION_ID =
        Pattern.compile("<(?:[\\w.-]+:)?subscriptionId>\\s*(\\d+)\\s*<", Pattern.CASE_INSENSITIVE);

    private final PresenceClient presenceClient;
    private final PSEventListener psEventListener;

    public AgentStatusHandler(PresenceClient presenceClient, PSEventListener psEventListener) {
        this.presenceClient = presenceClient;
        this.psEventListener = psEventListener;
    }

    @Override
    public void handle(Request request) {
        String body = request.getBody();
        // defaultString turns a null body into "", so find simply fails and the notification is
        // ignored instead of throwing.
        Matcher matcher = SUBSCRIPTION_ID.matcher(StringUtils.defaultString(body));
        if (!matcher.find()) {
            logger.warn("Ignoring presence notification without subscription id: {}", body);
            return;
        }
        // Only digits are captured, but a value beyond the int range throws NumberFormatException
        // out of handle.
        Integer subscriptionId = Integer.valueOf(matcher.group(1));
        PresenceResponse presence = presenceClient.getSubscribedPresence(subscriptionId);
        // Each map step stops at null, so a null response, presence list or contact list all end
        // in an empty list.
        List<ContactStatusType> contacts = Optional.ofNullable(presence)
            .map(PresenceResponse::getBasicPresenceList)
            .map(BasicPresenceList::getContact)
            .orElse(Collections.emptyList());
        for (ContactStatusType contact : contacts) {
            Ccm.UserStatus status = CiscoAgentStatusMapper.fromCisco(contact.getPresenceStatus());
            // Keeps the part before the first "@": "agent1@domain" gives "agent1", and a URI
            // without "@" is used whole.
            String username = StringUtils.substringBefore(contact.getContactURI(), "@");
            logger.info("Presence of {} (subscription {}) is {}", username, subscriptionId, status.getStatus());
            // Status and reason code both carry the presence value, because fromCisco sets both
            // from it.
            psEventListener.handleEvent(new AgentStatusEvent(username, status.getStatus(), status.getReasonCode()));
        }
    }
}
