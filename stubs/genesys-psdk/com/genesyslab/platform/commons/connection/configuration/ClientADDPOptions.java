// Stand-in for the Genesys Platform SDK (commons.connection.configuration.ClientADDPOptions).
package com.genesyslab.platform.commons.connection.configuration;

public class ClientADDPOptions {
    /** Where ADDP (keep-alive) messages are traced. */
    public enum AddpTraceMode {
        Local
    }
}
