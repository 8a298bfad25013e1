package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti;

import com.evbenex.tcc.phonesystem.ipcbluewave.BlueWaveCall;
import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the CTI monitor events that Bluewave posts for one user (a &lt;callEvent&gt; with the call's state) and
 * hands the call to every listener of that user.
 */
public class CTIMonitorRequestParser implements RequestEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(CTIMonitorRequestParser.class);

    private final ObjectMapper objectMapper;
    private final List<CTIMonitorListener> listeners = new CopyOnWriteArrayList<>();

    public CTIMonitorRequestParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void addListener(CTIMonitorListener listener) {
        listeners.add(listener);
    }

    @Override
    public void handle(Request request) {
        BlueWaveCall call;
        try {
            call = objectMapper.readValue(request.getBody(), BlueWaveCall.class);
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Failed parse CTI monitor event {}", request, e);
            return;
        }
        logger.debug("CTI monitor event on {}: {}", request.getPath(), call);
        for (CTIMonitorListener listener : listeners) {
            listener.onCallEvent(call);
        }
    }
}
