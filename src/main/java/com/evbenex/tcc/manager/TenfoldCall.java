/*
 * Models one agent call built from a phone system call event and turns it into the JSON message
 * sent onward. A call is created from a CallEvent, or from a parent call's participants, and gets
 * a random connection id, an InLimbo status and a hash of its participants' numbers. Later
 * CallAttributesChangeEvents change chosen fields through update, and setParticipants recomputes
 * the hash. toJson picks the remote number as the participant whose number differs from the agent
 * extension. The static helpers normalise participant numbers using the trunk and international
 * prefixes from the app config, then the shared PhoneNumberFormatter if one exists.
 */
package com.evbenex.tcc.manager;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.CallAttributesChangeEvent;
import com.evbenex.tcc.manager.psevents.CallEvent;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallDirection;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallType;
import com.evbenex.tcc.tfcloud.Ccm.Device;
import com.evbenex.tcc.tfcloud.Ccm.Extension;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.utils.PhoneNumberFormatter;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * T is the phone system's own call handle type; it is kept in call and is never read by this
 * class.
 */
public class TenfoldCall<T> extends TfEvent implements Serializable {
    private static final Logger logger = LoggerFactory.getLogger(TenfoldCall.class);
    /**
     * Used as the event type passed to the parent and as the "type" field of the JSON from toJson.
     */
    private static final String AGENT_CALL_TYPE = "callevent";
    private JsonObject error;
    private Collection<Extension> participants;
    private Extension extension;
    private String number;
    private String connectionId;
    private String parentConnectionId;
    /**
     * MD5-based value over the participants' numbers; initHash sets it at construction and
     * setParticipants refreshes it.
     */
    private String callHash;
    private PSCallStatus status;
    private PSCallDirection direction;
    private PSCallType callType;
    /**
     * Stays -1 only for calls built with the (type, timestamp) constructor; the other constructors
     * set it to the time of creation.
     */
    private long callStart = -1;
    private T call;
    private Collection<CallData> callDataList;
    private Device device;
    private CallTag callTag;
    private String phoneSystemCallId; // phone system unique call id
    private HashMap<String, String> meta;

    private static final long serialVersionUID = 1L;

    /**
     * Sets only the parent's event type and timestamp; participants, meta, extension, status and
     * direction stay null, so toJson cannot run until they are set.
     */
    public TenfoldCall(String type, long psCreatedTs) {
        super(type, psCreatedTs);
    }

    /**
     * Callers pass formattedExtensions so that the participants, and so the hash, come from
     * already normalised numbers, while extension and number are copied as the event gives them.
     */
    public TenfoldCall(CallEvent<T> cEvent, Collection<Extension> formattedExtensions) {
        super(AGENT_CALL_TYPE, cEvent.getCreatedTs());
        this.error = cEvent.getError();
        // A fresh random id for each object, separate from the phone system's id in
        // phoneSystemCallId; toJson sends it as pbxCallId.
        this.connectionId = UUID.randomUUID().toString();
        this.phoneSystemCallId = cEvent.getCallId();
        this.extension = cEvent.getExtension();
        this.number = cEvent.getOriginatingPhoneNumber();
        this.callStart = System.currentTimeMillis();
        this.status = PSCallStatus.InLimbo;
        this.direction = cEvent.getDirection();
        this.call = cEvent.getCallHandle();
        this.callType = cEvent.getCallType();
        this.callDataList = cEvent.getCallDataList();
        this.device = cEvent.getAgentDevice();
        this.participants = formattedExtensions;
        this.meta = cEvent.getMeta();
        this.callTag = cEvent.getCallTag();
        // A failed hash is only logged and callHash stays null, so construction still succeeds.
        try {
            this.initHash();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logger.error("Failed to find Hashing Algorithm", e);
        }
    }

    public TenfoldCall(CallEvent<T> cEvent) {
        // Uses the event's participants unchanged; callers wanting normalised numbers should pass
        // them through formatAllParticipants and the other constructor.
        this(cEvent, cEvent.getParticipants());
    }

    /**
     * Builds a child call that shares a parent's participants. Extension, direction and call
     * handle are left null, while meta starts empty so toJson can iterate it once the other fields
     * are set.
     */
    public TenfoldCall(Collection<Extension> parentCallparticipants) {
        super(AGENT_CALL_TYPE, System.currentTimeMillis());
        this.callStart = System.currentTimeMillis();
        this.status = PSCallStatus.InLimbo;
        this.participants = parentCallparticipants;
        this.meta = new HashMap<>();
        try {
            this.initHash();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logger.error("Failed to find Hashing Algorithm", e);
        }
    }

