package com.evbenex.tcc.manager.psevents;

import java.util.Collection;

/**
 * A call event that also changes attributes of the existing Tenfold call: the attributes listed are copied from
 * this event to the call (TenfoldCall.update).
 */
public class CallAttributesChangeEvent<T> extends CallEvent<T> {

    public enum Attributes {Call, Type, Device, Direction, Number, Extension}

    private final Collection<Attributes> attributes;

    public CallAttributesChangeEvent(T call, Collection<String> participants, Collection<Attributes> attributes) {
        super(call, participants);
        this.attributes = attributes;
    }

    public Collection<Attributes> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return super.toString() + "::" + attributes;
    }
}
