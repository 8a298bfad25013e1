package com.evbenex.tcc.phonesystem.cache;

/**
 * Tells the {@link PSCache} the current status of an agent. Without an extension, the cache uses the extension it
 * knows the agent by.
 */
public class AgentStatusCacheEvent {

    private final String username;
    private final String extension;
    private final String status;
    private final String reason;

    public AgentStatusCacheEvent(String username, String status, String reason) {
        this(username, null, status, reason);
    }

    public AgentStatusCacheEvent(String username, String extension, String status, String reason) {
        this.username = username;
        this.extension = extension;
        this.status = status;
        this.reason = reason;
    }

    public String getUsername() {
        return username;
    }

    public String getExtension() {
        return extension;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}
