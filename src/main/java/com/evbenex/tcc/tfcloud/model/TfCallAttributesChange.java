/*
 * Sends the call data fields of a CallDataFieldsReportedEvent to the cloud as a
 * "callattributeschange" event: the constructor keeps the event's collection, and toJson lists
 * each field's key under data.attributes in the collection's order.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.CallData;
import com.evbenex.tcc.manager.psevents.CallDataFieldsReportedEvent;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

/**
 * The call data fields (attributes) calls can carry.
 * {
 *   "version": "1.0.0",
 *   "type": "callattributeschange",
 *   "data": { "attributes": ["key1", "key2"] }
 * }
 */
public class TfCallAttributesChange extends TfEvent {
    private final Collection<CallData> callDataFields;

    public TfCallAttributesChange(CallDataFieldsReportedEvent event) {
        super("callattributeschange", event.getCreatedTs());
        this.callDataFields = event.getCallDataFields();
    }

    @Override
    public JsonObject toJson() {
        JsonArray attributes = new JsonArray();
        // Only the keys go out, so any other content of a CallData is dropped, and duplicate keys
        // are kept as they come.
        for (CallData callData : callDataFields) {
            attributes.add(callData.getKey());
        }
        JsonObject jo = new JsonObject();
        jo.put("version", TfEvent.VERSION);
        jo.put("type", this.type);
        jo.put("data", new JsonObject().put("attributes", attributes));
        return jo;
    }
}
