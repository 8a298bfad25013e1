/*
 * Holds a call participant string paired with a connection id string, both package-visible fields
 * set by the constructor.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.converter;

public class CallParticipantConnectionIdPair {

    String callParticipant;
    String connectionId;

    public CallParticipantConnectionIdPair(String callParticipant, String connectionId) {
        this.callParticipant = callParticipant;
        this.connectionId = connectionId;
    }

}
