package com.evbenex.tcc.api;

import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.core.buffer.Buffer;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a snapshot sent by the active node to /api/ha/sync/data: the body is the Java-serialized map made by
 * Snapshot.getSnapshot, the query parameter "type" names its SnapshotType (callManager, callMapper, phoneSystem,
 * appConfig).
 */
public class SnapshotDeserializer {
    public static final String TYPE_PARAM = "type";
    // the classes a snapshot holds: the JDK's collections and values, the Guava caches of the calls, this program's
    // calls and the Cloud messages and PBX events in them; anything else is refused
    private static final ObjectInputFilter SNAPSHOT_CLASSES = ObjectInputFilter.Config.createFilter(
            "java.base/*;com.google.common.cache.*;com.google.common.base.*;com.evbenex.tcc.**;com.google.protobuf.**;"
                    + "ch.ecma.csta.**;com.avaya.**;!*");

    /**
     * @throws IllegalStateException when the body is empty or not a serialized map
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(RoutingContext routingContext) {
        Buffer body = routingContext.getBody();
        if (body == null || body.length() == 0) {
            throw new IllegalStateException("Snapshot body is empty");
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body.getBytes()))) {
            in.setObjectInputFilter(SNAPSHOT_CLASSES);
            return (Map<String, Object>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Snapshot body can't be deserialized: " + e.getMessage(), e);
        }
    }

    /**
     * @throws IllegalStateException when the type is missing or unknown
     */
    public SnapshotType getType(RoutingContext routingContext) {
        String type = routingContext.request().getParam(TYPE_PARAM);
        SnapshotType snapshotType = SnapshotType.fromString(type);
        if (snapshotType == null) {
            throw new IllegalStateException("Unknown snapshot type: " + type);
        }
        return snapshotType;
    }
}
