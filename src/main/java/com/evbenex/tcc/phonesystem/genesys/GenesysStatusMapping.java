/*
 * Builds, at construction, a table from five Genesys adapter status names to a Tenfold status and
 * reason code pair. Each entry has a fixed default that a genesys.status.map key can replace.
 * getTenfoldStatus looks a name up in this table, falling back to NotReady's entry. getPsStatus
 * scans the same table in insertion order for the reverse direction. Only the constructor fills
 * the map, so both lookups see the same fixed content.
 */
package com.evbenex.tcc.phonesystem.genesys;

import com.evbenex.tcc.manager.AgentStatusType;
import com.evbenex.tcc.phonesystem.PSStatusMapping;
import com.evbenex.tcc.phonesystem.StatusReasonCodePair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the agent statuses of the Genesys adapter (Ready, NotReady, AfterCallWork, Logout, Do Not Disturb) to
 * Tenfold statuses and back. A status's mapping can be set with genesys.status.map.{status without spaces}=
 * {Tenfold status}[:{reason code}], e.g. genesys.status.map.DoNotDisturb=Busy:Do Not Disturb.
 */
public class GenesysStatusMapping implements PSStatusMapping {
    private static final Logger logger = LoggerFactory.getLogger(GenesysStatusMapping.class);

    /**
     * Insertion order is Ready, NotReady, AfterCallWork, Logout, Do Not Disturb, and getPsStatus
     * relies on it to choose among several statuses that map to the same Tenfold status.
     */
    private final Map<String, StatusReasonCodePair> mapping = new LinkedHashMap<>();

    public GenesysStatusMapping(Properties config) {
        map(config, "Ready", AgentStatusType.AVAILABLE.getName(), null);
        map(config, "NotReady", AgentStatusType.BUSY.getName(), null);
        map(config, "AfterCallWork", AgentStatusType.WRAPUP.getName(), null);
        map(config, "Logout", AgentStatusType.OFFLINE.getName(), null);
        map(config, "Do Not Disturb", AgentStatusType.BUSY.getName(), "Do Not Disturb");
    }

    private void map(Properties config, String psStatus, String status, String reasonCode) {
        // Spaces are stripped from the key only, so the entry stays "Do Not Disturb" but is
        // configured as genesys.status.map.DoNotDisturb.
        String configured = config.getProperty("genesys.status.map." + psStatus.replace(" ", ""));
        if (StringUtils.isNotBlank(configured)) {
            // A limit of 2 splits at the first colon only: "Busy:Lunch: long" gives status Busy
            // and reason "Lunch: long". An override without a colon clears the default reason, so
            // DoNotDisturb=Busy maps to Busy with no reason.
            String[] parts = configured.trim().split(":", 2);
            status = parts[0].trim();
            reasonCode = parts.length > 1 ? parts[1].trim() : null;
        }
        mapping.put(psStatus, new StatusReasonCodePair(status, reasonCode));
    }

    @Override
    public StatusReasonCodePair getTenfoldStatus(String psStatus) {
        StatusReasonCodePair status = mapping.get(psStatus);
        if (status == null) {
            logger.warn("No Tenfold status for Genesys status {}, using that of NotReady", psStatus);
            // The constructor always puts NotReady, so this fallback is never null.
            return mapping.get("NotReady");
        }
        return status;
    }

    /** The Genesys status mapped to the Tenfold status, preferring the one mapped with the same reason code. */
    @Override
    public String getPsStatus(String tenfoldStatus, String reasonCode) {
        // Holds the first matching entry that has no reason code, used when no entry matches the
        // reason exactly.
        String withoutReason = null;
        for (Map.Entry<String, StatusReasonCodePair> entry : mapping.entrySet()) {
            StatusReasonCodePair status = entry.getValue();
            // The Tenfold status matches ignoring case, while the reason code must be equal
            // exactly, with two nulls counting as equal.
            if (!status.getStatus().equalsIgnoreCase(tenfoldStatus)) {
                continue;
            }
            if (StringUtils.isNotEmpty(status.getReasonCode())) {
                if (Objects.equals(status.getReasonCode(), reasonCode)) {
                    return entry.getKey();
                }
            } else if (withoutReason == null) {
                withoutReason = entry.getKey();
            }
        }
        // With the defaults, (Busy, Do Not Disturb) returns "Do Not Disturb", (Busy, null) or
        // (Busy, Lunch) returns NotReady, and an unmapped status returns null.
        return withoutReason;
    }
}
