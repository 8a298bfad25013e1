/*
 * Holds the fields of a Finesse User element taken from the nested map Jackson reads. build fills
 * each field from its key, and isValid tells whether a loginId was present.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/** The User object of a Finesse user notification: who the agent is, the extension and the agent state. */
public class FinesseUser {

    private String loginId;
    private String loginName;
    private String extension;
    private String state;
    private String reasonCodeId;

    /**
     * A missing key becomes "", so the getters return "" for absent elements. A key that is
     * present with a null value stays null, and a value that is not a String throws
     * ClassCastException.
     */
    public static FinesseUser build(Map<String, Object> data) {
        FinesseUser user = new FinesseUser();
        user.loginId = (String) data.getOrDefault("loginId", "");
        user.loginName = (String) data.getOrDefault("loginName", "");
        user.extension = (String) data.getOrDefault("extension", "");
        user.state = (String) data.getOrDefault("state", "");
        user.reasonCodeId = (String) data.getOrDefault("reasonCodeId", "");
        return user;
    }

    /** A user notification names the agent it is about. */
    public boolean isValid() {
        // StringUtils.isEmpty is true for both null and "", so a missing loginId and a null one
        // both make the user invalid.
        return !StringUtils.isEmpty(loginId);
    }

    public String getLoginId() {
        return loginId;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getExtension() {
        return extension;
    }

    public String getState() {
        return state;
    }

    public String getReasonCodeId() {
        return reasonCodeId;
    }

    @Override
    public String toString() {
        return "FinesseUser{loginId='" + loginId + "', loginName='" + loginName + "', extension='" + extension
               + "', state='" + state + "', reasonCodeId='" + reasonCodeId + "'}";
    }
}
