/*
 * Records that the far end of an extension's calls moved from one endpoint to another. All three
 * values are fixed at construction. toString prints them as ext::old->new, for example
 * 201::5551234->5559876.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.phonesystem.PSEvent;

/**
 * The other party of the calls of an extension changed (transfer, conference, a party left).
 */
public class EndpointChangedEvent extends PSEvent {
    private final String mainExtension;
    private final String oldEndpoint;
    private final String newEndpoint;

    public EndpointChangedEvent(String mainExtension, String oldEndpoint, String newEndpoint) {
        this.mainExtension = mainExtension;
        this.oldEndpoint = oldEndpoint;
        this.newEndpoint = newEndpoint;
    }

    public String getMainExtension() {
        return mainExtension;
    }

    public String getOldEndpoint() {
        return oldEndpoint;
    }

    public String getNewEndpoint() {
        return newEndpoint;
    }

    @Override
    public String toString() {
        return mainExtension + "::" + oldEndpoint + "->" + newEndpoint;
    }
}
