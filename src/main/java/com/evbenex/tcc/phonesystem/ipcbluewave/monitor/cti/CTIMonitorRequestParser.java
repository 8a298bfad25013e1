package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.cti;

import com.evbenex.tcc.phonesystem.ipcbluewave.BlueWaveCall;
import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the CTI monitor events that Bluewave posts for one user (a &lt;callEvent&gt; with the call's state) and
 * hands the call to every listener of that user. There is one parser per path: a route of the web server stays
 * registered, so a user who logs in again gets the path's parser back, with new listeners.
 */
public class CTIMonitorRequestParser implements RequestEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(CTIMonitorRequestParser.class);

    private static final Map<String, CTIMonitorRequestParser> parsers = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper;
    private final List<CTIMonitorListener> listeners = new CopyOnWriteArrayList<>();

    private CTIMonitorRequestParser(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /** The parser of that path, without listeners: the one made for it before, or a new one. */
    public static CTIMonitorRequestParser forPath(String path, ObjectMapper objectMapper) {
        CTIMonitorRequestParser parser = parsers.computeIfAbsent(path, key -> new CTIMonitorRequestParser(objectMapper));
        parser.listeners.clear();
        return parser;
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
