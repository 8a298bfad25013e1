package com.evbenex.tcc.phonesystem.genesys.interactionserver;

/**
 * An agent registered to the Interaction Server: the proxy client id the server gave it, its tenant and place.
 */
class InteractionAgent {
    final Integer proxyId;
    final Integer tenantId;
    final String place;

    InteractionAgent(Integer proxyId, Integer tenantId, String place) {
        this.proxyId = proxyId;
        this.tenantId = tenantId;
        this.place = place;
    }
}
