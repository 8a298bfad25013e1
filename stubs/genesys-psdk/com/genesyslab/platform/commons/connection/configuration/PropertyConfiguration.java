// Stand-in for the Genesys Platform SDK (commons.connection.configuration.PropertyConfiguration): the
// connection options of an endpoint. The stand-in servers run in-process, so the ADDP keep-alive options
// are only kept, as the options of the connection.
package com.genesyslab.platform.commons.connection.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyConfiguration {
    private final Map<String, String> options = new LinkedHashMap<>();

    public void setUseAddp(boolean useAddp) {
        setOption("protocol", useAddp ? "addp" : "");
    }

    public void setAddpClientTimeout(int seconds) {
        setOption("addp-timeout", String.valueOf(seconds));
    }

    public void setAddpServerTimeout(int seconds) {
        setOption("addp-remote-timeout", String.valueOf(seconds));
    }

    public void setAddpTraceMode(ClientADDPOptions.AddpTraceMode mode) {
        setOption("addp-trace", mode.name());
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    @Override
    public String toString() {
        return options.toString();
    }
}
