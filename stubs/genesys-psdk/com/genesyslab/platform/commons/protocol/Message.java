// Stand-in for the Genesys Platform SDK (commons.protocol.Message): a protocol message (request or event)
// whose attributes are held by their protocol names, e.g. "ThisDN", "ConnID", "UserData".
package com.genesyslab.platform.commons.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message {
    private final String name;
    private final int id;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Message(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String messageName() {
        return name;
    }

    public int messageId() {
        return id;
    }

    public Object getMessageAttribute(String attributeName) {
        synchronized (attributes) {
            return attributes.get(attributeName);
        }
    }

    /** Sets an attribute; a null value removes it. */
    public void setMessageAttribute(String attributeName, Object value) {
        synchronized (attributes) {
            if (value == null) {
                attributes.remove(attributeName);
            } else {
                attributes.put(attributeName, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected <T> T attribute(String attributeName) {
        return (T) getMessageAttribute(attributeName);
    }

    @Override
    public String toString() {
        synchronized (attributes) {
            return "'" + name + "' (" + id + ") " + attributes;
        }
    }
}
