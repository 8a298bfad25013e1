package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data;

import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the data monitor events that Bluewave posts (a &lt;dataEvent&gt; with the action, "created" or "deleted",
 * and the &lt;logonSession&gt; it is about) and hands them to the listener. There is one parser per path: a route of
 * the web server stays registered, so the adapter initialized again gets the path's parser back, with its new listener.
 */
public class DataMonitorRequestParser implements RequestEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(DataMonitorRequestParser.class);

    private static final Map<String, DataMonitorRequestParser> parsers = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper;
    private volatile DataMonitorListener listener;

    private DataMonitorRequestParser(ObjectMapper objectMapper, DataMonitorListener listener) {
        this.objectMapper = objectMapper;
        this.listener = listener;
    }

    /** The parser of that path, made for it before or new, handing the events to that listener from now on. */
    public static DataMonitorRequestParser forPath(String path, ObjectMapper objectMapper, DataMonitorListener listener) {
        DataMonitorRequestParser parser = parsers.computeIfAbsent(path, key -> new DataMonitorRequestParser(objectMapper, listener));
        parser.listener = listener;
        return parser;
    }

    @Override
    public void handle(Request request) {
        JsonNode event;
        try {
            event = objectMapper.readTree(request.getBody());
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Failed parse data monitor event {}", request, e);
            return;
        }
        String action = event.path("action").asText();
        JsonNode session = event.path("logonSession");
        String userLogin = session.path("userLogin").asText();
        String deviceId = session.path("deviceId").asText();
        logger.debug("Data monitor event: logon session of {} on device {} {}", userLogin, deviceId, action);
        if ("created".equalsIgnoreCase(action)) {
            listener.logonSessionCreated(userLogin, deviceId);
        } else if ("deleted".equalsIgnoreCase(action)) {
            listener.logonSessionDeleted(userLogin, deviceId);
        } else {
            logger.warn("Unknown data monitor event action {}: {}", action, request.getBody());
        }
    }
}
