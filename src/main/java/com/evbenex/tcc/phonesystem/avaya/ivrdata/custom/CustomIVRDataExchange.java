/*
 * Hands all IVR work to an IbmIvrRestClient built in the constructor: setup, data lookup and the
 * choice of whether to look up at all. That choice replaces the base rule of looking up only
 * inbound calls that have not been looked up yet.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataExchange;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.HashMap;
import java.util.Properties;

/**
 * The customer specific IVR data source (avayaaes.ivrdatasource=Custom): the IBM IVR REST API, asked on behalf of
 * the agent the call rings at.
 */
public class CustomIVRDataExchange extends IVRDataExchange {
    private final IbmIvrRestClient client;

    public CustomIVRDataExchange(Properties config) {
        super(config);
        client = new IbmIvrRestClient(config);
        // client is assigned before initialize runs, because initialize calls client.initialize.
        initialize();
    }

    /**
     * This constructor builds the client for a given user and transfer indicator; the other gives
     * the client only the settings.
     */
    public CustomIVRDataExchange(Properties config, Ccm.User user, int transferIndicator) {
        super(config);
        client = new IbmIvrRestClient(config, user, transferIndicator);
        initialize();
    }

    @Override
    public void initialize() {
        client.initialize();
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        return client.getIvrData(call);
    }

    @Override
    public boolean shouldInvokeIvr(AvayaCall call) {
        return client.shouldInvokeIvr(call);
    }
}
