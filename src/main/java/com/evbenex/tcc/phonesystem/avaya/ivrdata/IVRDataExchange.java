package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import java.util.HashMap;
import java.util.Properties;

/**
 * A source of the data an IVR collected for a call (avayaaes.ivrdatasource). Subclasses read their settings from
 * {@link #properties} in {@link #initialize()}, which the creator of the source calls once it is constructed.
 */
public abstract class IVRDataExchange {
    protected final Properties properties;

    protected IVRDataExchange(Properties config) {
        this.properties = config;
    }

    public abstract void initialize();

    /** The IVR data of the call, keyed by field name; empty when there is none. */
    public abstract HashMap<Object, Object> getIvrData(AvayaCall call);

    /** Whether the IVR data of the call should be looked up: inbound calls not looked up yet. */
    public boolean shouldInvokeIvr(AvayaCall call) {
        return call.getDirection() == AvayaCall.Direction.Inbound && !call.calledIVR();
    }
}
