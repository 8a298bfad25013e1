package com.evbenex.tcc.phonesystem.ciscoucm.converter;

/**
 * Port of the voicemail server and the timeout (ms) of the connection check against it.
 */
public class VoicemailProperties {
    private final Integer voicemailServerTimeout;
    private final Integer voicemailServerPort;

    public VoicemailProperties(Integer voicemailServerTimeout, Integer voicemailServerPort) {
        this.voicemailServerTimeout = voicemailServerTimeout;
        this.voicemailServerPort = voicemailServerPort;
    }

    public Integer getVoicemailServerTimeout() {
        return voicemailServerTimeout;
    }

    public Integer getVoicemailServerPort() {
        return voicemailServerPort;
    }
}
