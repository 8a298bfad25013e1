/*
 * Turns an AgentStatusEvent into an "agentstatus" event for the cloud. The constructor copies the
 * user, extension, status and reason from the event, and toJson builds the data object shown above
 * inside the version and type envelope; toString gives a short form for logs.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.psevents.AgentStatusEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import org.apache.commons.lang3.StringUtils;

/**
 * {
 *   "data": {
 *      "agentid": "1021",
 *      "status": "Busy",
 *      "reason": "Lunch",
 *      "extension": "1234",
 *      "email": "..."
 *   },
 *   "type": "agentstatus",
 *   "version": "1.0.0"
 * }
 */
public class TfAgentStatus extends TfEvent {
    private final Ccm.User user;
    private final Ccm.Extension extension;
    private final String status;
    private final String reason;

    public TfAgentStatus(AgentStatusEvent event) {
        super("agentstatus", event.getCreatedTs());
        this.user = event.getUser();
        this.extension = event.getExtension();
        this.status = event.getStatus();
        this.reason = event.getReason();
    }

    public Ccm.User getUser() {
        return user;
    }

    @Override
    public JsonObject toJson() {
        JsonObject dataJson = new JsonObject();
        // The agent is named by username, or by the user's ID when the username is null or empty.
        dataJson.put("agentid", StringUtils.isEmpty(user.getUsername()) ? user.getId() : user.getUsername());
        if (StringUtils.isNotEmpty(user.getEmail())) {
            dataJson.put("email", user.getEmail());
        }
        // The event's own extension wins; otherwise the user's first extension is used, and with
        // neither the key is left out.
        if (extension != null) {
            dataJson.put("extension", extension.getNumber());
        } else if (user.getExtensionsCount() != 0) {
            dataJson.put("extension", user.getExtensions(0).getNumber());
        }
        dataJson.put("status", status);
        if (StringUtils.isNotEmpty(reason)) {
            dataJson.put("reason", reason);
        }
        JsonObject jo = new JsonObject();
        jo.put("version", TfEvent.VERSION);
        jo.put("type", this.type);
        jo.put("data", dataJson);
        return jo;
    }

    @Override
    public String toString() {
        return type + "::" + user.getUsername() + "::" + status;
    }
}
