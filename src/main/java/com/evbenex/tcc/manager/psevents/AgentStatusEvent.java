/*
 * Carries one agent status change. It holds the user, the extension the change applies to (which
 * may be null), a status that can be replaced, and an optional reason.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

/**
 * The status of an agent changed in the phone system.
 */
public class AgentStatusEvent extends PSEvent {
    private final Ccm.User user;
    private final Ccm.Extension extension;
    private String status;
    private String reason;

    public AgentStatusEvent(Ccm.User user, String status, Ccm.Extension extension) {
        this.user = user;
        this.status = status;
        this.extension = extension;
    }

    /**
     * The extension is the first extension of the user, if it has one.
     */
    public AgentStatusEvent(Ccm.User user, String status) {
        // The first extension is read only when the user has at least one; otherwise the extension
        // is null.
        this(user, status, user.getExtensionsCount() > 0 ? user.getExtensions(0) : null);
    }

    /**
     * An agent known by its id only.
     */
    public AgentStatusEvent(String agentId, String status, String reason) {
        // Builds a minimal user whose id and username are both the agent id, so that getUser and
        // toString still work for an agent known only by id.
        this(Ccm.User.newBuilder().setId(agentId).setUsername(agentId).build(), status, (Ccm.Extension) null);
        this.reason = reason;
    }

    public Ccm.User getUser() {
        return user;
    }

    public Ccm.Extension getExtension() {
        return extension;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // A null extension prints as an empty field. For example, a user bob with no extension,
        // status Away and no reason prints bob::::Away::null.
        return user.getUsername() + "::" + (extension == null ? "" : extension.getNumber()) + "::" + status + "::"
                + reason;
    }
}
