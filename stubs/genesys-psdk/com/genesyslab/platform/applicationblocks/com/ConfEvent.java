// Stand-in for the Genesys Platform SDK (applicationblocks.com.ConfEvent): a Configuration Server
// notification that an object was created, changed or deleted.
package com.genesyslab.platform.applicationblocks.com;

import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;

public class ConfEvent {
    public enum EventType {
        ObjectCreated, ObjectUpdated, ObjectDeleted
    }

    private final EventType eventType;
    private final CfgObjectType objectType;
    private final CfgObject cfgObject;

    public ConfEvent(EventType eventType, CfgObjectType objectType, CfgObject cfgObject) {
        this.eventType = eventType;
        this.objectType = objectType;
        this.cfgObject = cfgObject;
    }

    public EventType getEventType() {
        return eventType;
    }

    public CfgObjectType getObjectType() {
        return objectType;
    }

    /** The object as it is now; for a deleted object, as it was. */
    public CfgObject getCfgObject() {
        return cfgObject;
    }

    @Override
    public String toString() {
        return eventType + " " + objectType + " " + cfgObject.getDBID();
    }
}
