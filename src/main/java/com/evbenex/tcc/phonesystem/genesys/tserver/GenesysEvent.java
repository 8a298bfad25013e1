package com.evbenex.tcc.phonesystem.genesys.tserver;

import com.genesyslab.platform.commons.protocol.Message;

/**
 * A message from the T-Server with its type, and its attributes read by their T-Lib names.
 */
public class GenesysEvent {

    public enum Type {
        EventRinging,
        EventDialing,
        EventEstablished,
        EventReleased,
        EventHeld,
        EventRetrieved,
        EventAbandoned,
        EventDestinationBusy,
        EventPartyChanged,
        EventPartyAdded,
        EventPartyDeleted,
        EventAttachedDataChanged,
        EventUserEvent,
        EventAgentLogin,
        EventAgentLogout,
        EventAgentReady,
        EventAgentNotReady,
        EventDNDOn,
        EventLinkConnected,
        EventRegistered,
        EventAddressInfo,
        EventError,
        Unknown
    }

    private final Message message;
    private final Type type;

    public GenesysEvent(Message message) {
        this.message = message;
        this.type = typeOf(message.messageName());
    }

    private static Type typeOf(String messageName) {
        for (Type candidate : Type.values()) {
            if (candidate.name().equals(messageName)) {
                return candidate;
            }
        }
        return Type.Unknown;
    }

    public Type getType() {
        return type;
    }

    public Message getMessage() {
        return message;
    }

    /** The attribute's value; null when the message does not have it. */
    public Object getAttrValue(String attributeName) {
        return message.getMessageAttribute(attributeName);
    }

    /** The attribute's value, or the default value when the message does not have it. */
    public Object getAttrValue(String attributeName, Object defaultValue) {
        Object value = message.getMessageAttribute(attributeName);
        return value == null ? defaultValue : value;
    }

    @Override
    public String toString() {
        return type + ": " + message;
    }
}
