/*
 * Turns an agent action event into the JSON message sent to the cloud, copying the user, status,
 * reason, groups and session flag at construction and building the body in toJson. The message
 * type is the event's action. Optional keys such as email, extension, reason and groups are added
 * only when they have values, and terminateUserSession is added only on a successful logout.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.manager.psevents.AgentActionEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * {
 *   "data": {
 *      "agentid": "1021",
 *      "status": "descriptive status of the action",
 *      "reason": "why the action failed",
 *      "agentgroups": [{"id":"grp1","name":"My Group 1"}, {"id":"grp2","name":"My Group 2"}]
 *      "extension": "1234",
 *      "autoLogin": true,
 *      "email": "..."
 *   },
 *   "type": "agentlogin",
 *   "version": "1.0.0"
 * }
 */

public class TfAgentAction extends TfEvent {

    /**
     * Read once when the class loads, so a later change to the config value is not seen by this
     * class.
     */
    private static final boolean autoLogin = MainVerticle.appConfig.getBoolean("app.session.autologin", false);
    private final Ccm.User user;
    private final String status;
    private final String reason;
    private final Collection<AgentGroup> agentGroups;
    private final boolean terminateUserSession;

    public TfAgentAction(AgentActionEvent event) {
        super(event.getAction(), event.getCreatedTs());
        this.user = event.getUser();
        this.status = event.getStatus();
        this.reason = event.getReason();
        this.agentGroups = event.getAgentGroups();
        this.terminateUserSession = event.isTerminateUserSession();
    }

    /**
     * An id that is null or empty falls back to the username.
     */
    public String getUserIdOrName() {
        if (StringUtils.isEmpty(user.getId())) {
            return user.getUsername();
        }
        return user.getId();
    }

    public Ccm.User getUser() {
        return user;
    }

    @Override
    public JsonObject toJson() {
        JsonObject dataJson = new JsonObject();
        dataJson.put("agentid", user.getUsername());
        if(StringUtils.isNotEmpty(user.getEmail())) {
            dataJson.put("email", user.getEmail());
        }
        // Only the first extension is sent, and a user with none gets no extension key.
        if(user.getExtensionsCount() != 0) {
            dataJson.put("extension", user.getExtensions(0).getNumber());
        }

        dataJson.put("status", status);
        if (!StringUtils.isEmpty(reason)) {
            dataJson.put("reason", reason);
        }
        if (agentGroups != null && agentGroups.size() > 0) {
            JsonArray agentGroupsJson = new JsonArray();
            for (AgentGroup agentGroup: agentGroups) {
                agentGroupsJson.add(agentGroup.toJson());
            }
            dataJson.put("agentgroups", agentGroupsJson);
        }
        dataJson.put("autoLogin", autoLogin);
        // The flag is sent only for a successful logout, that is type "agentlogout" with status
        // "success"; a failed logout or any login omits it.
        if (type.equals("agentlogout") && status.equals("success")) {
            dataJson.put("terminateUserSession", terminateUserSession);
        }
        JsonObject jo = new JsonObject();
        jo.put("version", TfEvent.VERSION);
        jo.put("type", this.type);
        jo.put("data", dataJson);
        return jo;
    }
}
