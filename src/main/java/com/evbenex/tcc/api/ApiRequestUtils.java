package com.evbenex.tcc.api;

import com.evbenex.tcc.tfcloud.Ccm;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;

import io.vertx.core.json.JsonObject;

/**
 * Reads the Ccm objects of a REST request body. They are given in the same JSON form as the API answers them
 * (protobuf JSON of the Ccm message), for example {"extension": {"number": "1001"}, "device": {"name": "SEP01"}}.
 */
public class ApiRequestUtils {

    private ApiRequestUtils() {
    }

    public static Ccm.Extension extractExtension(JsonObject json) {
        return json == null ? null : (Ccm.Extension) parse(json, Ccm.Extension.newBuilder());
    }

    public static Ccm.Endpoint extractEndpoint(JsonObject json) {
        return json == null ? null : (Ccm.Endpoint) parse(json, Ccm.Endpoint.newBuilder());
    }

    public static Ccm.Device extractDevice(JsonObject json) {
        return json == null ? null : (Ccm.Device) parse(json, Ccm.Device.newBuilder());
    }

    /**
     * The user of a call request: the extension and the device given in the body, or null when it gives neither.
     */
    public static Ccm.User getUser(JsonObject body) {
        if (body == null) {
            return null;
        }
        Ccm.Extension extension = extractExtension(body.getJsonObject("extension"));
        Ccm.Device device = extractDevice(body.getJsonObject("device"));
        if (extension == null && device == null) {
            return null;
        }
        Ccm.User.Builder user = Ccm.User.newBuilder();
        if (extension != null) {
            user.addExtensions(extension);
        }
        if (device != null) {
            user.addDevices(device);
        }
        return user.build();
    }

    private static Message parse(JsonObject json, Message.Builder builder) {
        try {
            JsonFormat.parser().ignoringUnknownFields().merge(json.encode(), builder);
            return builder.build();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("Invalid " + builder.getDescriptorForType().getName() + ": " + json, e);
        }
    }
}
