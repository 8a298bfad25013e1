package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.tfcloud.Ccm;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps the agent statuses of a phone system to Tenfold statuses and back.
 */
public interface PSStatusMapping {

    /**
     * @param psStatus a status of the phone system
     * @return the Tenfold status (with its reason code) the phone system status stands for
     */
    StatusReasonCodePair getTenfoldStatus(String psStatus);

    /**
     * @param tenfoldStatus a Tenfold status
     * @param reasonCode the reason code that comes with it (may be empty)
     * @return the phone system status to set, or null if the status can't be set on the phone system
     */
    String getPsStatus(String tenfoldStatus, String reasonCode);

    /**
     * Builds the status reported to the cloud: the Tenfold status, with the phone system's reason code
     * when it has one and else the reason code of the mapping.
     */
    default Ccm.UserStatus makeCcmUserStatus(StatusReasonCodePair tfStatus, StatusReasonCodePair psStatus) {
        Ccm.UserStatus.Builder builder = Ccm.UserStatus.newBuilder().setStatus(tfStatus.getStatus());
        String reasonCode = StringUtils.isNotEmpty(psStatus.getReasonCode())
                ? psStatus.getReasonCode() : tfStatus.getReasonCode();
        if (StringUtils.isNotEmpty(reasonCode)) {
            builder.setReasonCode(reasonCode);
        }
        return builder.build();
    }
}
