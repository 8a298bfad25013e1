/*
 * Immutable pair of a status and a reason code. Equality and hash use both values and allow nulls,
 * so pairs work as map keys and set members.
 */
package com.evbenex.tcc.phonesystem;

import java.util.Objects;

/**
 * An agent status together with its reason code (the reason code may be empty or null).
 */
public class StatusReasonCodePair {

    private final String status;
    private final String reasonCode;

    public StatusReasonCodePair(String status, String reasonCode) {
        this.status = status;
        this.reasonCode = reasonCode;
    }

    public String getStatus() {
        return status;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusReasonCodePair)) {
            return false;
        }
        StatusReasonCodePair other = (StatusReasonCodePair) o;
        // An empty reason code and a null one differ here: (Away, "") is not equal to (Away,
        // null).
        return Objects.equals(status, other.status) && Objects.equals(reasonCode, other.reasonCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, reasonCode);
    }

    @Override
    public String toString() {
        // Prints status::reasonCode, for example Away::null when there is no reason code.
        return status + "::" + reasonCode;
    }
}
