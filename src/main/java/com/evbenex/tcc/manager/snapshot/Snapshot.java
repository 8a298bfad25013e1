package com.evbenex.tcc.manager.snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * State that a high availability node copies to its standby: getSnapshot serializes it, setSnapshot applies the
 * deserialized data received from the active node.
 */
public interface Snapshot {

    byte[] getSnapshot();

    void setSnapshot(Map<String, Object> data) throws ClassCastException;

    /**
     * Serializes the object with Java serialization.
     */
    default byte[] toByte(Object object) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(byteOut)) {
            out.writeObject(object);
        } catch (IOException e) {
            LoggerFactory.getLogger(Snapshot.class).error("Unable to convert {} to byte", object, e);
        }
        return byteOut.toByteArray();
    }
}
