/*
 * Carries an agent action such as login or logout, its status, an optional reason, the agent's
 * groups and whether the user session should end. Static builders create login and logout success
 * events from an agent id, with or without one extension.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.AgentGroup;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;

public class AgentActionEvent extends PSEvent {
    private final Ccm.User user;
    private final String action;
    private final String status;
    /**
     * Stays empty unless the four-argument constructor is used.
     */
    private String reason = "";
    /**
     * Null until setAgentGroups is called.
     */
    private Collection<AgentGroup> agentGroups;
    /**
     * Read from app.session.terminate each time an event is built, false when the key is absent;
     * setTerminateUserSession overrides it for one event.
     */
    private boolean terminateUserSession = MainVerticle.appConfig.getBoolean("app.session.terminate", false);

    public AgentActionEvent(Ccm.User _user, String _action, String _status) {
        user = _user;
        action = _action;
        status = _status;
    }

    /**
     * Sets user, action and status first, then replaces the default empty reason.
     */
    public AgentActionEvent(Ccm.User _user, String _action, String _status, String _reason) {
        this(_user, _action, _status);
        reason = _reason;
    }

    public Ccm.User getUser() {
        return user;
    }

    public String getAction() {
        return action;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public Collection<AgentGroup> getAgentGroups() {
        return agentGroups;
    }

    public void setAgentGroups(Collection<AgentGroup> agentGroups) {
        this.agentGroups = agentGroups;
    }

    public boolean isTerminateUserSession() {
        return terminateUserSession;
    }

    public void setTerminateUserSession(boolean terminateUserSession) {
        this.terminateUserSession = terminateUserSession;
    }

    @Deprecated
    public static AgentActionEvent buildLoginSuccessEvent(String agentId) {
        // The user carries only the username and no extensions.
        Ccm.User user = Ccm.User.newBuilder().setUsername(agentId).build();
        return new AgentActionEvent(user,"agentlogin","success");
    }

    @Deprecated
    public static AgentActionEvent buildLogoutSuccessEvent(String agentId) {
        Ccm.User user = Ccm.User.newBuilder().setUsername(agentId).build();
        return new AgentActionEvent(user,"agentlogout","success");
    }

    public static AgentActionEvent buildLoginSuccessEvent(String agentId, String extension) {
        // Builds a user with the username and one extension holding the given number, with action
        // "agentlogin" and status "success".
        Ccm.User user = Ccm.User.newBuilder().setUsername(agentId).addExtensions(Ccm.Extension.newBuilder().setNumber(extension).build()).build();
        return new AgentActionEvent(user,"agentlogin","success");
    }

    public static AgentActionEvent buildLogoutSuccessEvent(String agentId, String extension) {
        // Same as the login builder but with action "agentlogout".
        Ccm.User user = Ccm.User.newBuilder().setUsername(agentId).addExtensions(Ccm.Extension.newBuilder().setNumber(extension).build()).build();
        return new AgentActionEvent(user,"agentlogout","success");
    }
}
