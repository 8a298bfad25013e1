package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.config.capability.CapabilityEvent;

import io.vertx.core.json.JsonObject;

/**
 * The capabilities of the phone system (call controls, agent features).
 * {
 *   "version": "1.0.0",
 *   "type": "capabilities",
 *   "data": { ... capabilities of the phone system ... }
 * }
 */
public class TfCapabilityEvent extends TfEvent {
    private final JsonObject capabilities;

    public TfCapabilityEvent(CapabilityEvent event) {
        super("capabilities", event.getCreatedTs());
        this.capabilities = event.getCapabilities();
    }

    @Override
    public JsonObject toJson() {
        JsonObject jo = new JsonObject();
        jo.put("version", TfEvent.VERSION);
        jo.put("type", this.type);
        jo.put("data", capabilities);
        return jo;
    }
}
