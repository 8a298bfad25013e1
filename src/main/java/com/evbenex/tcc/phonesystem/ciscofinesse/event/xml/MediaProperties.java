/*
 * Holds the media details of a Finesse dialog, built once from a map by build; FinesseCallEvent
 * classifies calls by its callType.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaProperties {

    private static final Logger logger = LoggerFactory.getLogger(MediaProperties.class);

    private String DNIS;

    public enum CallType {
        UNKNOWN,
        OUT,
        OTHER_IN,
        AGENT_INSIDE,
        CONSULT,
        TRANSFER,
        OFFERED,
        CONFERENCE,
        ACD_IN

    }

    /**
     * Left UNKNOWN when the callType text is missing or matches no constant.
     */
    private CallType callType = CallType.UNKNOWN;
    private String outboundClassification;
    private String dialedNumber;
    private Collection<CallVariable> callVariables;

    public String getDialedNumber() {
        return dialedNumber;
    }

    public String getDNIS() {
        return DNIS;
    }

    public CallType getCallType() {
        return callType;
    }

    public String getOutboundClassification() {
        return outboundClassification;
    }

    public Collection<CallVariable> getCallVariables() {
        return callVariables;
    }

    /**
     * Missing string keys become empty strings. callVariables stays null unless a map sits under
     * the lowercase key callvariables; that map is passed to CallVariable.build. Non-String values
     * make the casts throw ClassCastException.
     */
    public static MediaProperties build(Map<String, Object> data) {
        final MediaProperties mp = new MediaProperties();
        mp.DNIS = (String) data.getOrDefault("DNIS", "");
        final String callTypeStr = (String) data.getOrDefault("callType", "");
        try {
            // Upper-casing makes the match case-insensitive, so out maps to OUT. An empty or
            // unknown name throws, is logged and leaves UNKNOWN.
            mp.callType = MediaProperties.CallType.valueOf(callTypeStr.toUpperCase());
        } catch (Exception e) {
            logger.error("Failed to set correct Call Type. Reason: Call Type not found: {}", callTypeStr);
        }
        mp.outboundClassification = (String) data.getOrDefault("outboundClassification", "");
        mp.dialedNumber = (String) data.getOrDefault("dialedNumber", "");
        Map<String, Object> callVariables = (Map<String, Object>) data.get("callvariables");
        if (callVariables != null) {
            mp.callVariables = CallVariable.build(callVariables);
        }

        return mp;
    }


}
