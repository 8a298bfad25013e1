// Stand-in for com.avaya.cmapi.APIProtocolVersion of Avaya's DMCC Java library: the list of protocol versions offered
// when a session is opened (cmapi.api_version_list), comma separated.
package com.avaya.cmapi;

import com.avaya.api.sessionsvc.ProtocolVersion;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class APIProtocolVersion {
    public static final String VERSION_LIST = Arrays.stream(ProtocolVersion.values())
            .map(ProtocolVersion::getVersion).collect(Collectors.joining(","));

    private APIProtocolVersion() {
    }
}
