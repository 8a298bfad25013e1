// Stand-in for the telephone network outside the Genesys T-Server: a small HTTP server, on the host and port of
// the T-Server endpoint that TCC opens (genesys.tserver.host/port), through which outside callers ring in and hang
// up, and which shows the T-Server stand-in's calls and agents:
//   POST /calls?from={outside number}&to={DN, routing point or queue}  an inbound call -> {"connId": ...}
//   POST /calls/{connId}/release?dn={outside number}                    that outside party hangs up
//   GET  /calls                                                          the calls, with their parties' states
//   GET  /agents                                                         the agents logged in, by DN
// It starts with the first T-Server connection to that endpoint and runs until the process ends.
package com.evbenex.tcc.stubs.genesys;

import com.genesyslab.platform.commons.protocol.Endpoint;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TServerNetwork {
    private static final Logger logger = LoggerFactory.getLogger(TServerNetwork.class);
    private static final Set<String> listening = ConcurrentHashMap.newKeySet();

    private TServerNetwork() {
    }

    static void listen(Endpoint endpoint) {
        if (endpoint == null || !listening.add(endpoint.getHost() + ":" + endpoint.getPort())) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
            server.createContext("/", TServerNetwork::handle);
            server.start();
            logger.info("T-Server stand-in: outside callers and state on http://{}:{}/calls",
                    endpoint.getHost(), endpoint.getPort());
        } catch (IOException e) {
            logger.warn("T-Server stand-in: cannot listen on {}:{} for outside callers: {}",
                    endpoint.getHost(), endpoint.getPort(), e.toString());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceAll("^/|/$", "").split("/");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        TServerStandIn tServer = TServerStandIn.get();
        boolean post = exchange.getRequestMethod().equals("POST");
        int status = 200;
        String body;
        try {
            if (!post && path.length == 1 && (path[0].equals("calls") || path[0].equals("agents"))) {
                body = tServer.describe(path[0].equals("calls")).toString();
            } else if (post && path.length == 1 && path[0].equals("calls")) {
                JsonObject call = new JsonObject();
                call.addProperty("connId", tServer.inboundCall(required(query, "from"), required(query, "to")));
                body = call.toString();
                logger.info("Outside caller {} rings {}: call {}", query.get("from"), query.get("to"), body);
            } else if (post && path.length == 3 && path[0].equals("calls") && path[2].equals("release")) {
                tServer.outsideRelease(path[1], required(query, "dn"));
                body = "{}";
                logger.info("Outside party {} hung up call {}", query.get("dn"), path[1]);
            } else {
                status = 404;
                body = error("No such request: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            }
        } catch (RuntimeException e) {
            status = 400;
            body = error(e.getMessage());
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Parameter " + name + " is required");
        }
        return value;
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }
}
