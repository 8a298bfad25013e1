package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * A Finesse notification, as published on the user's XMPP pubsub nodes: the Update element with the event
 * (POST, PUT, DELETE), the requestId of the REST request that caused it, its source and the data (a User, a
 * Dialog, the Dialogs or the apiErrors), the data kept as the nested maps Jackson reads from the XML.
 */
public class FinesseEvent {

    public enum Method {
        UNKNOWN,
        POST,
        PUT,
        DELETE
    }

    public enum EventType {
        CALL,
        AGENT,
        OTHER
    }

    private static final String UPDATE_END = "</Update>";

    private Method event = Method.UNKNOWN;
    private String requestId = "";
    private String source = "";
    private Map<String, Object> data = new HashMap<>();

    /**
     * Reads the Update of a pubsub item. Finesse sends it XML-encoded inside the notification element, so an
     * item without a plain Update element is decoded first.
     */
    public static FinesseEvent parseXml(final String xml) throws IOException {
        String update = xml.contains("<Update") ? xml : StringEscapeUtils.unescapeXml(xml);
        int start = update.indexOf("<Update");
        int end = update.lastIndexOf(UPDATE_END);
        if (start < 0 || end < start) {
            throw new IOException("No Finesse Update found in: " + xml);
        }
        update = update.substring(start, end + UPDATE_END.length());

        final XmlMapper xmlMapper = new XmlMapper();
        final Map<String, Object> fields = xmlMapper.readValue(update, Map.class);

        final FinesseEvent fe = new FinesseEvent();
        final String method = String.valueOf(fields.getOrDefault("event", "")).trim().toUpperCase();
        try {
            fe.event = Method.valueOf(method);
        } catch (IllegalArgumentException e) {
            fe.event = Method.UNKNOWN;
        }
        fe.requestId = String.valueOf(fields.getOrDefault("requestId", ""));
        fe.source = String.valueOf(fields.getOrDefault("source", ""));
        if (fields.get("data") instanceof Map) {
            fe.data = (Map<String, Object>) fields.get("data");
        }
        return fe;
    }

    /** The Dialog of a call notification (data/dialog, or the first Dialog of data/dialogs), its participants as a list. */
    protected static Map<String, Object> getDialogMap(FinesseEvent bn) {
        Object dialog = bn.findData("dialog");
        if (dialog == null && bn.findData("dialogs") instanceof Map) {
            List<Map<String, Object>> dialogs = asList(((Map<String, Object>) bn.findData("dialogs")).get("Dialog"));
            dialog = dialogs.isEmpty() ? null : dialogs.get(0);
        }
        if (!(dialog instanceof Map)) {
            return null;
        }
        Map<String, Object> dialogMap = new HashMap<>((Map<String, Object>) dialog);
        Object participants = dialogMap.get("participants");
        if (participants instanceof Map) {
            dialogMap.put("participants", asList(((Map<String, Object>) participants).get("Participant")));
        }
        return dialogMap;
    }

    /** The User of an agent notification, or null. */
    protected static Map<String, Object> getUserMap(FinesseEvent bn) {
        Object user = bn.findData("user");
        return user instanceof Map ? (Map<String, Object>) user : null;
    }

    /** A repeated XML element as Jackson reads it: a list when repeated, a map when single, "" when empty. */
    static List<Map<String, Object>> asList(Object elements) {
        if (elements instanceof List) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Object element : (List<?>) elements) {
                if (element instanceof Map) {
                    list.add((Map<String, Object>) element);
                }
            }
            return list;
        }
        if (elements instanceof Map) {
            return Collections.singletonList((Map<String, Object>) elements);
        }
        return Collections.emptyList();
    }

    private Object findData(String name) {
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public EventType getType() {
        if (getDialogMap(this) != null) {
            return EventType.CALL;
        }
        if (getUserMap(this) != null) {
            return EventType.AGENT;
        }
        return EventType.OTHER;
    }

    public boolean isValidErrorEvent() {
        return data.get("apiErrors") instanceof Map;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public Method getEvent() {
        return event;
    }

    public void setEvent(Method event) {
        this.event = event;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "FinesseEvent{event=" + event + ", requestId='" + requestId + "', source='" + source + "'}";
    }
}
