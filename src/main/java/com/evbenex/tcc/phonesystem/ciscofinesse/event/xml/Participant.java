/*
 * Represents one party of a Finesse dialog. build turns each participant map into an instance and
 * parses its state text into the State enum. It returns a list where parties whose media address
 * equals the given extension come first, followed by all others in their input order.
 */
package com.evbenex.tcc.phonesystem.ciscofinesse.event.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Participant {

    private static final Logger logger = LoggerFactory.getLogger(Participant.class);

    private String mediaAddress;

    private String mediaAddressType;
    private String startTime;


    public enum State{
        UNKNOWN,
        INITIATING,
        INITIATED,
        ALERTING,
        DROPPED,
        ACTIVE,
        HELD,
        WRAP_UP
    }
    /**
     * Remains UNKNOWN if the state text is not an exact constant name.
     */
    private State state = State.UNKNOWN;
    private String stateCause;
    private String stateChangeTime;

    public void setMediaAddress(String mediaAddress) {
        this.mediaAddress = mediaAddress;
    }

    public String getMediaAddress() {
        return mediaAddress;
    }

    public String getMediaAddressType() {
        return mediaAddressType;
    }

    public String getStartTime() {
        return startTime;
    }

    public State getState() {
        return state;
    }

    public String getStateCause() {
        return stateCause;
    }

    public String getStateChangeTime() {
        return stateChangeTime;
    }

    /**
     * Assumes mediaAddressType is set; build defaults it to an empty string when the key is
     * absent.
     */
    public boolean isInternal(){
        return mediaAddressType.equalsIgnoreCase("AGENT_DEVICE");
    }

    /**
     * Null maps in the input are skipped. Matching ignores case; a null extension matches nothing,
     * so every party lands in the second group. Example: addresses 2000, 1001 and 3000 with
     * extension 1001 come back as 1001, 2000, 3000.
     */
    public static Collection<Participant> build(Collection<Map<String, Object>> currParticipants, final String extension) {
        Collection<Participant> participants = new ArrayList<>();
        Collection<Participant> otherParticipants = new ArrayList<>();
        for (Map<String, Object> pMap : currParticipants) {
            if (pMap != null) {
                Participant pa = new Participant();
                pa.mediaAddress = (String) pMap.getOrDefault("mediaAddress", "");
                pa.mediaAddressType = (String) pMap.getOrDefault("mediaAddressType", "");
                pa.startTime = (String) pMap.getOrDefault("startTime", "");
                String stateStr = (String) pMap.getOrDefault("state", "");
                try {
                    // The match is case-sensitive, so a lowercase or empty state throws and is
                    // logged. The party keeps UNKNOWN and is still added.
                    pa.state = Participant.State.valueOf(stateStr);
                } catch (Exception e) {
                    logger.error("Failed to parse out Participant State. {}", stateStr);
                }
                pa.stateCause = (String) pMap.getOrDefault("stateCause", "");
                pa.stateChangeTime = (String) pMap.getOrDefault("stateChangeTime", "");
                if (pa.mediaAddress.equalsIgnoreCase(extension)) {
                    participants.add(pa);
                } else {
                    otherParticipants.add(pa);
                }

            }
        }

        participants.addAll(otherParticipants);
        return participants;

    }

}
