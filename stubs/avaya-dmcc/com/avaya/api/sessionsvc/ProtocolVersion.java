// Stand-in for com.avaya.api.sessionsvc.ProtocolVersion of Avaya's DMCC Java library: the XML protocol versions a
// session can be opened with; the stand-in speaks one, labelled "priv3" (release labels here are the stand-in's own).
package com.avaya.api.sessionsvc;

public enum ProtocolVersion {
    ED3_PRIV3("http://www.ecma-international.org/standards/ecma-323/csta/ed3/priv3", "priv3");

    private final String version;
    private final String release;

    ProtocolVersion(String version, String release) {
        this.version = version;
        this.release = release;
    }

    public String getVersion() { return version; }
    public String getRelease() { return release; }
}
