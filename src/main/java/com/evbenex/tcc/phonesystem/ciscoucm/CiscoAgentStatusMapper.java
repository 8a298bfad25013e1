package com.evbenex.tcc.phonesystem.ciscoucm;

import cisco.cup.presence.soap.GetPresenceStatusType;

import com.evbenex.tcc.tfcloud.Ccm;

/**
 * Maps the basic presence statuses of the Cisco Presence server to user statuses and back: the status (and its
 * label, the reason code) is the presence value, e.g. "Available".
 */
public class CiscoAgentStatusMapper {

    private CiscoAgentStatusMapper() {
    }

    public static Ccm.UserStatus fromCisco(GetPresenceStatusType presenceStatus) {
        return Ccm.UserStatus.newBuilder()
            .setStatus(presenceStatus.value())
            .setReasonCode(presenceStatus.value())
            .build();
    }

    public static GetPresenceStatusType toCisco(Ccm.UserStatus status) {
        for (GetPresenceStatusType presenceStatus : GetPresenceStatusType.values()) {
            if (presenceStatus.value().equalsIgnoreCase(status.getStatus())
                || presenceStatus.name().equalsIgnoreCase(status.getStatus())) {
                return presenceStatus;
            }
        }
        throw new IllegalArgumentException("No Cisco presence status for user status " + status.getStatus());
    }
}
