package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.tfcloud.Ccm;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.vertx.core.json.JsonObject;

/**
 * A typed message of the WebSocket channel with the CCM: the JSON of a Ccm protobuf message with a "type"
 * property beside its fields, e.g. {"type": "command", "command": "UserLogin", "id": "...", ...}.
 * Types: "command" (Ccm.Command), "ack" (Ccm.CcmResponse), "callHome" (Ccm.CloudConnectInfo).
 */
public class CcmMessage {

    private static final String TYPE = "type";

    private final String type;
    private final Message message;

    public CcmMessage(String type, Message message) {
        this.type = type;
        this.message = message;
    }

    public CcmMessage(JsonObject json) throws InvalidProtocolBufferException {
        this.type = json.getString(TYPE);
        Message.Builder builder = builderFor(type);
        JsonObject fields = json.copy();
        fields.remove(TYPE);
        JsonFormat.parser().ignoringUnknownFields().merge(fields.encode(), builder);
        this.message = builder.build();
    }

    private static Message.Builder builderFor(String type) {
        switch (type) {
            case "command":
                return Ccm.Command.newBuilder();
            case "ack":
                return Ccm.CcmResponse.newBuilder();
            case "callHome":
                return Ccm.CloudConnectInfo.newBuilder();
            default:
                throw new IllegalArgumentException("Unknown CCM message type: " + type);
        }
    }

    public Message getMessage() {
        return message;
    }

    public JsonObject toJson() throws InvalidProtocolBufferException {
        return new JsonObject(JsonFormat.printer().print(message)).put(TYPE, type);
    }
}
