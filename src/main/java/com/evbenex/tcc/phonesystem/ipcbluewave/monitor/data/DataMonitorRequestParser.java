package com.evbenex.tcc.phonesystem.ipcbluewave.monitor.data;

import com.evbenex.tcc.rest.Request;
import com.evbenex.tcc.rest.RequestEventHandler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the data monitor events that Bluewave posts (a &lt;dataEvent&gt; with the action, "created" or "deleted",
 * and the &lt;logonSession&gt; it is about) and hands them to the listener.
 */
public class DataMonitorRequestParser implements RequestEventHandler {
    private static final Logger logger = LoggerFactory.getLogger(DataMonitorRequestParser.class);

    private final ObjectMapper objectMapper;
    private final DataMonitorListener listener;

    public DataMonitorRequestParser(ObjectMapper objectMapper, DataMonitorListener listener) {
        this.objectMapper = objectMapper;
        this.listener = listener;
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
