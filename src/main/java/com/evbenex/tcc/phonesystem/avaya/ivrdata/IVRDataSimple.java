package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.AvayaUUIParser;

import java.util.HashMap;
import java.util.Properties;

/**
 * IVR data carried in the call itself: the fields of the call's user-to-user information, split as the
 * avayaaes.ivr.uui.* settings say (see {@link AvayaUUIParser}).
 */
public class IVRDataSimple extends IVRDataExchange {
    private AvayaUUIParser uuiParser;

    public IVRDataSimple(Properties config) {
        super(config);
        initialize();
    }

    @Override
    public void initialize() {
        uuiParser = new AvayaUUIParser(properties);
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        if (call.getUuiData() != null && call.getUuiData().get("uui") != null) {
            data.putAll(uuiParser.parse(call.getUuiData()));
        }
        return data;
    }
}
