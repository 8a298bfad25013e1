package com.evbenex.tcc.phonesystem.cache;

/**
 * Tells the {@link PSCache} on which extension an agent is.
 */
public class UsernameExtensionCacheEvent {

    private final String username;
    private final String extension;

    public UsernameExtensionCacheEvent(String username, String extension) {
        this.username = username;
        this.extension = extension;
    }

    public String getUsername() {
        return username;
    }

    public String getExtension() {
        return extension;
    }
}
