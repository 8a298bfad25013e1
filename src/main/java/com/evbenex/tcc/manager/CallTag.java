package com.evbenex.tcc.manager;

/**
 * How a call came about from another call; sent as "callTag" in the call event.
 */
public enum CallTag {
    Consult("consult"),
    Conference("conference"),
    BlindTransfer("blindtransfer"),
    WarmTransfer("warmtransfer");

    private final String value;

    CallTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
