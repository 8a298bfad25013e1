/*
 * Each constant links the Snapshot contract to one subsystem: the CallManager singleton, the
 * configured phone system's call mapper, the phone system itself, or the application config held
 * by MainVerticle. getSnapshot reads state out as bytes and setSnapshot pushes a map of values
 * back in. Each constant carries a type name that toString returns and fromString matches.
 */
package com.evbenex.tcc.manager.snapshot;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;

import java.util.Map;

/**
 * Snapshot type is a subset of implementation of {@link  Snapshot}.
 */
public enum SnapshotType implements Snapshot {
    CALL_MANAGER("callManager") {
        @Override
        public byte[] getSnapshot() {
            return CallManager.getInstance().getSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) {
            CallManager.getInstance().setSnapshot(data);
        }
    },
    CALL_MAPPER("callMapper") {
        @Override
        public byte[] getSnapshot() {
            return phoneSystem().getCallMapper().getSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) {
            phoneSystem().getCallMapper().setSnapshot(data);
        }
    },
    PHONE_SYSTEM("phoneSystem") {
        @Override
        public byte[] getSnapshot() {
            return phoneSystem().getPsSnapshot();
        }

        @Override
        public void setSnapshot(Map<String, Object> data) {
            phoneSystem().setPsSnapshot(data);
        }
    },
    APP_CONFIG("appConfig") {
        @Override
        public byte[] getSnapshot() {
            // Only this constant passes its subsystem's result through toByte before returning it.
            return toByte(MainVerticle.appConfig.getSnapshot());
        }

        @Override
        public void setSnapshot(Map<String, Object> data) throws ClassCastException {
            MainVerticle.appConfig.setSnapshot(data);
        }
    };

    /**
     * Returns the current phone system loaded by {@link PhoneSystemManager#getConfiguredPhoneSystems()}
     */
    PhoneSystem<?> phoneSystem() {
        // Gets the first phone system found by PhoneSystemManager, which registers and returns a
        // new Demo PBX when none is configured.
        return PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
    }

    private final String typeName;

    SnapshotType(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public String toString() {
        return typeName;
    }

    /**
     * Matches names case-insensitively, so "CALLMANAGER" and "callmanager" both give CALL_MANAGER;
     * an unknown name or null matches no constant and returns null.
     */
    public static SnapshotType fromString(String typeName) {
        for (SnapshotType type : values()) {
            if (type.typeName.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }
}
