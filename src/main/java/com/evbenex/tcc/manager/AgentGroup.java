package com.evbenex.tcc.manager;

import io.vertx.core.json.JsonObject;

import java.io.Serializable;

/**
 * A group of agents in the phone system, sent with the agent login event.
 */
public class AgentGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String groupId;
    private final String groupName;

    /**
     * A group known by its name only: the name is its id too.
     */
    public AgentGroup(String groupName) {
        this.groupId = groupName;
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public JsonObject toJson() {
        JsonObject jo = new JsonObject();
        jo.put("id", groupId);
        jo.put("name", groupName);
        return jo;
    }

    @Override
    public String toString() {
        return groupName;
    }
}
