/*
 * Reads and writes a call's IVR data in the Context Store over HTTP, through the adapter's shared
 * Unirest instance, with the call's UCID as the context ID under the base URL set in initialize.
 * getIvrData copies the fields of the "data" object into a map, and saveToContextStore wraps the
 * given map in a "data" object and PUTs it. Failures are only logged: a failed read gives an empty
 * map, and a failed write gives nothing.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata;

import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kong.unirest.HttpResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IVR data kept in the Avaya Breeze Context Store, one context per call named by the call's UCID: read with
 * GET {avayaaes.contextstore.url}/{ucid}, written with PUT to the same address. The context is a JSON object whose
 * "data" object holds the fields.
 */
public class BreezeContextStoreConnector extends IVRDataExchange {
    private static final Logger logger = LoggerFactory.getLogger(BreezeContextStoreConnector.class);

    private String url;

    public BreezeContextStoreConnector(Properties config) {
        super(config);
        initialize();
    }

    @Override
    public void initialize() {
        // A trailing slash is removed so that appending "/" plus the UCID yields one slash, e.g. a
        // base ending in "contexts/" becomes "contexts". Without the setting, the base is empty.
        url = StringUtils.removeEnd(properties.getProperty("avayaaes.contextstore.url", ""), "/");
    }

    @Override
    public HashMap<Object, Object> getIvrData(AvayaCall call) {
        HashMap<Object, Object> data = new HashMap<>();
        // Without a UCID there is no context to name, so no request is sent and the map stays
        // empty.
        if (StringUtils.isEmpty(call.getUCID())) {
            return data;
        }
        HttpResponse<String> response = AvayaAdapter.getUnirestInstance().get(url + "/" + call.getUCID()).asString();
        if (response.isSuccess()) {
            // A successful body without a "data" object yields no fields.
            JsonObject fields = new JsonObject(response.getBody()).getJsonObject("data", new JsonObject());
            fields.forEach(field -> data.put(field.getKey(), field.getValue()));
        } else {
            logger.warn("No context {} in the context store: HTTP {}", call.getUCID(), response.getStatus());
        }
        return data;
    }

    public void saveToContextStore(AvayaCall call, Map<String, String> data) {
        // The map is copied into a HashMap because JsonObject's constructor takes a Map<String,
        // Object>, which a Map<String, String> is not.
        JsonObject context = new JsonObject().put("data", new JsonObject(new HashMap<>(data)));
        // This method does not check the UCID, so an empty UCID PUTs to the base URL followed by
        // "/".
        HttpResponse<String> response = AvayaAdapter.getUnirestInstance().put(url + "/" + call.getUCID())
                .header("Content-Type", "application/json").body(context.encode()).asString();
        if (!response.isSuccess()) {
            logger.error("Saving context {} to the context store failed: HTTP {}", call.getUCID(), response.getStatus());
        }
    }
}