    private void initHash() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        this.callHash = createTfCallHash(this.participants);
    }

    /**
     * The numbers are joined in iteration order before hashing, so order matters: participants
     * "101" then "202" digest "101202", while the reverse order digests "202101" and gives another
     * hash. The raw digest bytes are turned into a String as UTF-8, not hex.
     */
    public static String createTfCallHash(Collection<Extension> extensions) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuffer buff = new StringBuffer();

        for (Extension extension : extensions) {
            logger.debug("Using extension for hash: {}", extension.getNumber());
            buff.append(extension.getNumber());
        }

        byte[] bytesOfMessage = buff.toString().getBytes(StandardCharsets.UTF_8);
        MessageDigest md = MessageDigest.getInstance("MD5");
        // MessageDigest.getInstance throws NoSuchAlgorithmException if MD5 is unavailable; callers
        // catch it together with UnsupportedEncodingException.
        return new String(md.digest(bytesOfMessage), StandardCharsets.UTF_8);
    }

    public void setCallData(Collection<CallData> callDataList) {
        this.callDataList = callDataList;
    }

    public Collection<CallData> getCallData() {
        return this.callDataList;
    }

    public String getCallHash() {
        return callHash;
    }

    public void setCallHash(String callHash) {
        this.callHash = callHash;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    @Override
    public String toString() {
        return connectionId;
    }

    public Collection<Extension> getParticipants() {
        return participants;
    }

    /**
     * Changing participants also refreshes callHash, so the hash follows the current list; on a
     * hashing failure the old hash stays.
     */
    public void setParticipants(Collection<Extension> participants) {
        this.participants = participants;
        try {
            this.initHash();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public PSCallStatus getStatus() {
        return status;
    }

    public void setStatus(PSCallStatus status) {
        this.status = status;
    }

    public T getCall() {
        return call;
    }

    public void setCall(T call) {
        this.call = call;
    }

    public Collection<Extension> getCallee() {
        // Every participant after the first one is treated as a callee
        return participants.stream().skip(1).collect(Collectors.toList());
    }

    public PSCallDirection getDirection() {
        return direction;
    }

    public void setDirection(PSCallDirection direction) {
        this.direction = direction;
    }

    public Extension getExtension() {
        return this.extension;
    }

    public PSCallType getType() {
        return callType;
    }

    public void setType(PSCallType type) {
        this.callType = type;
    }

    /**
     * Returns a new list in the input's iteration order with every number passed through
     * formatPhoneNumber, leaving the input untouched. Fewer than two participants throws
     * IllegalArgumentException.
     */
    public static Collection<Extension> formatAllParticipants(Collection<Extension> participants) {
        Collection<Extension> formattedParticipants = new ArrayList<>();
        if (participants.size() > 1) {
            for (Extension extension : participants) {
                String tfNumber = formatPhoneNumber(extension.getNumber());
                // The builder copies every other field of the extension and replaces only the
                // number.
                final Extension formattedNumber =
                        Extension.newBuilder()
                                .mergeFrom(extension)
                                .setNumber(tfNumber)
                                .build();
                formattedParticipants.add(formattedNumber);
            }
            return formattedParticipants;
        } else {
            throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
        }
    }

    /**
     * Changes the given collection in place, so it must be modifiable. Only the last participant
     * whose number differs, ignoring case, from tfExtension is reformatted; that one is removed
     * and its formatted copy added, which puts it at the end of a list.
     */
    public static void formatParticipants(Collection<Extension> participants, String tfExtension) {
        Extension formattedNumber = null;
        Extension originalExtension = null;
        if (participants.size() > 1) {
            for (Extension extension : participants) {
                // Participants matching the agent extension are left as they are; if every
                // participant matches, formattedNumber stays null and nothing changes.
                if (!extension.getNumber().equalsIgnoreCase(tfExtension)) {
                    String tfNumber = formatPhoneNumber(extension.getNumber());
                    originalExtension = extension;
                    formattedNumber =
                            Extension.newBuilder()
                                    .mergeFrom(extension)
                                    .setNumber(tfNumber)
                                    .build();
                }
            }

            if (formattedNumber != null) {
                participants.remove(originalExtension);
                participants.add(formattedNumber);
            }
        } else {
            throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
        }
    }

    /**
     * Numbers starting with "+" come back unchanged. Otherwise, with trunk code 9 and
     * international prefix "00", "9004412345" loses "9" to give "004412345", then "00" to give
     * "4412345", before PhoneNumberFormatter, if set, reformats it.
     */
    public static String formatPhoneNumber(String tfNumber) {
        if (!tfNumber.startsWith("+")) {
            // A missing config key gives -1, which turns off trunk stripping because only codes of
            // zero or more are checked.
            int trunkCode = MainVerticle.appConfig.getInt("phonesystem.trunk.code.prefix", -1);
            if (trunkCode >= 0 && tfNumber.startsWith(String.valueOf(trunkCode))) {
                // replaceFirst reads its first argument as a regular expression; the startsWith
                // check above ensures the match is at the start of the number.
                tfNumber = tfNumber.replaceFirst(String.valueOf(trunkCode), "");
                String internationalPrefix = MainVerticle.appConfig.getString("phonesystem.default.international.call.prefix");

                // The international prefix is only looked at after a trunk code was removed; a
                // number without the trunk code skips straight to the formatter.
                if (!StringUtils.isEmpty(internationalPrefix) && !StringUtils.isEmpty(tfNumber) && tfNumber.startsWith(internationalPrefix)) {
                    logger.debug("Phone Number will be removed international prefix: Original Phone number: {}", tfNumber);
                    tfNumber = tfNumber.replaceFirst(internationalPrefix, "");
                    logger.debug("Formatted Phone Number after remove international prefix: {}", tfNumber);
                }
            }

            if (PhoneNumberFormatter.instance != null) {
                logger.debug("Phone Number will be reformatted: Original Phone number: {}", tfNumber);
                tfNumber = PhoneNumberFormatter.instance.formatPhone(tfNumber);
                logger.debug("Formatted Phone Number: {}", tfNumber);
            }
        }

        return tfNumber;
    }

    @Override
    public JsonObject toJson() {
        String tfNumber = null;
        if (participants.size() > 1) {
            String tfExtension = extension.getNumber();
            // The loop overwrites tfNumber on each match, so with three or more participants the
            // last one that differs from the agent extension becomes phoneNumber. If none differs,
            // phoneNumber is null.
            for (Extension extension : participants) {
                if (!extension.getNumber().equalsIgnoreCase(tfExtension)) {
                    tfNumber = extension.getNumber();
                }
            }

            JsonObject dataJson = new JsonObject();
            dataJson.put("status", status.toString());
            dataJson.put("direction", direction.toString());

            if (callType != null) {
                dataJson.put("callType", callType.toString());
            }

            if (callTag != null) {
                dataJson.put("callTag", callTag.getValue());
            }

            JsonObject metaJson = new JsonObject();
            // Copies each meta entry as a string field so the JSON keeps the same keys.
            Iterator metaIterator = meta.entrySet().iterator();
            while (metaIterator.hasNext()) {
                Map.Entry<String, String> metaHashMapPair = (Map.Entry<String, String>) metaIterator.next();
                metaJson.put(metaHashMapPair.getKey(), metaHashMapPair.getValue());
            }
            dataJson.put("meta", metaJson);

            dataJson.put("phoneNumber", tfNumber);
            dataJson.put("extension", tfExtension);
            dataJson.put("pbxCallId", this.connectionId);
            // phoneSystemCallId is left out when null or empty, and parentPbxCallId is left out
            // when no parent is set.
            if (StringUtils.isNotEmpty(this.phoneSystemCallId)) {
                dataJson.put("phoneSystemCallId", this.phoneSystemCallId);
            }

            if (parentConnectionId != null) {
                dataJson.put("parentPbxCallId", parentConnectionId);
            }

            if (callDataList != null && !callDataList.isEmpty()) {
                JsonArray callDataArray = new JsonArray();
                callDataList.stream().forEach(cd -> callDataArray.add(cd.toJson()));
                dataJson.put("callData", callDataArray);
            }

            if (device != null) {
                JsonObject deviceJson = new JsonObject();
                deviceJson.put("id", device.getId());
                deviceJson.put("name", device.getName());
                deviceJson.put("displayName", device.getDisplayName());

                // A missing detail defaults to "", so handset and audioDevice objects are always
                // present with an id that is the lowercased name.
                String handset = device.getDeviceDetailMapOrDefault("handset", "");
                JsonObject handsetJson = new JsonObject();
                handsetJson.put("id", handset.toLowerCase());
                handsetJson.put("name", handset);
                deviceJson.put("handset", handsetJson);

                String audioDevice = device.getDeviceDetailMapOrDefault("audioDevice", "");
                JsonObject audioDeviceJson = new JsonObject();
                audioDeviceJson.put("id", audioDevice.toLowerCase());
                audioDeviceJson.put("name", audioDevice);
                deviceJson.put("audioDevice", audioDeviceJson);

                dataJson.put("device", deviceJson);
            }

            JsonObject jo = new JsonObject();
            // VERSION comes from the parent class; the call fields sit under "data", and "error"
            // appears only when the event had one.
            jo.put("version", VERSION);
            jo.put("type", AGENT_CALL_TYPE);

            if (this.error != null) {
                jo.put("error", this.error);
            }

            jo.put("data", dataJson);

            return jo;
        } else {
            throw new IllegalArgumentException("Invalid Tenfold Call. Number of participants in the call is less than 2.");
        }
    }

    public void setExtension(Extension extension) {
        this.extension = extension;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentConnectionId() {
        return parentConnectionId;
    }

    public void setParentConnectionId(String parentConnectionId) {
        this.parentConnectionId = parentConnectionId;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public CallTag getCallTag() {
        return callTag;
    }

    public void setCallTag(CallTag callTag) {
        this.callTag = callTag;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Copies from the event only the fields named in its attribute list, each from the event's
     * matching getter; fields not listed keep their values. A null event or an empty list is
     * logged and ignored.
     */
    public void update(CallAttributesChangeEvent<T> mutableAttributeCallEvent) {
        if (mutableAttributeCallEvent == null) {
            logger.error("Failed update TenfoldCall. Reason: MutableCallEvent is null");
            return;
        }

        Collection<CallAttributesChangeEvent.Attributes> attributes = mutableAttributeCallEvent.getAttributes();
        if (attributes == null || attributes.isEmpty()) {
            logger.error("Failed to update TenfoldCall. Reason: Attributes is empty or null");
            return;
        }

        attributes.forEach(attr -> {
            switch (attr) {
                case Call:
                    this.setCall(mutableAttributeCallEvent.getCallHandle());
                    break;
                case Type:
                    this.setType(mutableAttributeCallEvent.getCallType());
                    break;
                case Device:
                    this.setDevice(mutableAttributeCallEvent.getAgentDevice());
                    break;
                case Direction:
                    this.setDirection(mutableAttributeCallEvent.getDirection());
                    break;
                case Number:
                    this.setNumber(mutableAttributeCallEvent.getOriginatingPhoneNumber());
                    break;
                case Extension:
                    this.setExtension(mutableAttributeCallEvent.getExtension());
                    break;
                // Attribute values with no case above are only logged, so new attribute kinds must
                // be added here to take effect.
                default:
                    logger.error("Failed to update TenfoldCall. Unknown attribute to update - {}", attr);
                    break;
            }
        });
    }

    /**
     * Writes the parent's psEventCreatedTs directly, replacing the timestamp given at
     * construction.
     */
    public void setEventCreatedTs(long timestamp){
        super.psEventCreatedTs = timestamp;
    }

    //Print participants connection information
    public String printParticipantsInfo(){
        //For multiparty call, it can be more than 2 participants in the list
        Iterator<Extension> participantsIterator = participants.iterator();
        // With fewer than two participants the missing numbers stay empty, giving for example
        // "call - abc: 101 - ".
        String firstParticipant = "";
        String secondParticipant = "";

        if(participantsIterator.hasNext()){
            firstParticipant = participantsIterator.next().getNumber();
        }
        if(participantsIterator.hasNext()){
            secondParticipant = participantsIterator.next().getNumber();
        }
        // Participants after the second are not printed.
        return String.format("call - %s: %s - %s", connectionId, firstParticipant, secondParticipant);
    }

    /**
     * The list is created on first use, as it is null when neither the constructor nor setCallData
     * supplied one.
     */
    public void addCallData(String key, Object value, CallData.CallDataSource source) {
        CallData cd = new CallData(key, value, source);
        if (callDataList == null) {
            callDataList = new ArrayList<>();
        }
        callDataList.add(cd);
    }

    /**
     * Reads the phone system's id from meta under "connectionId", which differs from this object's
     * own connectionId field; meta must be non-null, so calls from the (type, timestamp)
     * constructor need it set first.
     */
    public String getPhoneSystemConnectionId() {
        return this.meta.get("connectionId");
    }
}
